/* Host server stand-in: a stanza passing through the server. */
package telnolor.server;

import telnolor.xmpp.Authorization;
import telnolor.xmpp.Element;
import telnolor.xmpp.jid.JID;

public class Packet {

	private final Element element;

	private Packet(Element element) {
		this.element = element;
	}

	public static Packet packetInstance(Element element) {
		return new Packet(element);
	}

	public Element getElement() {
		return element;
	}

	public String getElemName() {
		return element.getName();
	}

	public String getType() {
		return element.getAttribute("type");
	}

	public String getStanzaId() {
		return element.getAttribute("id");
	}

	public JID getStanzaFrom() {
		return jid("from");
	}

	public JID getStanzaTo() {
		return jid("to");
	}

	private JID jid(String attribute) {
		String value = element.getAttribute(attribute);
		return value == null ? null : JID.jidInstanceNS(value);
	}

	/**
	 * The IQ result answering this IQ, holding the given child when it is not null.
	 */
	public Packet okResult(Element child) {
		Element result = new Element("iq").setAttribute("type", "result").setAttribute("id", getStanzaId());
		result.setAttribute("from", element.getAttribute("to")).setAttribute("to", element.getAttribute("from"));
		if (child != null) {
			result.addChild(child);
		}
		return new Packet(result);
	}

	public Packet errorResult(Authorization condition, String text) {
		return new Packet(condition.getResponseMessage(element, text));
	}

	@Override
	public String toString() {
		return element.toString();
	}
}
