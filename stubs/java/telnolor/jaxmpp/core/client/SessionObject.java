// jaxmpp client library stand-in: properties of a client session.
package telnolor.jaxmpp.core.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionObject {

	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	public void setUserProperty(String key, Object value) {
		this.properties.put(key, value);
	}

	public Object getProperty(String key) {
		return this.properties.get(key);
	}
}
