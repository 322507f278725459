package telnolor.push;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PushComponentTest {

	@TempDir
	Path dir;

	@Test
	void answersDiscoAndListsTheCommandsTheSenderMayRun() throws Exception {
		// No provider is activated, so only the component itself is checked.
		try (Harness harness = new Harness(dir.resolve("repo"))) {
			String info = harness.send("<iq type='get' from='alice@example.com/phone' to='push.example.com' id='d1'>" +
											   "<query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
			assertTrue(info.contains("<identity category=\"pubsub\" type=\"push\" name=\"Push Notifications component\"/>"), info);

			String items = "<query xmlns='http://jabber.org/protocol/disco#items' node='http://jabber.org/protocol/commands'/></iq>";
			String user = harness.send("<iq type='get' from='alice@example.com/phone' to='push.example.com' id='d2'>" + items);
			assertTrue(user.contains("node=\"register-device\""), user);
			assertFalse(user.contains("set-apns-certificate"), user);
			String admin = harness.send("<iq type='get' from='admin@example.com/pc' to='push.example.com' id='d3'>" + items);
			assertTrue(admin.contains("node=\"set-apns-certificate\""), admin);
		}
	}
}
