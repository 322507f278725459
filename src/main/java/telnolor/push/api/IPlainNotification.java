/*
 * A notification summarizing the waiting messages, where each summary value may be null. The
 * if-methods run their consumer only for values that are present.
 */
package telnolor.push.api;

import java.util.function.Consumer;

import telnolor.xmpp.jid.JID;

/**
 * A notification carrying the summary of the messages waiting for the account.
 */
public interface IPlainNotification
		extends INotification {

	Long getMessageCount();

	JID getLastMessageSender();

	String getLastMessageBody();

	String getGroupchatSenderNickname();

	default void ifMessageCount(Consumer<Long> consumer) {
		ifPresent(getMessageCount(), consumer);
	}

	default void ifLastMessageSender(Consumer<JID> consumer) {
		ifPresent(getLastMessageSender(), consumer);
	}

	default void ifGroupchatSenderNickname(Consumer<String> consumer) {
		ifPresent(getGroupchatSenderNickname(), consumer);
	}

	default void ifLastMessageBody(Consumer<String> consumer) {
		ifPresent(getLastMessageBody(), consumer);
	}

	/**
	 * Null means absent: the consumer is skipped for a null value and called with any other value.
	 */
	private static <T> void ifPresent(T value, Consumer<T> consumer) {
		if (value != null) {
			consumer.accept(value);
		}
	}
}
