/* Host server stand-in: the user repository, kept in a properties file so that stored data
   survives a restart. An account is the key <jid>, its data <jid>/<subnode>/<key>. */
package telnolor.db;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import telnolor.xmpp.jid.BareJID;

public class UserRepository {

	private final Path file;
	private final Properties data = new Properties();

	public UserRepository(Path file) throws IOException {
		this.file = file;
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				this.data.load(reader);
			}
		}
	}

	public synchronized boolean userExists(BareJID user) {
		return this.data.containsKey(user.toString());
	}

	public synchronized void addUser(BareJID user) throws TelnolorDBException {
		if (userExists(user)) {
			throw new TelnolorDBException("User exists: " + user);
		}
		this.data.setProperty(user.toString(), "");
		store();
	}

	public synchronized String getData(BareJID user, String subnode, String key) throws TelnolorDBException {
		return this.data.getProperty(key(user, subnode, key));
	}

	public synchronized List<String> getKeys(BareJID user, String subnode) throws TelnolorDBException {
		String prefix = key(user, subnode, "");
		return this.data.stringPropertyNames()
				.stream()
				.filter(name -> name.startsWith(prefix))
				.map(name -> name.substring(prefix.length()))
				.collect(Collectors.toList());
	}

	public synchronized void setData(BareJID user, String subnode, String key, String value) throws TelnolorDBException {
		checkUser(user);
		this.data.setProperty(key(user, subnode, key), value);
		store();
	}

	public synchronized void removeData(BareJID user, String subnode, String key) throws TelnolorDBException {
		checkUser(user);
		if (this.data.remove(key(user, subnode, key)) != null) {
			store();
		}
	}

	private void checkUser(BareJID user) throws TelnolorDBException {
		if (!userExists(user)) {
			throw new TelnolorDBException("No such user: " + user);
		}
	}

	private static String key(BareJID user, String subnode, String key) {
		return user + "/" + subnode + "/" + key;
	}

	private void store() throws TelnolorDBException {
		try (Writer writer = Files.newBufferedWriter(this.file)) {
			this.data.store(writer, null);
		} catch (IOException ex) {
			throw new TelnolorDBException("Could not write " + this.file, ex);
		}
	}
}
