/* Host server stand-in: one execution of an ad-hoc command. */
package telnolor.component.adhoc;

import telnolor.server.Packet;
import telnolor.xmpp.Element;
import telnolor.xmpp.jid.JID;

public class AdhHocRequest {

	private final Packet iq;
	private final Element command;
	private final String sessionId;

	public AdhHocRequest(Packet iq, Element command, String sessionId) {
		this.iq = iq;
		this.command = command;
		this.sessionId = sessionId;
	}

	public Packet getIq() {
		return iq;
	}

	public Element getCommand() {
		return command;
	}

	public String getAction() {
		return command.getAttribute("action");
	}

	public String getSessionId() {
		return sessionId;
	}

	public JID getSender() {
		return iq.getStanzaFrom();
	}

	public JID getRecipient() {
		return iq.getStanzaTo();
	}
}
