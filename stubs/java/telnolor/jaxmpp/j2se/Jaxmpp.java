// jaxmpp client library stand-in: an XMPP client. login() connects on a thread of
// its own, which then passes stanzas to the modules and fires LoggedOutEvent once at the end.
package telnolor.jaxmpp.j2se;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import telnolor.jaxmpp.core.client.ConnectionConfiguration;
import telnolor.jaxmpp.core.client.Connector.State;
import telnolor.jaxmpp.core.client.JaxmppCore;
import telnolor.jaxmpp.core.client.XmppModule;
import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.jaxmpp.core.client.xml.Element;
import telnolor.xmpp.XMLParser;

public class Jaxmpp extends JaxmppCore {

	private static final Logger LOGGER = Logger.getLogger(Jaxmpp.class.getName());

	private static final long RECONNECT_DELAY_MS = 1000;
	private static final String BIND = "<iq type='set' id='bind-1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>";

	private volatile Socket socket;
	private volatile Writer writer;
	private boolean started;

	@Override
	public void login() throws JaxmppException {
		if (!this.state.compareAndSet(State.disconnected, State.connecting)) {
			return;
		}
		boolean delay = this.started;
		this.started = true;
		Thread thread = new Thread(() -> run(delay), "jaxmpp-" + this.connectionConfiguration.getUserJID());
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void disconnect() throws JaxmppException {
		State old = this.state.getAndUpdate(s -> s == State.disconnected ? s : State.disconnecting);
		if (old == State.disconnected || old == State.disconnecting) {
			return;
		}
		// Without a socket yet, the connecting thread sees the state and gives up.
		if (this.socket != null) {
			try {
				write("</stream:stream>");
			} catch (IOException ex) {
				LOGGER.log(Level.FINEST, "Could not close the stream", ex);
			}
			closeSocket();
		}
	}

	@Override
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

	private void run(boolean delay) {
		ConnectionConfiguration config = this.connectionConfiguration;
		try {
			if (delay) {
				Thread.sleep(RECONNECT_DELAY_MS);
			}
			Socket s;
			if (Boolean.TRUE.equals(this.sessionObject.getProperty("USE_PLAIN_SSL_KEY"))) {
				SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket(config.getServer(), config.getPort());
				SSLParameters params = ssl.getSSLParameters();
				params.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(params);
				s = ssl;
			} else {
				s = new Socket(config.getServer(), config.getPort());
			}
			this.writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			this.socket = s;
			if (this.state.get() != State.connecting) {
				return;
			}
			openStream();
			new XMLParser(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).parse(new StreamHandler());
		} catch (IOException | RuntimeException | InterruptedException ex) {
			LOGGER.log(Level.FINE, "Connection to " + config.getServer() + ":" + config.getPort() + " failed", ex);
		} finally {
			closeSocket();
			this.state.set(State.disconnected);
			this.eventBus.fire(new LoggedOutHandler.LoggedOutEvent(this.sessionObject));
		}
	}

	private void openStream() throws IOException {
		write("<stream:stream to='" + telnolor.xmpp.Element.escape(this.connectionConfiguration.getUserJID().getDomain())
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
	}

	private String plainAuth() {
		String jid = this.connectionConfiguration.getUserJID().toString();
		Object user = this.sessionObject.getProperty("LOGIN_USER_NAME");
		boolean authzid = !Boolean.FALSE.equals(this.sessionObject.getProperty("SASL#FORCE_AUTHZID"));
		String token = (authzid ? jid : "") + '\0' + (user != null ? user : jid) + '\0'
				+ this.connectionConfiguration.getUserPassword();
		return "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
				+ Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)) + "</auth>";
	}

	private void write(String data) throws IOException {
		Writer w = this.writer;
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST, "Sending: " + data);
		}
		synchronized (w) {
			w.write(data);
			w.flush();
		}
	}

	private void closeSocket() {
		Socket s = this.socket;
		this.socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void process(Element stanza) {
		for (XmppModule module : this.modulesManager.getModules()) {
			if (module.getCriteria() != null && module.getCriteria().match(stanza)) {
				try {
					module.process(stanza);
				} catch (Exception ex) {
					LOGGER.log(Level.WARNING, "Module " + module.getClass().getName() + " failed on " + stanza, ex);
				}
			}
		}
	}

	private class StreamHandler implements XMLParser.Handler {

		private boolean authenticated;

		@Override
		public void element(telnolor.xmpp.Element element) {
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.log(Level.FINEST, "Received: " + element);
			}
			if (isConnected()) {
				process(new Element(element));
				return;
			}
			String name = element.getName();
			try {
				if (name.equals("stream:features")) {
					write(this.authenticated ? BIND : plainAuth());
				} else if (name.equals("success")) {
					this.authenticated = true;
					openStream();
				} else if (name.equals("iq") && "result".equals(element.getAttribute("type"))
						&& Jaxmpp.this.state.compareAndSet(State.connecting, State.connected)) {
					Jaxmpp.this.eventBus.fire(new LoggedInHandler.LoggedInEvent(Jaxmpp.this.sessionObject));
				} else {
					// A SASL failure, a failed bind or a stream error.
					LOGGER.log(Level.WARNING, "Login failed: " + element);
					closeSocket();
				}
			} catch (IOException ex) {
				LOGGER.log(Level.FINE, "Login failed", ex);
				closeSocket();
			}
		}
	}
}
