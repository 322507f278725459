/*
 * Tests the set-apns-certificate command and the reloading of stored certificates. certificates()
 * fills one form with the same Base64 PKCS12 for both the normal and the PushKit field, plus its
 * password. Certificates stored through the command, or written straight into the repository under
 * the user push, are expected to be read back after a restart or after a change event.
 */
package telnolor.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telnolor.db.UserRepository;
import telnolor.push.apns.APNsBinaryApiProvider;
import telnolor.xmpp.jid.BareJID;

class SetAPNSCertificateTest {

	private static final String APNS = "push/apns-binary-api/active=true";

	@TempDir
	Path dir;

	static String certificates(String certificate, String password) throws Exception {
		return Harness.field("provider", "apns-binary-api") + Harness.field("apns-certificate", certificate) +
				Harness.field("apns-pushkit-certificate", certificate) + Harness.field("apns-certificate-password", password);
	}

	@Test
	void storesCertificatesForAdminsAndReloadsThemAfterARestart() throws Exception {
		String p12 = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("target/apns-client.p12")));
		try (Harness harness = new Harness(dir.resolve("repo"), APNS)) {
			String forbidden = harness.command("alice@example.com", "c1", "set-apns-certificate", certificates(p12, "secret"));
			assertTrue(forbidden.contains("<forbidden"), forbidden);
			String bad = harness.command("admin@example.com", "c2", "set-apns-certificate", certificates("not base64!", "secret"));
			assertTrue(bad.contains("<bad-request") && bad.contains("Certificates must be encoded as valid Base64"), bad);
			String done = harness.command("admin@example.com", "c3", "set-apns-certificate", certificates(p12, "secret"));
			assertTrue(done.contains("status=\"completed\"") && done.contains("APNS certificate updated"), done);
		}
		// The stored value is expected to be the Base64 text exactly as sent, under push,
		// apns-binary-api and base64certificate.
		assertEquals(p12, new UserRepository(dir.resolve("repo")).getData(BareJID.bareJIDInstanceNS("push"), "apns-binary-api", "base64certificate"));
		try (Harness harness = new Harness(dir.resolve("repo"), APNS)) {
			// Both fields held the client certificate, so after the restart two loaded
			// certificates are expected to carry the Apple Push Services subject.
			assertEquals(2, harness.component().getSSLCertificatesValidPeriod()
					.filter(result -> result.getSubject().contains("Apple Push Services")).count());
		}
	}

	@Test
	void reloadsCertificatesChangedByAnotherClusterNode() throws Exception {
		String p12 = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("target/apns-pushkit.p12")));
		try (Harness harness = new Harness(dir.resolve("repo"), APNS)) {
			APNsBinaryApiProvider provider = harness.bean(APNsBinaryApiProvider.class);
			// This config names no certificate files, so nothing is loaded at first.
			assertEquals(0, provider.getSSLCertificatesValidPeriod().count());
			UserRepository users = harness.server.getKernel().getInstance(UserRepository.class);
			BareJID push = BareJID.bareJIDInstanceNS("push");
			// Writes the PushKit certificate and its password straight into the repository, as
			// another cluster node would, then delivers the change event so the provider reloads
			// from there.
			users.setData(push, "apns-binary-api", "base64certificate", p12);
			users.setData(push, "apns-binary-api", "certificatePassword", "secret");
			provider.certificateChange(new APNsBinaryApiProvider.APNSCertificateChangedEvent("push", "apns-binary-api"));
			// Expected afterwards: exactly one certificate, the VoIP one.
			assertTrue(provider.getSSLCertificatesValidPeriod().allMatch(result -> result.getSubject().contains("VoIP Services")));
			assertEquals(1, provider.getSSLCertificatesValidPeriod().count());
		}
	}
}
