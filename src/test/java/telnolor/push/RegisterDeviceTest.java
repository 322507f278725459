/*
 * Tests the register-device command, each test on its own temporary repository with the APNs
 * provider active. Closing one Harness and opening another on the same repository acts as a
 * restart, which shows what is persisted.
 */
package telnolor.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telnolor.db.UserRepository;
import telnolor.push.api.IPushRepository;
import telnolor.xmpp.jid.BareJID;

class RegisterDeviceTest {

	private static final String APNS = "push/apns-binary-api/active=true";

	@TempDir
	Path dir;

	@Test
	void registersANodeAndReturnsItAgainAfterARestart() throws Exception {
		String node;
		try (Harness harness = new Harness(dir.resolve("repo"), APNS)) {
			// Without fields, the command answers with an executing form that offers
			// apns-binary-api as provider.
			String form = harness.command("alice@example.com", "r0", "register-device", null);
			assertTrue(form.contains("status=\"executing\"") && form.contains("type=\"form\"") && form.contains("<value>apns-binary-api</value>"), form);
			node = harness.register("r1", "apns-binary-api", "0a1b", null);
			harness.await("<value>3072</value>");
			// The same provider and token return the same node, while adding a second token gives
			// a different node.
			assertEquals(node, harness.register("r2", "apns-binary-api", "0a1b", null));
			assertNotEquals(node, harness.register("r3", "apns-binary-api", "0a1b", "c0ffee"));
		}
		try (Harness harness = new Harness(dir.resolve("repo"), APNS)) {
			// After the restart, the node is found again in the repository.
			assertEquals(node, harness.register("r4", "apns-binary-api", "0a1b", null));
		}
	}

	@Test
	void rejectsAMissingTokenAndAnUnknownProvider() throws Exception {
		try (Harness harness = new Harness(dir.resolve("repo"), APNS)) {
			// Only the provider is sent, so the token is missing.
			String missing = harness.command("alice@example.com", "r1", "register-device", Harness.field("provider", "apns-binary-api"));
			assertTrue(missing.contains("<bad-request") && missing.contains("Provider and device token must not be empty"), missing);
			String unknown = harness.register("r2", "other", "0a1b", null);
			assertTrue(unknown.contains("<bad-request") && unknown.contains("Unsupported push provider"), unknown);
		}
	}

	@Test
	void dropsLegacySettingsOfTheDeviceAndRegistersANewNode() throws Exception {
		BareJID push = BareJID.bareJIDInstanceNS("push");
		UserRepository users = new UserRepository(dir.resolve("repo"));
		users.addUser(push);
		users.setData(push, "nodes", "old", "{\"service\":\"push.example.com\",\"owner\":\"alice@example.com\",\"node\":\"old\"," +
				"\"devices\":[{\"provider\":\"apns-binary-api\",\"id\":\"0a1b\"}]}");
		try (Harness harness = new Harness(dir.resolve("repo"), APNS)) {
			// Registering that device again is expected to give a new node, remove old, and tell
			// alice she no longer has an affiliation to it.
			String node = harness.register("r1", "apns-binary-api", "0a1b", null);
			assertNotEquals("old", node);
			harness.await("<affiliations node=\"old\"><affiliation jid=\"alice@example.com\" affiliation=\"none\"/>");
			assertNull(harness.bean(IPushRepository.class).getNodeSettings(BareJID.bareJIDInstanceNS("push.example.com"), "old"));
		}
	}
}
