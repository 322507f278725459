/*
 * The contract for delivery services. pushNotification sends one notification to one device and
 * returns a future for the result. By default a provider declares no payload limit and supports
 * only plain notifications.
 */
package telnolor.push.api;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * A service that delivers notifications to devices, such as APNs or FCM.
 */
public interface IPushProvider {

	String getName();

	String getDescription();

	CompletableFuture<String> pushNotification(IPushSettings.IDevice device, INotification notification);

	default Optional<Integer> maxPayloadSize() {
		return Optional.empty();
	}

	default Set<Feature> supportedFeatures() {
		return Set.of(Feature.plain);
	}

	enum Feature {
		plain("urn:xmpp:push:0"),
		encrypted("telnolor:push:encrypt:0");

		/**
		 * Namespace under which a notification of this kind is recognized in a publish.
		 */
		private final String xmlns;

		Feature(String xmlns) {
			this.xmlns = xmlns;
		}

		public String getXMLNS() {
			return xmlns;
		}
	}
}
