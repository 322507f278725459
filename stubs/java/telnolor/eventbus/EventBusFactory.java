/* Stand-in for the Telnolor XMPP server API (the host, not to be had): the one event bus of the server. */
package telnolor.eventbus;

public class EventBusFactory {

	private static final EventBus INSTANCE = new EventBus();

	public static EventBus getInstance() {
		return INSTANCE;
	}
}
