/*
 * Each push builds one POST to the device path with the push type, priority and the optional topic
 * and collapse id headers. It adds a bearer provider token when a private key is configured and
 * sends the request asynchronously. On status 200 the returned future completes with the apns-id
 * header. Otherwise it fails with an ApnsServiceException carrying the mapped status and reason,
 * or with the transport error. After stop, new pushes fail at once, but requests already sent are
 * not cancelled.
 */
package telnolor.push.apns;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

/**
 * Sends notifications to APNs over HTTP/2 (HTTP/1.1 when the server offers no h2), authenticated
 * by the client certificate of the SSL context or by an ES256 provider token.
 */
public class ApnsService {

	/**
	 * Maps the HTTP status of an APNs error answer. Any status not listed maps to unknown, whose
	 * -1 matches no real status.
	 */
	public enum ErrorCode {
		badRequest(400),
		forbidden(403),
		methodNotAllowed(405),
		gone(410),
		payloadTooLarge(413),
		tooManyRequests(429),
		internalServerError(500),
		serviceUnavailable(503),
		unknown(-1);

		private final int status;

		ErrorCode(int status) {
			this.status = status;
		}

		static ErrorCode fromStatus(int status) {
			for (ErrorCode code : values()) {
				if (code.status == status) {
					return code;
				}
			}
			return unknown;
		}
	}

	public enum ErrorType {
		badCollapseId, badDeviceToken, badExpirationDate, badMessageId, badPriority, badTopic,
		deviceTokenNotForTopic, duplicateHeaders, idleTimeout, invalidPushType, missingDeviceToken, missingTopic,
		payloadEmpty, topicDisallowed, badCertificate, badCertificateEnvironment, expiredProviderToken, forbidden,
		invalidProviderToken, missingProviderToken, badPath, methodNotAllowed, expiredToken, unregistred,
		payloadTooLarge, tooManyProviderTokenUpdates, tooManyRequests, internalServerError, serviceUnavailable,
		shutdown, unknown;

		/**
		 * Maps a reason such as BadDeviceToken to badDeviceToken by lowering its first letter.
		 * Unregistered needs its own branch because the constant is spelled unregistred.
		 * Unrecognized reasons become unknown.
		 */
		static ErrorType fromReason(String reason) {
			if (reason == null || reason.isEmpty()) {
				return unknown;
			}
			if (reason.equals("Unregistered")) {
				return unregistred;
			}
			try {
				return valueOf(Character.toLowerCase(reason.charAt(0)) + reason.substring(1));
			} catch (IllegalArgumentException e) {
				return unknown;
			}
		}

		/**
		 * Only server-side, shutdown or throttling reasons are retryable. Every rejection of the
		 * request itself is final.
		 */
		public boolean shouldRetry() {
			return this == internalServerError || this == serviceUnavailable || this == shutdown ||
					this == tooManyRequests;
		}
	}

	private static final Logger logger = Logger.getLogger(ApnsService.class.getCanonicalName());
	private static final long TOKEN_RENEW_MILLIS = Duration.ofMinutes(50).toMillis();

	private final String host;
	private final URI baseUri;
	private final HttpClient client;
	private final String keyId;
	private final String teamId;
	private final PrivateKey key;
	/**
	 * token and tokenIssuedAt are read and written only inside the synchronized providerToken.
	 */
	private String token;
	private long tokenIssuedAt;
	/**
	 * Volatile, so a stop on one thread is seen by pushes running on other threads.
	 */
	private volatile boolean stopped = false;

