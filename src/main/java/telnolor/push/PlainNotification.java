/*
 * Immutable holder for an unencrypted notification about an account: message count, last sender,
 * last message body and, for group chats, the sender's nickname, plus a priority. All values come
 * from the constructor, and the type is always normal.
 */
package telnolor.push;

import telnolor.push.api.INotification;
import telnolor.push.api.IPlainNotification;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Default implementation of {@link telnolor.push.api.IPlainNotification}.
 */
public class PlainNotification
		implements IPlainNotification {

	private final BareJID account;
	private final String lastMessageBody;
	private final JID lastMessageSender;
	/**
	 * Boxed Long, so a caller may pass null when the count is unknown.
	 */
	private final Long messageCount;
	private final String groupchatSenderNickname;
	private final INotification.Priority priority;

	public PlainNotification(BareJID account, INotification.Priority priority, Long messageCount, JID lastMessageSender,
						String lastMessageBody, String groupchatSenderNickname) {
		this.account = account;
		this.priority = priority;
		this.messageCount = messageCount;
		this.lastMessageSender = lastMessageSender;
		this.lastMessageBody = lastMessageBody;
		this.groupchatSenderNickname = groupchatSenderNickname;
	}

	@Override
	public Long getMessageCount() {
		return this.messageCount;
	}

	@Override
	public JID getLastMessageSender() {
		return this.lastMessageSender;
	}

	@Override
	public String getLastMessageBody() {
		return this.lastMessageBody;
	}

	@Override
	public BareJID getAccount() {
		return account;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	@Override
	public String getGroupchatSenderNickname() {
		return groupchatSenderNickname;
	}

	@Override
	public Type getType() {
		// Fixed to normal; no constructor argument can change it.
		return Type.normal;
	}
}
