// Stand-in for FCM's XMPP connection server (fcm-xmpp.googleapis.com:5235): direct TLS on 127.0.0.1,
// SASL PLAIN against the server key, resource bind, then an ack or nack for each gcm message.
package pushservers;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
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

import javax.net.ssl.SSLContext;

import telnolor.xmpp.Element;
import telnolor.xmpp.XMLParser;

public class FcmServer {

	private static final Logger LOGGER = Logger.getLogger(FcmServer.class.getName());

	public record Message(String token, String messageId, Map<String, Object> data) {
	}

	public final Set<String> unregistered = ConcurrentHashMap.newKeySet();
	public final List<Message> messages = new CopyOnWriteArrayList<>();
	/** The bound JID of each successful login. */
	public final List<String> logins = new CopyOnWriteArrayList<>();

	private final int port;
	private final SSLContext context;
	private final String serverKey;
	private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
	private ServerSocket serverSocket;

	public FcmServer(int port, String keystorePath, String keystorePassword, String serverKey) throws Exception {
		this.port = port;
		this.context = ApnsServer.sslContext(keystorePath, keystorePassword, null);
		this.serverKey = serverKey;
	}

	public void start() throws IOException {
		this.serverSocket = this.context.getServerSocketFactory().createServerSocket(this.port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (!this.serverSocket.isClosed()) {
				try {
					Connection connection = new Connection(this.serverSocket.accept());
					this.connections.add(connection);
					daemon(connection::run);
				} catch (IOException e) {
					LOGGER.log(Level.FINE, "accept ended", e);
				}
			}
		});
		LOGGER.info("FCM stand-in listening on " + this.serverSocket.getLocalSocketAddress());
	}

	/** Sends CONNECTION_DRAINING to every open connection and closes it; new ones are still accepted. */
	public void drain() {
		for (Connection connection : this.connections) {
			LOGGER.info("FCM draining connection of " + connection.jid);
			connection.send(gcm(Map.of("message_type", "control", "control_type", "CONNECTION_DRAINING")) + "</stream:stream>");
			connection.close();
		}
	}

	public void stop() throws IOException {
		drain();
		this.serverSocket.close();
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "fcm-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private static String gcm(Map<String, Object> json) {
		return new Element("message").addChild(new Element("gcm", JsonOutput.toJson(json), "google:mobile:data")).toString();
	}

	private class Connection implements XMLParser.Handler {

		private final Socket socket;
		private final Writer out;
		private String user;
		private String jid;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		void run() {
			try {
				new XMLParser(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.UTF_8)).parse(this);
			} catch (IOException | RuntimeException e) {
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
			send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
					+ UUID.randomUUID() + "' from='fcm-xmpp.googleapis.com' version='1.0'><stream:features>"
					+ (this.user == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
							: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>") + "</stream:features>");
		}

		@Override
		public void element(Element element) {
			Element child = element.getChildren().isEmpty() ? null : element.getChildren().get(0);
			if (element.getName().equals("auth")) {
				// authzid \0 authcid \0 password
				String[] plain = new String(Base64.getDecoder().decode(String.valueOf(element.getCData()).trim()),
						StandardCharsets.UTF_8).split("\0", -1);
				// Only the password is checked against the server key, and any user name is
				// accepted, unlike FCM, which also requires the sender ID as the user name.
				if (plain.length == 3 && plain[2].equals(FcmServer.this.serverKey)) {
					this.user = plain[1];
					send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
				} else {
					LOGGER.warning("FCM login refused for " + (plain.length > 1 ? plain[1] : "?"));
					send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure></stream:stream>");
					close();
				}
			} else if (element.getName().equals("iq") && child != null && child.getName().equals("bind") && this.user != null) {
				Element resource = child.getChild("resource");
				this.jid = this.user + "/" + (resource != null ? resource.getCData() : UUID.randomUUID());
				FcmServer.this.logins.add(this.jid);
				LOGGER.info("FCM login of " + this.jid);
				send(new Element("iq").setAttribute("type", "result").setAttribute("id", element.getAttribute("id"))
						.addChild(new Element("bind", null, child.getXMLNS()).addChild(new Element("jid", this.jid, null))).toString());
			} else if (element.getName().equals("message") && element.getChild("gcm", "google:mobile:data") != null) {
				// A message is taken whether or not the connection has logged in, unlike FCM,
				// which accepts messages only on an authenticated, bound session.
				message(element.getChild("gcm").getCData());
			}
		}

		@SuppressWarnings("unchecked")
		private void message(String text) {
			// Text that is not a JSON object throws here and gets no nack, unlike FCM, which
			// answers it with a nack carrying INVALID_JSON.
			Map<String, Object> json = (Map<String, Object>) new JsonSlurper().parseText(text);
			String token = (String) json.get("to");
			String id = String.valueOf(json.get("message_id"));
			// Only tokens put in unregistered are refused, and all of them with BAD_REGISTRATION,
			// while FCM has further nack errors such as DEVICE_UNREGISTERED.
			boolean nack = FcmServer.this.unregistered.contains(token);
			LOGGER.info("FCM " + (nack ? "nack " : "ack ") + text);
			FcmServer.this.messages.add(new Message(token, id, (Map<String, Object>) json.get("data")));
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("message_type", nack ? "nack" : "ack");
			answer.put("from", token);
			answer.put("message_id", id);
			if (nack) {
				answer.put("error", "BAD_REGISTRATION");
				answer.put("error_description", "Invalid registration token");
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
		FcmServer server = new FcmServer(Integer.parseInt(options.getOrDefault("port", "5235")), options.get("keystore"),
				options.get("password"), options.get("server-key"));
		server.unregistered.addAll(ApnsServer.list(options, "unregistered"));
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::drain));
		Thread.currentThread().join();
	}
}
