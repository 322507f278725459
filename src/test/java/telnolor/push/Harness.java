package telnolor.push;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telnolor.server.XMPPServer;
import telnolor.xmpp.XMLParser;

/**
 * The server stand-in booted from a config as the start does: stanzas in, stanzas out.
 */
class Harness
		implements AutoCloseable {

	final XMPPServer server;
	final List<String> stanzas = new CopyOnWriteArrayList<>();

	Harness(Path repository, String... config) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("virtual-hosts", "example.com");
		properties.setProperty("admins", "admin@example.com");
		properties.setProperty("user-repository", repository.toString());
		properties.setProperty("push/active", "true");
		// Splits at the first '=', so a value may itself contain '='. For example,
		// push/fcm-xmpp-api/pool-size=1 gives the key push/fcm-xmpp-api/pool-size and the value 1.
		// An entry without '=' makes substring throw.
		for (String entry : config) {
			properties.setProperty(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
		}
		server = new XMPPServer(properties);
		// Only println(Object) is captured; all other print calls go to the null stream.
		server.start(new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(Object line) {
				stanzas.add(line.toString());
			}
		});
	}

	/**
	 * Assumes the push component is the first registered component.
	 */
	PushNotificationsComponent component() {
		return (PushNotificationsComponent) server.getComponents().get(0);
	}

	<T> T bean(Class<T> type) {
		return component().getKernel().getInstance(type);
	}

	/**
	 * Sends the stanza and returns the answer to its id.
	 */
	String send(String xml) throws Exception {
		server.route(XMLParser.parse(xml));
		// The id is the first id='…' in the XML, single-quoted as the test stanzas write it. The
		// answer is matched with double quotes, as the server prints it. Without an id, group
		// throws.
		Matcher id = Pattern.compile("id='([^']+)'").matcher(xml);
		id.find();
		return await("id=\"" + id.group(1) + "\"");
	}

	String await(String fragment) throws InterruptedException {
		// Runs up to 300 rounds of 50 ms, about 15 seconds. Each round scans all captured lines,
		// so an earlier stanza with the same fragment also matches, and ids should differ within
		// one harness.
		for (int i = 0; i < 300; i++) {
			for (String line : stanzas) {
				if (line.contains(fragment)) {
					return line;
				}
			}
			Thread.sleep(50);
		}
		// fail throws; the return is there only because fail is declared to return a value.
		return fail("No stanza with " + fragment + " in " + stanzas);
	}

	String command(String from, String id, String node, String fields) throws Exception {
		// The sender gets the resource /res. Fields, when given, are wrapped in a submitted data
		// form.
		return send("<iq type='set' from='" + from + "/res' to='push.example.com' id='" + id + "'><command xmlns=" +
							"'http://jabber.org/protocol/commands' node='" + node + "'>" +
							(fields == null ? "" : "<x xmlns='jabber:x:data' type='submit'>" + fields + "</x>") + "</command></iq>");
	}

	static String field(String var, String value) {
		return "<field var='" + var + "'><value>" + value + "</value></field>";
	}

	String register(String id, String provider, String token, String secondToken) throws Exception {
		String answer = command("alice@example.com", id, "register-device", field("provider", provider) +
				field("device-token", token) + (secondToken == null ? "" : field("device-second-token", secondToken)));
		// Returns the node from the result form, or the whole answer when there is none, so
		// callers can check an error answer.
		Matcher node = Pattern.compile("var=\"node\"[^>]*><value>([^<]+)<").matcher(answer);
		return node.find() ? node.group(1) : answer;
	}

	String publish(String id, String node, String notification) throws Exception {
		return send("<iq type='set' from='example.com' to='push.example.com' id='" + id + "'><pubsub xmlns=" +
							"'http://jabber.org/protocol/pubsub'><publish node='" + node + "'><item><notification " +
							"xmlns='urn:xmpp:push:0'>" + notification + "</notification></item></publish></pubsub></iq>");
	}

	static String summary(String body) {
		return "<x xmlns='jabber:x:data' type='submit'>" + field("FORM_TYPE", "urn:xmpp:push:summary") +
				field("last-message-sender", "bob@example.com/phone") + (body == null ? "" : field("last-message-body", body)) + "</x>";
	}

	@Override
	public void close() {
		server.stop();
	}
}
