/* Host server stand-in: XML reader of a sequence of top-level elements, or of an XMPP stream whose
   <stream:stream> header (again after a restart) and then each complete stanza are reported. */
package telnolor.xmpp;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public class XMLParser {

	public interface Handler {

		default void streamOpened(Map<String, String> attributes) {
		}

		void element(Element element);

		default void streamClosed() {
		}
	}

	private static final String STREAM = "stream:stream";

	private final Reader in;

	public XMLParser(Reader in) {
		this.in = in;
	}

	public static Element parse(String xml) throws IOException {
		Element[] result = new Element[1];
		new XMLParser(new StringReader(xml)).parse(element -> result[0] = element);
		return result[0];
	}

	/**
	 * Returns at the end of input or after the stream is closed.
	 */
	public void parse(Handler handler) throws IOException {
		Deque<Element> open = new ArrayDeque<>();
		StringBuilder text = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c != '<') {
				text.append((char) c);
				continue;
			}
			if (!open.isEmpty() && !text.toString().isBlank()) {
				Element current = open.peek();
				String value = unescape(text.toString());
				current.setCData(current.getCData() == null ? value : current.getCData() + value);
			}
			text.setLength(0);
			c = in.read();
			if (c == '?' || c == '!') {
				readUntil('>');
			} else if (c == '/') {
				String name = readUntil('>').trim();
				if (name.equals(STREAM)) {
					handler.streamClosed();
					return;
				}
				Element done = open.pop();
				if (open.isEmpty()) {
					handler.element(done);
				}
			} else {
				String tag = (char) c + readUntil('>');
				boolean empty = tag.endsWith("/");
				Element element = startTag(empty ? tag.substring(0, tag.length() - 1) : tag);
				if (element.getName().equals(STREAM)) {
					handler.streamOpened(element.getAttributes());
				} else if (!open.isEmpty()) {
					open.peek().addChild(element);
				}
				if (!empty && !element.getName().equals(STREAM)) {
					open.push(element);
				} else if (open.isEmpty() && !element.getName().equals(STREAM)) {
					handler.element(element);
				}
			}
		}
	}

	private Element startTag(String tag) throws IOException {
		int i = 0;
		while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) {
			i++;
		}
		Element element = new Element(tag.substring(0, i));
		Map<String, String> attributes = new LinkedHashMap<>();
		while (true) {
			int eq = tag.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String key = tag.substring(i, eq).trim();
			int start = eq + 1;
			while (Character.isWhitespace(tag.charAt(start))) {
				start++;
			}
			char quote = tag.charAt(start);
			int end = tag.indexOf(quote, start + 1);
			if (end < 0) {
				throw new IOException("Malformed tag: " + tag);
			}
			attributes.put(key, unescape(tag.substring(start + 1, end)));
			i = end + 1;
		}
		attributes.forEach(element::setAttribute);
		return element;
	}

	private String readUntil(char stop) throws IOException {
		StringBuilder sb = new StringBuilder();
		char quote = 0;
		int c;
		while ((c = in.read()) != -1) {
			if (quote == 0 && c == stop) {
				return sb.toString();
			}
			if (c == '"' || c == '\'') {
				quote = quote == 0 ? (char) c : (quote == c ? 0 : quote);
			}
			sb.append((char) c);
		}
		throw new IOException("Unexpected end of XML");
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
