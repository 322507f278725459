/*
 * Keeps a key/value store for each push provider as user data under one shared bare JID built from
 * "push", with keys scoped by the provider's name. Every data accessor first runs a lazy setup
 * that creates that JID's user entry if it is absent. Replacing the repository clears the setup
 * flag, so the next access checks the new repository again.
 */
package telnolor.push;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.db.TelnolorDBException;
import telnolor.db.UserRepository;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.push.api.IPushProvider;
import telnolor.xmpp.jid.BareJID;

public abstract class AbstractProvider implements IPushProvider {

	private static final Logger log = Logger.getLogger(AbstractProvider.class.getName());

	@Inject
	private UserRepository userRepository;

	/**
	 * Set only when this object adds the user, or finds it present after a failed add; when the
	 * user already exists the flag stays false and each call repeats the existence check.
	 */
	private boolean initialized = false;

	@ConfigField(desc = "Provider name")
	private String name;

	private final BareJID jid;

	protected AbstractProvider(String name) {
		this.jid = BareJID.bareJIDInstanceNS("push");
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setUserRepository(UserRepository userRepository) {
		this.userRepository = userRepository;
		this.initialized = false;
	}

	private void initializeRepository() throws TelnolorDBException {
		if (initialized)
			return;
		Objects.requireNonNull(this.userRepository);
		if (!this.userRepository.userExists(jid)) {
			try {
				this.userRepository.addUser(jid);
				initialized = true;
			} catch (TelnolorDBException ex) {
				if (!this.userRepository.userExists(jid)) {
					log.log(Level.WARNING, "failed to initialize data repository", ex);
				} else {
					initialized = true;
				}
			}
		}
	}

	protected String getData(String key) throws TelnolorDBException {
		initializeRepository();

		return this.userRepository.getData(jid, name, key);
	}

	protected Map<String, String> getDataMap(String... keys) throws TelnolorDBException {
		initializeRepository();

		Map<String, String> result = new HashMap<>();
		// Keys whose stored value is null are left out, so the map may hold fewer entries than
		// keys given, and a repeated key yields one entry.
		for (String key : keys) {
			String v = this.userRepository.getData(jid, name, key);
			if (v != null) {
				result.put(key, v);
			}
		}
		return result;
	}

	protected void setData(String key, String value) throws TelnolorDBException {
		initializeRepository();

		this.userRepository.setData(jid, name, key, value);
	}

	protected void removeData(String... keys) throws TelnolorDBException {
		initializeRepository();

		for (String key : keys) {
			this.userRepository.removeData(jid, name, key);
		}
	}

}
