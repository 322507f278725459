// jaxmpp client library stand-in: the parts of a client that do not depend on the transport.
package telnolor.jaxmpp.core.client;

import java.util.concurrent.atomic.AtomicReference;

import telnolor.jaxmpp.core.client.eventbus.Event;
import telnolor.jaxmpp.core.client.eventbus.EventBus;
import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.jaxmpp.core.client.xml.Element;

public abstract class JaxmppCore {

	public interface LoggedInHandler {

		void onLoggedIn(SessionObject sessionObject);

		class LoggedInEvent extends Event<LoggedInHandler> {

			public LoggedInEvent(SessionObject sessionObject) {
				super(handler -> handler.onLoggedIn(sessionObject));
			}
		}
	}

	public interface LoggedOutHandler {

		void onLoggedOut(SessionObject sessionObject);

		class LoggedOutEvent extends Event<LoggedOutHandler> {

			public LoggedOutEvent(SessionObject sessionObject) {
				super(handler -> handler.onLoggedOut(sessionObject));
			}
		}
	}

	protected final ModulesManager modulesManager = new ModulesManager();
	protected final EventBus eventBus = new EventBus();
	protected final ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
	protected final SessionObject sessionObject = new SessionObject();
	protected final AtomicReference<Connector.State> state = new AtomicReference<>(Connector.State.disconnected);

	public ModulesManager getModulesManager() {
		return this.modulesManager;
	}

	public EventBus getEventBus() {
		return this.eventBus;
	}

	public ConnectionConfiguration getConnectionConfiguration() {
		return this.connectionConfiguration;
	}

	public SessionObject getSessionObject() {
		return this.sessionObject;
	}

	public Connector getConnector() {
		return this.state::get;
	}

	public boolean isConnected() {
		return this.state.get() == Connector.State.connected;
	}

	public abstract void login() throws JaxmppException;

	public abstract void disconnect() throws JaxmppException;

	public abstract void send(Element stanza) throws JaxmppException;
}
