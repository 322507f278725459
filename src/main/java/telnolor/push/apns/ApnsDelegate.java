/*
 * Callback for a sent notification, or a failed one with its code and error type.
 */
package telnolor.push.apns;

public interface ApnsDelegate {

	void messageSent(ApnsNotification message);

	void messageSendFailed(ApnsNotification message, ApnsService.ErrorCode code, ApnsService.ErrorType errorType);

}
