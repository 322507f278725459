// Stand-in for Firebase Cloud Messaging's XMPP connection server (fcm-xmpp.googleapis.com:5235):
// direct TLS, SASL PLAIN against the server key, resource bind, then an ack or nack per gcm message.
package pushservers;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;

import telnolor.xmpp.Element;
import telnolor.xmpp.XMLParser;

public class FcmServer {

	private static final Logger LOGGER = Logger.getLogger(FcmServer.class.getName());

	private static final String GCM_XMLNS = "google:mobile:data";
	private static final String SASL_XMLNS = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String BIND_XMLNS = "urn:ietf:params:xml:ns:xmpp-bind";

	public static class Message {

		public final String token;
		public final String messageId;
		public final Map<String, Object> data;

		Message(String token, String messageId, Map<String, Object> data) {
			this.token = token;
			this.messageId = messageId;
			this.data = data;
		}

		@Override
		public String toString() {
			return "to=" + token + " message_id=" + messageId + " data=" + data;
		}
	}

	public final Set<String> unregistered = ConcurrentHashMap.newKeySet();
	public final List<Message> messages = new CopyOnWriteArrayList<>();
	/** The bound JID of each successful login. */
	public final List<String> logins = new CopyOnWriteArrayList<>();

	private final int port;
	private final String keystorePath;
	private final String keystorePassword;
	private final String serverKey;
	private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
	private SSLServerSocket serverSocket;

	public FcmServer(int port, String keystorePath, String keystorePassword, String serverKey) {
		this.port = port;
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
		this.serverKey = serverKey;
	}

	public void start() throws Exception {
		this.serverSocket = (SSLServerSocket) ApnsServer.sslContext(this.keystorePath, this.keystorePassword, null)
				.getServerSocketFactory().createServerSocket(this.port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			while (!this.serverSocket.isClosed()) {
				try {
					Connection connection = new Connection(this.serverSocket.accept());
					this.connections.add(connection);
					Thread thread = new Thread(connection::run, "fcm-connection");
					thread.setDaemon(true);
					thread.start();
				} catch (IOException e) {
					LOGGER.log(Level.FINE, "accept ended", e);
				}
			}
		}, "fcm-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		LOGGER.info("FCM stand-in listening on " + this.serverSocket.getLocalSocketAddress());
	}

	public int getPort() {
		return this.serverSocket.getLocalPort();
	}

	/** Tells every open connection that it is draining, then closes it; new connections are still accepted. */
	public void drain() {
		Map<String, Object> control = new LinkedHashMap<>();
		control.put("message_type", "control");
		control.put("control_type", "CONNECTION_DRAINING");
		for (Connection connection : this.connections) {
			LOGGER.info("draining connection of " + connection.jid);
			connection.send(gcm(control) + "</stream:stream>");
			connection.close();
		}
	}

	public void stop() throws IOException {
		drain();
		this.serverSocket.close();
	}

	private static String gcm(Map<String, Object> json) {
		return new Element("message").addChild(new Element("gcm", JsonOutput.toJson(json), GCM_XMLNS)).toString();
	}

	private class Connection implements XMLParser.Handler {

		private final Socket socket;
		private final Writer out;
		private String domain = "gcm.googleapis.com";
		private String user;
		private String jid;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		void run() {
			try {
				new XMLParser(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.UTF_8)).parse(this);
			} catch (IOException e) {
				LOGGER.log(Level.FINE, "connection ended", e);
			} finally {
				close();
			}
		}

		synchronized void send(String xml) {
			try {
				this.out.write(xml);
				this.out.flush();
			} catch (IOException e) {
				LOGGER.log(Level.FINE, "cannot send", e);
			}
		}

		void close() {
			FcmServer.this.connections.remove(this);
			try {
				this.socket.close();
			} catch (IOException e) {
				LOGGER.log(Level.FINE, "cannot close", e);
			}
		}

		@Override
		public void streamOpened(Map<String, String> attributes) {
			send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
					+ " id='" + UUID.randomUUID() + "' from='" + Element.escape(attributes.getOrDefault("to", this.domain))
					+ "' version='1.0'><stream:features>"
					+ (this.user == null ? "<mechanisms xmlns='" + SASL_XMLNS + "'><mechanism>PLAIN</mechanism></mechanisms>"
							: "<bind xmlns='" + BIND_XMLNS + "'/>")
					+ "</stream:features>");
		}

		@Override
		public void element(Element element) {
			switch (element.getName()) {
			case "auth":
				String[] parts = new String(Base64.getDecoder().decode(String.valueOf(element.getCData()).trim()),
						StandardCharsets.UTF_8).split("\0", -1);
				if (parts.length == 3 && parts[2].equals(FcmServer.this.serverKey)) {
					this.user = parts[1].contains("@") ? parts[1] : parts[1] + "@" + this.domain;
					send("<success xmlns='" + SASL_XMLNS + "'/>");
				} else {
					LOGGER.warning("FCM login refused for " + (parts.length > 1 ? parts[1] : "?"));
					send("<failure xmlns='" + SASL_XMLNS + "'><not-authorized/></failure></stream:stream>");
					close();
				}
				break;
			case "iq":
				Element bind = element.getChild("bind", BIND_XMLNS);
				if (bind != null && this.user != null) {
					Element resource = bind.getChild("resource");
					this.jid = this.user + "/" + (resource != null && resource.getCData() != null ? resource.getCData() : UUID.randomUUID());
					FcmServer.this.logins.add(this.jid);
					LOGGER.info("FCM login of " + this.jid);
					send(new Element("iq").setAttribute("type", "result").setAttribute("id", element.getAttribute("id"))
							.addChild(new Element("bind", null, BIND_XMLNS).addChild(new Element("jid", this.jid, null))).toString());
				}
				break;
			case "message":
				Element gcm = element.getChild("gcm", GCM_XMLNS);
				if (gcm != null && gcm.getCData() != null) {
					message(gcm.getCData());
				}
				break;
			default:
				LOGGER.fine("ignored: " + element);
			}
		}

		@SuppressWarnings("unchecked")
		private void message(String text) {
			Map<String, Object> json;
			try {
				json = (Map<String, Object>) new JsonSlurper().parseText(text);
			} catch (RuntimeException e) {
				LOGGER.warning("FCM message with bad JSON: " + text);
				return;
			}
			String token = (String) json.get("to");
			if (token == null) {
				LOGGER.info("FCM upstream message ignored: " + text);
				return;
			}
			String id = String.valueOf(json.get("message_id"));
			Message message = new Message(token, id, (Map<String, Object>) json.get("data"));
			FcmServer.this.messages.add(message);
			boolean nack = FcmServer.this.unregistered.contains(token);
			LOGGER.info("FCM message " + message + (nack ? " -> nack" : " -> ack"));
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("message_type", nack ? "nack" : "ack");
			answer.put("from", token);
			answer.put("message_id", id);
			if (nack) {
				answer.put("error", "BAD_REGISTRATION");
				answer.put("error_description", "Invalid token on 'to' field: " + token);
			}
			send(gcm(answer));
		}

		@Override
		public void streamClosed() {
			send("</stream:stream>");
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = ApnsServer.options(args);
		FcmServer server = new FcmServer(Integer.parseInt(options.getOrDefault("port", "5235")),
				options.get("keystore"), options.get("password"), options.get("server-key"));
		server.unregistered.addAll(ApnsServer.list(options.get("unregistered")));
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::drain));
		Thread.currentThread().join();
	}
}
