// Stand-in for Apple's APNs HTTP/2 provider API (api.push.apple.com / api.sandbox.push.apple.com),
// served over HTTPS/1.1 on 127.0.0.1; it answers by the rules in DESIGN.md and records each request.
package pushservers;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ApnsServer {

	private static final Logger LOGGER = Logger.getLogger(ApnsServer.class.getName());

	public static class Request {

		public final String destination;
		public final String token;
		public final Map<String, String> headers;
		public final boolean clientCertificate;
		public final String body;
		public final int status;

		Request(String destination, String token, Map<String, String> headers, boolean clientCertificate, String body, int status) {
			this.destination = destination;
			this.token = token;
			this.headers = headers;
			this.clientCertificate = clientCertificate;
			this.body = body;
			this.status = status;
		}

		@Override
		public String toString() {
			return destination + " " + token + " " + status + " cert=" + clientCertificate + " " + headers + " " + body;
		}
	}

	public final Set<String> production = ConcurrentHashMap.newKeySet();
	public final Set<String> sandbox = ConcurrentHashMap.newKeySet();
	public final Set<String> unregistered = ConcurrentHashMap.newKeySet();
	public final Set<String> busy = ConcurrentHashMap.newKeySet();
	public final List<Request> requests = new CopyOnWriteArrayList<>();

	private final int port;
	private final String keystorePath;
	private final String keystorePassword;
	private HttpsServer server;
	private ExecutorService executor;

	public ApnsServer(int port, String keystorePath, String keystorePassword) {
		this.port = port;
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
	}

	public void start() throws Exception {
		// Client certificates are accepted whoever issued them.
		TrustManager anyClient = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = sslContext(this.keystorePath, this.keystorePassword, new TrustManager[] { anyClient });
		this.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", this.port), 0);
		this.server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = context.getDefaultSSLParameters();
				parameters.setWantClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		this.server.createContext("/", exchange -> {
			try {
				handle((HttpsExchange) exchange);
			} finally {
				exchange.close();
			}
		});
		this.executor = Executors.newCachedThreadPool();
		this.server.setExecutor(this.executor);
		this.server.start();
		LOGGER.info("APNs stand-in listening on " + this.server.getAddress());
	}

	public int getPort() {
		return this.server.getAddress().getPort();
	}

	public void stop() {
		this.server.stop(0);
		this.executor.shutdownNow();
	}

	private void handle(HttpsExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String destination = host.equalsIgnoreCase("api.sandbox.push.apple.com") ? "sandbox" : "production";
		String path = exchange.getRequestURI().getPath();
		String token = path.startsWith("/3/device/") ? path.substring(10) : null;
		Map<String, String> headers = new TreeMap<>();
		exchange.getRequestHeaders().forEach((name, values) -> {
			String key = name.toLowerCase();
			if (key.startsWith("apns-") || key.equals("authorization")) {
				headers.put(key, String.join(",", values));
			}
		});
		boolean cert;
		try {
			cert = exchange.getSSLSession().getPeerCertificates().length > 0;
		} catch (SSLPeerUnverifiedException e) {
			cert = false;
		}
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String auth = headers.getOrDefault("authorization", "");
		Set<String> other = destination.equals("sandbox") ? this.production : this.sandbox;
		int status;
		String reason = null;
		if (!exchange.getRequestMethod().equals("POST")) {
			status = 405;
			reason = "MethodNotAllowed";
		} else if (token == null) {
			status = 404;
			reason = "BadPath";
		} else if (!cert && !auth.regionMatches(true, 0, "bearer ", 0, 7)) {
			status = 403;
			reason = "MissingProviderToken";
		} else if (!token.matches("[0-9a-fA-F]+") || other.contains(token)) {
			status = 400;
			reason = "BadDeviceToken";
		} else if (this.unregistered.contains(token)) {
			status = 410;
			reason = "Unregistered";
		} else if (this.busy.remove(token)) {
			status = 503;
			reason = "ServiceUnavailable";
		} else {
			status = 200;
		}
		Request request = new Request(destination, token, headers, cert, body, status);
		this.requests.add(request);
		LOGGER.info("APNs request: " + request);
		if (status == 200) {
			String id = headers.get("apns-id");
			exchange.getResponseHeaders().set("apns-id", id != null ? id : UUID.randomUUID().toString());
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		byte[] json = ("{\"reason\":\"" + reason + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}

	static SSLContext sslContext(String keystorePath, String password, TrustManager[] trust) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystorePath)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), trust, null);
		return context;
	}

	/** --name value pairs; a list value is comma separated. */
	static Map<String, String> options(String[] args) {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		return options;
	}

	static List<String> list(String value) {
		return value == null || value.isBlank() ? List.of() : Arrays.asList(value.split(","));
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = options(args);
		ApnsServer server = new ApnsServer(Integer.parseInt(options.getOrDefault("port", "443")),
				options.get("keystore"), options.get("password"));
		server.unregistered.addAll(list(options.get("unregistered")));
		server.busy.addAll(list(options.get("busy")));
		server.sandbox.addAll(list(options.get("sandbox")));
		server.production.addAll(list(options.get("production")));
		server.start();
		Thread.currentThread().join();
	}
}
