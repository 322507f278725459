// jaxmpp client library stand-in: the base of its exceptions.
package telnolor.jaxmpp.core.client.exceptions;

public class JaxmppException extends Exception {

	public JaxmppException(String message) {
		super(message);
	}

	public JaxmppException(String message, Throwable cause) {
		super(message, cause);
	}
}
