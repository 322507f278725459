/*
 * Callbacks an FcmConnection uses to report login, logout, device removal and push failures.
 */
package telnolor.push.fcm;

public interface FcmProvider {
	
	void connected(FcmConnection conn);
	
	void disconnected(FcmConnection conn);
	
	void unregisterDevice(String deviceId);
        
        default void pushNotificationFailed(String error) {}
}
