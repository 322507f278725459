// Stand-in for Apple's APNs provider API (api.push.apple.com, api.sandbox.push.apple.com): HTTPS on
// 127.0.0.1 (HTTP/1.1, the client falls back from HTTP/2). Answers 403 MissingProviderToken without a
// client certificate or bearer token, 400 BadDeviceToken for a non-hex token or one of the other
// environment, 410 Unregistered, 503 once for a busy token, else 200.
package pushservers;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ApnsServer {

	private static final Logger LOGGER = Logger.getLogger(ApnsServer.class.getName());

	public record Request(String destination, String token, Map<String, String> headers, boolean clientCertificate, String body,
						  int status) {
	}

	public final Set<String> production = ConcurrentHashMap.newKeySet();
	public final Set<String> sandbox = ConcurrentHashMap.newKeySet();
	public final Set<String> unregistered = ConcurrentHashMap.newKeySet();
	public final Set<String> busy = ConcurrentHashMap.newKeySet();
	public final List<Request> requests = new CopyOnWriteArrayList<>();

	private final InetSocketAddress address;
	private final SSLContext context;
	private HttpsServer server;

	public ApnsServer(int port, String keystorePath, String keystorePassword) throws Exception {
		this.address = new InetSocketAddress("127.0.0.1", port);
		// client certificates are accepted whoever issued them
		this.context = sslContext(keystorePath, keystorePassword, new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		});
	}

	public void start() throws IOException {
		this.server = HttpsServer.create(this.address, 0);
		this.server.setHttpsConfigurator(new HttpsConfigurator(this.context) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				parameters.setWantClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		this.server.createContext("/", exchange -> {
			try (exchange) {
				handle((HttpsExchange) exchange);
			}
		});
		this.server.start();
		LOGGER.info("APNs stand-in listening on " + this.address);
	}

	public void stop() {
		this.server.stop(0);
	}

	private void handle(HttpsExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String destination = host.equalsIgnoreCase("api.sandbox.push.apple.com") ? "sandbox" : "production";
		String path = exchange.getRequestURI().getPath();
		String token = path.startsWith("/3/device/") ? path.substring(10) : "";
		Map<String, String> headers = new TreeMap<>();
		exchange.getRequestHeaders().forEach((name, values) -> {
			String key = name.toLowerCase();
			if (key.startsWith("apns-") || key.equals("authorization")) {
				headers.put(key, String.join(",", values));
			}
		});
		boolean cert = true;
		try {
			exchange.getSSLSession().getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			cert = false;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Set<String> other = destination.equals("sandbox") ? this.production : this.sandbox;
		int status = 200;
		String reason = null;
		// Any authorization header starting with bearer passes here, and the token is never
		// checked. APNs itself rejects a provider token whose signature it cannot verify with 403
		// InvalidProviderToken.
		if (!cert && !headers.getOrDefault("authorization", "").toLowerCase().startsWith("bearer ")) {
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
		}
		this.requests.add(new Request(destination, token, headers, cert, body, status));
		LOGGER.info("APNs " + destination + " " + token + " " + status + " cert=" + cert + " " + headers + " " + body);
		if (reason == null) {
			exchange.getResponseHeaders().set("apns-id", headers.getOrDefault("apns-id", UUID.randomUUID().toString()));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		// Error bodies here carry only the reason. For a 410, APNs also sends a timestamp field,
		// which this stub leaves out.
		byte[] json = ("{\"reason\":\"" + reason + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, json.length);
		exchange.getResponseBody().write(json);
	}

	static SSLContext sslContext(String keystorePath, String password, TrustManager trust) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystorePath)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), trust == null ? null : new TrustManager[] { trust }, null);
		return context;
	}

	/** "--name value" pairs; list values are comma separated. */
	static Map<String, String> options(String[] args) {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i].substring(2), args[i + 1]);
		}
		return options;
	}

	static List<String> list(Map<String, String> options, String name) {
		return options.containsKey(name) ? List.of(options.get(name).split(",")) : List.of();
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = options(args);
		ApnsServer server = new ApnsServer(Integer.parseInt(options.getOrDefault("port", "443")), options.get("keystore"),
				options.get("password"));
		server.unregistered.addAll(list(options, "unregistered"));
		server.busy.addAll(list(options, "busy"));
		server.sandbox.addAll(list(options, "sandbox"));
		server.production.addAll(list(options, "production"));
		server.start();
	}
}
