// jaxmpp client library stand-in: an XML element, wrapping the host stand-in's.
package telnolor.jaxmpp.core.client.xml;

public class Element {

	private final telnolor.xmpp.Element element;

	public Element(telnolor.xmpp.Element element) {
		this.element = element;
	}

	public String getName() {
		return this.element.getName();
	}

	public String getXMLNS() {
		return this.element.getXMLNS();
	}

	public String getValue() {
		return this.element.getCData();
	}

	public Element getFirstChild(String name) {
		telnolor.xmpp.Element child = this.element.getChild(name);
		return child == null ? null : new Element(child);
	}

	public Element addChild(Element child) {
		this.element.addChild(child.element);
		return child;
	}

	@Override
	public String toString() {
		return this.element.toString();
	}
}
