package telnolor.push.apns;

/**
 * Entry point for building APNs services, payloads and notifications.
 */
public final class APNS {

	private APNS() {
	}

	public static ApnsServiceBuilder newService() {
		return new ApnsServiceBuilder();
	}

	public static ApnsPayload.Builder newPayload() {
		return new ApnsPayload.Builder();
	}

	public static ApnsNotification.Builder newNotification() {
		return ApnsNotification.newBuilder();
	}
}
