package telnolor.push.api;

import telnolor.xmpp.jid.BareJID;

/**
 * A notification to push to the devices registered for an account.
 */
public interface INotification {

	BareJID getAccount();

	Priority getPriority();

	Type getType();

	enum Priority {
		low,
		high
	}

	enum Type {
		normal,
		voip
	}
}
