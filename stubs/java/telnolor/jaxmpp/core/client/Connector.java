// jaxmpp client library stand-in: the state of the client's connection.
package telnolor.jaxmpp.core.client;

public interface Connector {

	enum State {
		connecting, connected, disconnecting, disconnected
	}

	State getState();
}
