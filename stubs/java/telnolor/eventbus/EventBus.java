/* Host server stand-in: local delivery only, as the stand-in has no cluster: a fired event reaches the
   @HandleEvent methods of registered objects that take its type, except those filtered to remote events. */
package telnolor.eventbus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventBus {

	private static final Logger log = Logger.getLogger(EventBus.class.getName());

	private final List<Object> consumers = new CopyOnWriteArrayList<>();

	public void registerAll(Object consumer) {
		consumers.add(consumer);
	}

	public void unregisterAll(Object consumer) {
		consumers.remove(consumer);
	}

	public void fire(Object event) {
		for (Object consumer : consumers) {
			for (Method method : consumer.getClass().getMethods()) {
				HandleEvent handle = method.getAnnotation(HandleEvent.class);
				if (handle == null || handle.filter() == HandleEvent.Type.remote || method.getParameterCount() != 1 ||
						!method.getParameterTypes()[0].isInstance(event)) {
					continue;
				}
				try {
					method.invoke(consumer, event);
				} catch (ReflectiveOperationException ex) {
					log.log(Level.WARNING, "Event handler failed: " + method, ex);
				}
			}
		}
	}
}
