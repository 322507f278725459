/* Host server stand-in: one execution of an ad-hoc command. */
package telnolor.component.adhoc;

import telnolor.server.Packet;
import telnolor.xmpp.Element;
import telnolor.xmpp.jid.JID;

public class AdhHocRequest {

	private final Packet iq;
	private final Element command;

	public AdhHocRequest(Packet iq, Element command) {
		this.iq = iq;
		this.command = command;
	}

	public Element getCommand() {
		return command;
	}

	public JID getSender() {
		return iq.getStanzaFrom();
	}

	public JID getRecipient() {
		return iq.getStanzaTo();
	}
}
