/* Host server stand-in: the one event bus of the server. */
package telnolor.eventbus;

public class EventBusFactory {

	private static final EventBus INSTANCE = new EventBus();

	public static EventBus getInstance() {
		return INSTANCE;
	}
}
