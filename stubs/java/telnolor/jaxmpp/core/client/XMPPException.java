// jaxmpp client library stand-in: an XMPP-level error.
package telnolor.jaxmpp.core.client;

import telnolor.jaxmpp.core.client.exceptions.JaxmppException;

public class XMPPException extends JaxmppException {

	public XMPPException(String message) {
		super(message);
	}
}
