/* Host server stand-in: bare JID (localpart@domain), compared by its text. */
package telnolor.xmpp.jid;

public class BareJID {

	private final String localpart;
	private final String domain;

	protected BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain.toLowerCase();
	}

	/**
	 * Parses "localpart@domain", "domain" and drops a "/resource".
	 */
	public static BareJID bareJIDInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		return at < 0 ? new BareJID(null, bare) : new BareJID(bare.substring(0, at), bare.substring(at + 1));
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BareJID && obj.getClass() == getClass() && toString().equals(obj.toString());
	}
}