	ApnsService(String host, int port, SSLContext sslContext, String keyId, String teamId, PrivateKey key) {
		this.host = host;
		// The trailing slash makes resolve append the device id. For example, host:443/3/device/
		// resolved with abc gives /3/device/abc.
		this.baseUri = URI.create("https://" + host + ":" + port + "/3/device/");
		this.keyId = keyId;
		this.teamId = teamId;
		this.key = key;
		this.client = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_2)
				.connectTimeout(Duration.ofSeconds(10))
				.sslContext(sslContext)
				.build();
	}

	public CompletableFuture<String> push(ApnsNotification notification) {
		if (this.stopped) {
			return CompletableFuture.failedFuture(new IllegalStateException("APNs service is stopped: " + this));
		}
		CompletableFuture<String> future = new CompletableFuture<>();
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(this.baseUri.resolve(notification.getDeviceId()))
					.timeout(Duration.ofSeconds(30))
					.header("content-type", "application/json")
					.header("apns-push-type", notification.getPushType().name())
					.header("apns-priority", String.valueOf(notification.getPriority()))
					.POST(HttpRequest.BodyPublishers.ofString(notification.getPayload().toPayloadString(),
															  StandardCharsets.UTF_8));
			if (notification.getTopic() != null) {
				request.header("apns-topic", notification.getTopic());
			}
			if (notification.getCollapseId() != null) {
				request.header("apns-collapse-id", notification.getCollapseId());
			}
			// Only token-based services send an authorization header. Certificate-based services
			// authenticate through the SSL context instead.
			if (this.key != null) {
				request.header("authorization", "bearer " + providerToken());
			}
			this.client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
					.whenComplete((response, error) -> {
						if (error != null) {
							// Hands out the IOException itself, not the CompletionException around it.
							future.completeExceptionally(
									error instanceof CompletionException && error.getCause() != null
									? error.getCause()
									: error);
						} else if (response.statusCode() == 200) {
							// The future gets null if APNs sent no apns-id header.
							future.complete(response.headers().firstValue("apns-id").orElse(null));
						} else {
							if (logger.isLoggable(Level.FINEST)) {
								logger.log(Level.FINEST, "APNs answered " + response.statusCode() + " " + response.body() +
										" for notification " + notification.getId() + " at " + this);
							}
							// For example, status 410 with the reason Unregistered in the body
							// fails with gone and unregistred.
							future.completeExceptionally(
									new ApnsServiceException(ErrorCode.fromStatus(response.statusCode()),
															 ErrorType.fromReason(reason(response.body()))));
						}
					});
		} catch (Exception e) {
			// Failures while building the request or signing the token are reported through the
			// future rather than thrown by push.
			future.completeExceptionally(e);
		}
		return future;
	}

	public void stop() {
		this.stopped = true;
	}

	@Override
	public String toString() {
		return "ApnsService[" + this.host + ", " + (this.key != null ? "token, key id " + this.keyId : "certificate") +
				(this.stopped ? ", stopped]" : "]");
	}

	private static String reason(String body) {
		try {
			// A blank body, a body that is not JSON, a non-object body or a non-string reason
			// yields null, which fromReason maps to unknown.
			Object json = body == null || body.isBlank() ? null : new JsonSlurper().parseText(body);
			return json instanceof Map ? (String) ((Map<?, ?>) json).get("reason") : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Returns the cached JWT, signing a new one when it is older than 50 minutes (APNs rejects
	 * tokens older than an hour).
	 */
	private synchronized String providerToken() throws GeneralSecurityException {
		long now = System.currentTimeMillis();
		// For example, a token issued at minute 0 is reused through minute 50 and signed again on
		// the first call after that.
		if (this.token == null || now - this.tokenIssuedAt > TOKEN_RENEW_MILLIS) {
			Map<String, Object> header = new LinkedHashMap<>();
			header.put("alg", "ES256");
			header.put("kid", this.keyId);
			Map<String, Object> claims = new LinkedHashMap<>();
			claims.put("iss", this.teamId);
			// iat is in seconds since the epoch.
			claims.put("iat", now / 1000);
			String unsigned = base64Url(JsonOutput.toJson(header).getBytes(StandardCharsets.UTF_8)) + "." +
					base64Url(JsonOutput.toJson(claims).getBytes(StandardCharsets.UTF_8));
			// The P1363 format yields the raw fixed-length concatenation of r and s that JWS ES256
			// expects, not a DER sequence.
			Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
			signature.initSign(this.key);
			// The signature covers the ASCII text of the two encoded parts joined by a dot.
			signature.update(unsigned.getBytes(StandardCharsets.US_ASCII));
			this.token = unsigned + "." + base64Url(signature.sign());
			this.tokenIssuedAt = now;
		}
		return this.token;
	}

	private static String base64Url(byte[] data) {
		// JWT parts use URL-safe Base64 without padding.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
