/* Host server stand-in: full JID: a bare JID and an optional resource. */
package telnolor.xmpp.jid;

public class JID {

	private final BareJID bareJID;
	private final String resource;

	public JID(BareJID bareJID, String resource) {
		this.bareJID = bareJID;
		this.resource = resource;
	}

	public static JID jidInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		return new JID(BareJID.bareJIDInstanceNS(jid), slash < 0 ? null : jid.substring(slash + 1));
	}

	public BareJID getBareJID() {
		return bareJID;
	}

	public String getDomain() {
		return bareJID.getDomain();
	}

	@Override
	public String toString() {
		return resource == null ? bareJID.toString() : bareJID + "/" + resource;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JID && toString().equals(obj.toString());
	}
}
