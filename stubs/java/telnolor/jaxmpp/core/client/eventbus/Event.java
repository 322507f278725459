// jaxmpp client library stand-in: an event, passed to handlers of type H.
package telnolor.jaxmpp.core.client.eventbus;

import java.util.function.Consumer;

public abstract class Event<H> {

	private final Consumer<H> dispatcher;

	protected Event(Consumer<H> dispatcher) {
		this.dispatcher = dispatcher;
	}

	void dispatch(H handler) {
		this.dispatcher.accept(handler);
	}
}
