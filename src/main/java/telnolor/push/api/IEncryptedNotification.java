package telnolor.push.api;

/**
 * A notification whose content the client encrypted; it is passed on as given.
 */
public interface IEncryptedNotification
		extends INotification {

	String getEncrypted();

	String getIV();
}
