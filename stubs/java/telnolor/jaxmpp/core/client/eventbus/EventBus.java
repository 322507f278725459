// jaxmpp client library stand-in: passes fired events to the handlers of their class.
package telnolor.jaxmpp.core.client.eventbus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventBus {

	private static final Logger LOGGER = Logger.getLogger(EventBus.class.getName());

	private final Map<Class<?>, List<Object>> handlers = new ConcurrentHashMap<>();

	public <H> void addHandler(Class<? extends Event<H>> type, H handler) {
		this.handlers.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(handler);
	}

	@SuppressWarnings("unchecked")
	public void fire(Event<?> event) {
		for (Object handler : this.handlers.getOrDefault(event.getClass(), List.of())) {
			try {
				((Event<Object>) event).dispatch(handler);
			} catch (RuntimeException ex) {
				LOGGER.log(Level.WARNING, "Event handler failed on " + event.getClass().getSimpleName(), ex);
			}
		}
	}
}
