// jaxmpp client library stand-in: a bare JID, local@domain.
package telnolor.jaxmpp.core.client;

/**
 * Unlike jaxmpp's BareJID, this stub defines no equals or hashCode, so two instances for the same
 * address are unequal and differ as map keys.
 */
public class BareJID {

	private final String localpart;
	private final String domain;

	private BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	public static BareJID bareJIDInstance(String localpart, String domain) {
		return new BareJID(localpart, domain);
	}

	public String getDomain() {
		return this.domain;
	}

	@Override
	public String toString() {
		return this.localpart + "@" + this.domain;
	}
}
