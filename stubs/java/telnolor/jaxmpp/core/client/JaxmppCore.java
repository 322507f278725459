// jaxmpp client library stand-in: an XMPP client over TLS, reading on a thread of its own.
package telnolor.jaxmpp.core.client;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import telnolor.jaxmpp.core.client.Connector.State;
import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.jaxmpp.core.client.xml.Element;
import telnolor.xmpp.XMLParser;

public abstract class JaxmppCore {

	private static final Logger LOGGER = Logger.getLogger(JaxmppCore.class.getName());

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

	public abstract static class Event<H> {

		private final Consumer<H> dispatcher;

		protected Event(Consumer<H> dispatcher) {
			this.dispatcher = dispatcher;
		}
	}

	// Passes fired events to the handlers of their class.
	public static class EventBus {

		private final Map<Class<?>, List<Object>> handlers = new ConcurrentHashMap<>();

		public <H> void addHandler(Class<? extends Event<H>> type, H handler) {
			this.handlers.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(handler);
		}

		@SuppressWarnings("unchecked")
		public void fire(Event<?> event) {
			for (Object handler : this.handlers.getOrDefault(event.getClass(), List.of())) {
				try {
					((Event<Object>) event).dispatcher.accept(handler);
				} catch (RuntimeException ex) {
					LOGGER.log(Level.WARNING, "Event handler failed", ex);
				}
			}
		}
	}

	public static class ModulesManager {

		private final List<XmppModule> modules = new CopyOnWriteArrayList<>();

		public <T extends XmppModule> T register(T module) {
			this.modules.add(module);
			return module;
		}
	}

	public static class ConnectionConfiguration {

		private BareJID userJID;
		private String userPassword;
		private String server;
		private int port;

		public void setUserJID(BareJID userJID) {
			this.userJID = userJID;
		}

		public void setUserPassword(String userPassword) {
			this.userPassword = userPassword;
		}

		public void setServer(String server) {
			this.server = server;
		}

		public void setPort(int port) {
			this.port = port;
		}
	}

	private final ModulesManager modulesManager = new ModulesManager();
	private final EventBus eventBus = new EventBus();
	private final ConnectionConfiguration config = new ConnectionConfiguration();
	private final SessionObject sessionObject = new SessionObject();
	private final AtomicReference<State> state = new AtomicReference<>(State.disconnected);
	private volatile SSLSocket socket;
	private volatile OutputStream out;
	private boolean started;

	public ModulesManager getModulesManager() {
		return this.modulesManager;
	}

	public EventBus getEventBus() {
		return this.eventBus;
	}

	public ConnectionConfiguration getConnectionConfiguration() {
		return this.config;
	}

	public SessionObject getSessionObject() {
		return this.sessionObject;
	}

	public Connector getConnector() {
		return this.state::get;
	}

	public boolean isConnected() {
		return this.state.get() == State.connected;
	}

	public void login() throws JaxmppException {
		// Logins after the first wait a second. The thread fires LoggedOutEvent at its end.
		if (this.state.compareAndSet(State.disconnected, State.connecting)) {
			boolean delay = this.started;
			this.started = true;
			Thread thread = new Thread(() -> run(delay), "jaxmpp-" + this.config.userJID);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void disconnect() throws JaxmppException {
		State old = this.state.getAndUpdate(s -> s == State.disconnected ? s : State.disconnecting);
		// Without a socket yet, the connecting thread sees the state and gives up.
		if (old != State.disconnected && old != State.disconnecting && this.socket != null) {
			try {
				write("</stream:stream>");
			} catch (IOException ignored) {
			}
			closeSocket();
		}
	}

	public void send(Element stanza) throws JaxmppException {
		if (!isConnected()) {
			throw new JaxmppException("Not connected");
		}
		try {
			write(stanza.toString());
		} catch (IOException ex) {
			throw new JaxmppException("Could not send stanza", ex);
		}
	}

	// Always TLS, as FcmConnection asks with USE_PLAIN_SSL_KEY.
	private void run(boolean delay) {
		try {
			if (delay) {
				Thread.sleep(1000);
			}
			SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket(this.config.server, this.config.port);
			var params = s.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			s.setSSLParameters(params);
			this.out = s.getOutputStream();
			this.socket = s;
			if (this.state.get() == State.connecting) {
				openStream();
				new XMLParser(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).parse(this::received);
			}
		} catch (IOException | RuntimeException | InterruptedException ex) {
			LOGGER.log(Level.FINE, "Connection failed", ex);
		} finally {
			closeSocket();
			this.state.set(State.disconnected);
			this.eventBus.fire(new LoggedOutHandler.LoggedOutEvent(this.sessionObject));
		}
	}

	private void received(telnolor.xmpp.Element element) {
		Element stanza = new Element(element);
		String name = element.getName();
		try {
			if (isConnected()) {
				for (XmppModule module : this.modulesManager.modules) {
					if (module.getCriteria() != null && module.getCriteria().match(stanza)) {
						try {
							module.process(stanza);
						} catch (Exception ex) {
							LOGGER.log(Level.WARNING, "Module failed on " + stanza, ex);
						}
					}
				}
			} else if (name.equals("stream:features")) {
				// Only PLAIN is sent and the mechanisms the server lists are not read, unlike
				// jaxmpp, which picks a mechanism from the server's offer.
				write(element.getChild("bind") != null
						? "<iq type='set' id='bind-1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>" : plainAuth());
			} else if (name.equals("success")) {
				openStream();
			} else if (name.equals("iq") && "result".equals(element.getAttribute("type"))
					&& this.state.compareAndSet(State.connecting, State.connected)) {
				this.eventBus.fire(new LoggedInHandler.LoggedInEvent(this.sessionObject));
			} else {
				// A SASL failure, a failed bind or a stream error.
				LOGGER.log(Level.WARNING, "Login failed: " + element);
				closeSocket();
			}
		} catch (IOException ex) {
			closeSocket();
		}
	}

	private void openStream() throws IOException {
		write("<stream:stream to='" + telnolor.xmpp.Element.escape(this.config.userJID.getDomain())
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
	}

	private String plainAuth() {
		String jid = this.config.userJID.toString();
		Object user = this.sessionObject.getProperty("LOGIN_USER_NAME");
		String token = (Boolean.FALSE.equals(this.sessionObject.getProperty("SASL#FORCE_AUTHZID")) ? "" : jid) + '\0'
				+ (user != null ? user : jid) + '\0' + this.config.userPassword;
		return "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
				+ Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)) + "</auth>";
	}

	private void write(String data) throws IOException {
		OutputStream o = this.out;
		synchronized (o) {
			o.write(data.getBytes(StandardCharsets.UTF_8));
			o.flush();
		}
	}

	private void closeSocket() {
		try (SSLSocket s = this.socket) {
			this.socket = null;
		} catch (IOException ignored) {
		}
	}
}
