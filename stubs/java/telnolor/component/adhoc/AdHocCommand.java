/* Host server stand-in: an XEP-0050 ad-hoc command of a component. */
package telnolor.component.adhoc;

import telnolor.xmpp.jid.JID;

public interface AdHocCommand {

	void execute(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException;

	String getName();

	String getNode();

	boolean isAllowedFor(JID jid);
}
