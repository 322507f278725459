/*
 * Handles pubsub publish IQs. It looks up the target node under the stanza's bare to JID and turns
 * the notification item into an encrypted or plain notification. Each device of the node is then
 * pushed through the provider whose name matches the device's provider name. Errors found before
 * pushing are thrown as ComponentException. The IQ result or error after pushing is written from
 * the completion callback, after process has already returned.
 */
package telnolor.push.modules;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.component.modules.AbstractModule;
import telnolor.form.Form;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.push.EncryptedNotification;
import telnolor.push.PlainNotification;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.INotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.server.Packet;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.Element;
import telnolor.xmpp.jid.JID;

/**
 * Takes the publish of a notification to a registered node (XEP-0357) and pushes it to each
 * device of the node through its provider; the IQ is answered once all pushes have finished.
 */
@Bean(name = "publishNotificationModule", parent = PushNotificationsComponent.class, active = true)
public class PublishNotificationModule
		extends AbstractModule {

	private static final Logger log = Logger.getLogger(PublishNotificationModule.class.getCanonicalName());
	private static final String PUBSUB_XMLNS = "http://jabber.org/protocol/pubsub";

	@Inject(nullAllowed = true)
	private List<IPushProvider> providers;
	@Inject
	private IPushRepository repository;

	@Override
	public boolean canHandle(Packet packet) {
		Element pubsub = packet.getElement().getChild("pubsub", PUBSUB_XMLNS);
		// Only an iq of type set whose pubsub child holds a publish element is handled.
		return "iq".equals(packet.getElemName()) && "set".equals(packet.getType()) && pubsub != null &&
				pubsub.getChild("publish") != null;
	}

	@Override
	public void process(Packet packet) throws ComponentException {
		Element publish = packet.getElement().getChild("pubsub", PUBSUB_XMLNS).getChild("publish");
		IPushSettings settings;
		try {
			// The node is looked up under the service this IQ was sent to, so a node registered
			// for another service is reported as not found.
			settings = repository.getNodeSettings(packet.getStanzaTo().getBareJID(), publish.getAttribute("node"));
		} catch (RepositoryException ex) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, ex.getMessage());
		}
		if (settings == null) {
			throw new ComponentException(Authorization.ITEM_NOT_FOUND, "Node not found");
		}
		// Requires publish, item and notification in the urn:xmpp:push:0 namespace. A missing item
		// or another namespace gives bad-request.
		Element notification = publish.getChild("item") == null ? null : publish.getChild("item").getChild("notification");
		if (notification == null || !IPushProvider.Feature.plain.getXMLNS().equals(notification.getXMLNS())) {
			throw new ComponentException(Authorization.BAD_REQUEST, "Missing notification");
		}
		INotification pushNotification = createNotification(settings, notification);

		// Each device maps to one future. A device whose provider is not configured gets an
		// already failed future with item-not-found, which fails the IQ without stopping the
		// pushes to the other devices.
		CompletableFuture<?>[] pushes = settings.getDevices().stream().map(device -> providers.stream()
				.filter(provider -> provider.getName().equals(device.getProviderName()))
				.findFirst()
				.map(provider -> provider.pushNotification(device, pushNotification))
				.orElseGet(() -> CompletableFuture.failedFuture(
						new ComponentException(Authorization.ITEM_NOT_FOUND, "Unknown push provider " + device.getProviderName()))))
				.toArray(CompletableFuture[]::new);
		// allOf waits for every push. With no devices the array is empty, so the IQ is answered
		// with success at once. On failure, allOf carries one of the failures wrapped in a
		// CompletionException, which the loop unwraps.
		CompletableFuture.allOf(pushes).whenComplete((result, error) -> {
			while (error instanceof CompletionException && error.getCause() != null) {
				error = error.getCause();
			}
			if (error == null) {
				write(packet.okResult(null));
			} else if (error instanceof ComponentException) {
				// A ComponentException, such as the unknown-provider case, keeps its error
				// condition and message. Any other error is logged and answered as
				// internal-server-error without text.
				write(packet.errorResult(((ComponentException) error).getErrorCondition(), error.getMessage()));
			} else {
				log.log(Level.FINE, "Push notification failed", error);
				write(packet.errorResult(Authorization.INTERNAL_SERVER_ERROR, null));
			}
		});
	}

	private INotification createNotification(IPushSettings settings, Element notification) {
		Element encrypted = notification.getChild("encrypted", IPushProvider.Feature.encrypted.getXMLNS());
		if (encrypted != null) {
			// Encrypted content takes precedence over a data form. Priority is high unless the
			// attribute is exactly low, and the type is voip only for exactly voip.
			return new EncryptedNotification(settings.getOwnerJid(),
											 "low".equals(encrypted.getAttribute("priority")) ? INotification.Priority.low : INotification.Priority.high,
											 "voip".equals(encrypted.getAttribute("type")) ? INotification.Type.voip : INotification.Type.normal,
											 encrypted.getCData(), encrypted.getAttribute("iv"));
		}
		Element x = notification.getChild("x", Form.XMLNS);
		// Without an x element, an empty submit form is read instead, so the field lookups always
		// have a form to query.
		Form form = x == null ? new Form("submit", null, null) : new Form(x);
		String count = form.getAsString("message-count");
		String sender = form.getAsString("last-message-sender");
		String body = form.getAsString("last-message-body");
		// High priority is used only when a last-message-body was sent. Long.valueOf throws
		// NumberFormatException for a message-count that is not a number.
		return new PlainNotification(settings.getOwnerJid(), body != null ? INotification.Priority.high : INotification.Priority.low,
									 count == null ? null : Long.valueOf(count), sender == null ? null : JID.jidInstanceNS(sender),
									 body, form.getAsString("last-message-nickname"));
	}
}
