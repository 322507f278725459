// jaxmpp client library stand-in: a message stanza.
package telnolor.jaxmpp.core.client.xmpp.stanzas;

import telnolor.jaxmpp.core.client.xml.Element;

public class Message extends Element {

	private Message() {
		super(new telnolor.xmpp.Element("message"));
	}

	public static Message createMessage() {
		return new Message();
	}
}
