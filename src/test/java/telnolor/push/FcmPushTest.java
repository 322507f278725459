/*
 * Tests delivery through the FCM XMPP provider against the FcmServer on port 5235, with sender id
 * 123, the key server-key and a pool of one connection. One FcmServer and one harness are shared
 * by the tests, and each test uses its own tokens. The FcmServer receives messages over its own
 * connection, so the tests wait by polling messages() or its login list instead of reading the
 * results at once.
 */
package telnolor.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pushservers.FcmServer;
import telnolor.push.api.INotification;
import telnolor.push.api.IPushRepository;
import telnolor.push.fcm.FcmXmppApiProvider;
import telnolor.xmpp.jid.BareJID;

class FcmPushTest {

	@TempDir
	static Path dir;
	static FcmServer fcm;
	static Harness harness;

	@BeforeAll
	static void start() throws Exception {
		fcm = new FcmServer(5235, "target/server.p12", "changeit", "server-key");
		fcm.start();
		harness = new Harness(dir.resolve("repo"), "push/fcm-xmpp-api/active=true", "push/fcm-xmpp-api/sender-id=123",
							  "push/fcm-xmpp-api/server-key=server-key", "push/fcm-xmpp-api/pool-size=1");
	}

	@AfterAll
	static void stop() throws Exception {
		harness.close();
		fcm.stop();
	}

	/**
	 * The messages that reached the stand-in for the token, once there are as many as expected.
	 */
	static List<FcmServer.Message> messages(String token, int expected) throws InterruptedException {
		List<FcmServer.Message> found = List.of();
		// Checks up to 100 times, 50 ms apart (about five seconds), stopping once enough messages
		// for the token have arrived. On timeout it returns what it found, and the caller's
		// assertion then fails.
		for (int i = 0; i < 100 && found.size() < expected; i++, Thread.sleep(50)) {
			found = fcm.messages.stream().filter(m -> m.token().equals(token)).collect(Collectors.toList());
		}
		return found;
	}

	@Test
	void pushesThroughFcmAndUnregistersADeviceOnBadRegistration() throws Exception {
		String node = harness.register("f1", "fcm-xmpp-api", "token-1", null);
		assertTrue(harness.publish("f2", node, Harness.summary("Hello")).contains("type=\"result\""));
		assertEquals("Hello", messages("token-1", 1).get(0).data().get("body"));

		// The FcmServer answers token-2 as unregistered, after which the node is expected to be
		// removed.
		fcm.unregistered.add("token-2");
		String gone = harness.register("f3", "fcm-xmpp-api", "token-2", null);
		harness.publish("f4", gone, Harness.summary("Hello"));
		harness.await("<affiliations node=\"" + gone + "\"><affiliation jid=\"alice@example.com\" affiliation=\"none\"/>");
		assertNull(harness.bean(IPushRepository.class).getNodeSettings(BareJID.bareJIDInstanceNS("push.example.com"), gone));
	}

	@Test
	void logsInAgainAfterConnectionDraining() throws Exception {
		String node = harness.register("g1", "fcm-xmpp-api", "token-3", null);
		harness.publish("g2", node, Harness.summary("Hi"));
		// Counts the logins, makes the FcmServer drain the connection, then waits up to ten
		// seconds for the provider to log in once more.
		int logins = fcm.logins.size();
		fcm.drain();
		for (int i = 0; i < 100 && fcm.logins.size() == logins; i++) {
			Thread.sleep(100);
		}
		assertEquals(logins + 1, fcm.logins.size());
		assertTrue(harness.publish("g3", node, Harness.summary("Again")).contains("type=\"result\""));
		// Both Hi and Again are expected to reach token-3, the second over the new connection.
		assertEquals(2, messages("token-3", 2).size());
	}

	@Test
	void dropsStoppedConnectionsWhenTheConfigurationChanges() throws Exception {
		String node = harness.register("h1", "fcm-xmpp-api", "token-4", null);
		int logins = fcm.logins.size();
		// Reports a poolSize change to the provider. The test expects this to lead to exactly one
		// new login and a publish that still works.
		harness.bean(FcmXmppApiProvider.class).beanConfigurationChanged(List.of("poolSize"));
		assertTrue(harness.publish("h2", node, Harness.summary("New")).contains("type=\"result\""));
		// A stopped connection left in the pool would log in again with the old credentials.
		Thread.sleep(2000);
		assertEquals(logins + 1, fcm.logins.size());
	}

	@Test
	void failsAPushWhenNoConnectionIsLoggedIn() {
		// A provider created outside the server has no logged-in connection, so the returned
		// future is expected to be already failed rather than pending.
		CompletableFuture<String> push = new FcmXmppApiProvider().pushNotification(new Device("fcm-xmpp-api", "token-5", null),
				new PlainNotification(BareJID.bareJIDInstanceNS("alice@example.com"), INotification.Priority.high, null, null, "Hi", null));
		assertTrue(push.isCompletedExceptionally());
	}
}
