/* Host server stand-in: XML element, a name, attributes (xmlns among them), child elements and
   text; toString() gives the XML. */
package telnolor.xmpp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<Element> children = new ArrayList<>();
	private String cdata;

	public Element(String name) {
		this.name = name;
	}

	public Element(String name, String cdata, String xmlns) {
		this.name = name;
		this.cdata = cdata;
		if (xmlns != null) {
			setXMLNS(xmlns);
		}
	}

	public String getName() {
		return name;
	}

	public String getXMLNS() {
		return attributes.get("xmlns");
	}

	public void setXMLNS(String xmlns) {
		attributes.put("xmlns", xmlns);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public Element setAttribute(String name, String value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
		return this;
	}

	public String getCData() {
		return cdata;
	}

	public void setCData(String cdata) {
		this.cdata = cdata;
	}

	public Element addChild(Element child) {
		children.add(child);
		return this;
	}

	public List<Element> getChildren() {
		return children;
	}

	public Element getChild(String name) {
		return getChild(name, null);
	}

	/**
	 * The first child of that name and, when xmlns is not null, of that namespace.
	 */
	public Element getChild(String name, String xmlns) {
		for (Element child : children) {
			if (child.name.equals(name) && (xmlns == null || xmlns.equals(child.getXMLNS()))) {
				return child;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((key, value) -> sb.append(' ').append(key).append("=\"").append(escape(value)).append('"'));
		if (children.isEmpty() && cdata == null) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		if (cdata != null) {
			sb.append(escape(cdata));
		}
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
