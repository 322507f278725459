/*
 * Drives pushes through the APNs provider end to end. Each test registers a device node through
 * the Harness, publishes a notification to it, then inspects the HTTP requests the local
 * ApnsServer recorded for that device token. One ApnsServer and one harness are started before all
 * tests and shared, so each test uses its own tokens and requests() filters by token to keep the
 * tests apart. The harness config activates the provider with client and PushKit certificates, the
 * topic com.example.app and fallback to the sandbox.
 */
package telnolor.push;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pushservers.ApnsServer;
import telnolor.push.api.IPushRepository;
import telnolor.push.apns.APNsBinaryApiProvider;
import telnolor.xmpp.jid.BareJID;

class ApnsPushTest {

	@TempDir
	static Path dir;
	static ApnsServer apns;
	static Harness harness;

	@BeforeAll
	static void start() throws Exception {
		apns = new ApnsServer(443, "target/server.p12", "changeit");
		apns.start();
		harness = new Harness(dir.resolve("repo"), "push/apns-binary-api/active=true",
							  "push/apns-binary-api/cert-file=target/apns-client.p12", "push/apns-binary-api/cert-password=secret",
							  "push/apns-binary-api/pushkit-cert-file=target/apns-pushkit.p12",
							  "push/apns-binary-api/apns-topic=com.example.app", "push/apns-binary-api/fallbackToSandbox=true");
	}

	@AfterAll
	static void stop() {
		harness.close();
		apns.stop();
	}

	/**
	 * Returns the requests for one token in arrival order, since the ApnsServer appends each
	 * request to a list. Tokens are unique per test, so index 0 is that test's first push.
	 */
	static List<ApnsServer.Request> requests(String token) {
		return apns.requests.stream().filter(request -> request.token().equals(token)).collect(Collectors.toList());
	}

	void assertUnregistered(String node) throws Exception {
		harness.await("<affiliations node=\"" + node + "\"><affiliation jid=\"alice@example.com\" affiliation=\"none\"/>");
		assertNull(harness.bean(IPushRepository.class).getNodeSettings(BareJID.bareJIDInstanceNS("push.example.com"), node));
	}

	@Test
	void pushesAnAlertAndUnregistersABadDeviceToken() throws Exception {
		String node = harness.register("a1", "apns-binary-api", "a1e47", null);
		assertTrue(harness.publish("a2", node, Harness.summary("Hello")).contains("type=\"result\""));
		ApnsServer.Request request = requests("a1e47").get(0);
		assertEquals("alert", request.headers().get("apns-push-type"));
		assertEquals("com.example.app", request.headers().get("apns-topic"));
		assertEquals("10", request.headers().get("apns-priority"));
		assertTrue(request.body().contains("\"body\":\"Hello\"") && request.body().contains("\"sender\":\"bob@example.com\""), request.body());

		// The ApnsServer answers a non-hex token with 400 BadDeviceToken. The publish then gets
		// internal-server-error, and the node is expected to be removed.
		String bad = harness.register("a3", "apns-binary-api", "not-hex", null);
		assertTrue(harness.publish("a4", bad, Harness.summary("Hello")).contains("<internal-server-error"));
		assertUnregistered(bad);
	}

	@Test
	void choosesPushTypeAndServiceByPriorityAndType() throws Exception {
		// b0 is the device token and b1 the second token.
		String node = harness.register("b1", "apns-binary-api", "b0", "b1");
		// A summary without a body is expected to go out as a background push with priority 5 and
		// content-available set.
		harness.publish("b2", node, Harness.summary(null));
		ApnsServer.Request background = requests("b0").get(0);
		assertEquals("background", background.headers().get("apns-push-type"));
		assertEquals("5", background.headers().get("apns-priority"));
		assertTrue(background.body().contains("\"content-available\":1"), background.body());

		// An encrypted payload of type voip is expected to go to the second token as a voip push
		// without an apns-topic header, carrying the ciphertext and iv.
		String encrypted = "<encrypted xmlns='telnolor:push:encrypt:0' type='voip' iv='IV1'>ENC</encrypted>";
		harness.publish("b3", node, encrypted);
		ApnsServer.Request voip = requests("b1").get(0);
		assertEquals("voip", voip.headers().get("apns-push-type"));
		assertNull(voip.headers().get("apns-topic"));
		assertTrue(voip.body().contains("\"encrypted\":\"ENC\"") && voip.body().contains("\"iv\":\"IV1\""), voip.body());

		// Without a second token the voip payload has nowhere to go: the publish still answers
		// result, yet no request reaches b2.
		String noSecondId = harness.register("b4", "apns-binary-api", "b2", null);
		String answer = harness.publish("b5", noSecondId, encrypted);
		assertTrue(answer.contains("type=\"result\"") && requests("b2").isEmpty(), answer);

		// A 600-character body is expected to be cut to 500 characters plus three dots. Index 1
		// skips the background push sent to b0 above.
		harness.publish("b6", node, Harness.summary("x".repeat(600)));
		assertTrue(requests("b0").get(1).body().contains("\"body\":\"" + "x".repeat(500) + "...\""));
	}

