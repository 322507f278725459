// jaxmpp client library stand-in: creates XML elements.
package telnolor.jaxmpp.core.client.xml;

public class ElementFactory {

	public static Element create(String name, String value, String xmlns) {
		return new Element(new telnolor.xmpp.Element(name, value, xmlns));
	}
}
