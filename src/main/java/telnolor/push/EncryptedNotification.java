/*
 * Immutable holder for a notification whose content travels as an encrypted string with its IV,
 * together with the account, priority and type fixed at construction. All getters return the
 * constructor arguments unchanged.
 */
package telnolor.push;

import telnolor.push.api.IEncryptedNotification;
import telnolor.push.api.INotification;
import telnolor.xmpp.jid.BareJID;

/**
 * Default implementation of {@link telnolor.push.api.IEncryptedNotification}.
 */
public class EncryptedNotification
		implements IEncryptedNotification {

	private final BareJID account;
	private final String encrypted;
	private final INotification.Priority priority;
	private final String iv;
	private final Type type;

	/**
	 * Unlike the plain notification, the caller supplies the type here rather than it being fixed.
	 */
	public EncryptedNotification(BareJID account, INotification.Priority priority, INotification.Type type,
								 String encrypted, String iv) {
		this.account = account;
		this.priority = priority;
		this.type = type;
		this.encrypted = encrypted;
		this.iv = iv;
	}

	@Override
	public BareJID getAccount() {
		return account;
	}

	@Override
	public String getEncrypted() {
		return encrypted;
	}

	@Override
	public String getIV() {
		return iv;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	@Override
	public Type getType() {
		return type;
	}

}