	@Test
	void retriesOnlyRetryableErrorsAndFallsBackToTheSandboxOnlyOnBadDeviceToken() throws Exception {
		// The ApnsServer answers c0 with 503 once and c1 always with 410. It answers c2 with 400
		// BadDeviceToken on production, because c2 is in its sandbox set.
		apns.busy.add("c0");
		apns.unregistered.add("c1");
		apns.sandbox.add("c2");
		String busy = harness.register("c3", "apns-binary-api", "c0", null);
		assertTrue(harness.publish("c4", busy, Harness.summary("Hi")).contains("type=\"result\""));
		// The 503 is retried once, and the second try gets 200.
		assertEquals(List.of(503, 200), requests("c0").stream().map(request -> request.status()).collect(Collectors.toList()));

		String gone = harness.register("c5", "apns-binary-api", "c1", null);
		harness.publish("c6", gone, Harness.summary("Hi"));
		// A 410 is not retried: there is one request only, and the node is removed.
		assertEquals(1, requests("c1").size());
		assertUnregistered(gone);

		String sandbox = harness.register("c7", "apns-binary-api", "c2", null);
		assertTrue(harness.publish("c8", sandbox, Harness.summary("Hi")).contains("type=\"result\""));
		// BadDeviceToken on production leads to one more try on the sandbox, which succeeds.
		assertEquals(List.of("production", "sandbox"), requests("c2").stream().map(request -> request.destination()).collect(Collectors.toList()));
	}

	/**
	 * Reads a counter from the statistics lines of the form "name = value". name.length() + 3
	 * skips the name and the " = " separator, and -1 means there is no such line.
	 */
	static long statistic(String name) {
		return harness.server.getStatistics().getLines().stream().filter(line -> line.startsWith(name + " = "))
				.mapToLong(line -> Long.parseLong(line.substring(name.length() + 3))).findFirst().orElse(-1);
	}

	@Test
	void countsDevicesAndSentAndFailedPushes() throws Exception {
		String devices = "push/repository/apns-binary-api/devices", sent = "push/provider/apns-binary-api/Number of push " +
				"notifications sent", failed = "push/provider/apns-binary-api/Number of failed push notifications";
		// Counters are compared with a snapshot because the shared harness may already have
		// counted pushes from other tests.
		long[] before = {statistic(devices), statistic(sent), statistic(failed)};
		harness.publish("d2", harness.register("d1", "apns-binary-api", "d0", null), Harness.summary("Hi"));
		harness.publish("d4", harness.register("d3", "apns-binary-api", "not-hex-either", null), Harness.summary("Hi"));
		// Two devices register, but the one with the non-hex token is removed after its failure,
		// so devices is expected to rise by one. Both pushes count as sent and one as failed.
		// After everyHour, the last-hour failed count is expected to equal the new failed total.
		harness.component().everyHour();
		assertArrayEquals(new long[]{before[0] + 1, before[1] + 2, before[2] + 1, before[2] + 1},
						  new long[]{statistic(devices), statistic(sent), statistic(failed), statistic(failed + " last hour")});
	}

	@Test
	void reportsTheValidPeriodsOfTheConfiguredCertificates() {
		// Only certificates still valid now are kept. The client certificate is expected before
		// the PushKit one, told apart by the subjects Apple Push Services and VoIP Services.
		List<String> subjects = harness.component().getSSLCertificatesValidPeriod()
				.filter(result -> result.getValidUntil().after(new Date()))
				.map(result -> result.getSubject())
				.collect(Collectors.toList());
		assertEquals(2, subjects.size());
		assertTrue(subjects.get(0).contains("Apple Push Services") && subjects.get(1).contains("VoIP Services"), subjects.toString());
	}

	@Test
	void pushesWithASignedTokenOnceAnEncryptionKeyIsSet() throws Exception {
		// Sets a token key on the provider bean shared by this class: key id KEY1, the PEM text of
		// target/apns-key.p8 and team id TEAM1. The push is then expected to go without a client
		// certificate and still be accepted.
		harness.bean(APNsBinaryApiProvider.class).setAPNSEncryptionKey("KEY1", Files.readString(Path.of("target/apns-key.p8")), "TEAM1");
		harness.publish("e2", harness.register("e1", "apns-binary-api", "e0", null), Harness.summary("Hi"));
		ApnsServer.Request request = requests("e0").get(0);
		assertFalse(request.clientCertificate());
		assertEquals(200, request.status());
		// The JWT header is the first dot-separated part after the bearer prefix,
		// Base64url-encoded. It must name ES256 and the key id.
		String jwt = request.headers().get("authorization").substring("bearer ".length());
		String header = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[0]));
		assertTrue(header.contains("\"alg\":\"ES256\"") && header.contains("\"kid\":\"KEY1\""), header);
	}
}
