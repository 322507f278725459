/*
 * Sends push notifications to FCM over a pool of XMPP connections and keeps counts of sent and
 * failed pushes. Changing the server key, sender ID or pool size replaces every connection with
 * poolSize new ones. Each connection joins the send pool when it logs in and leaves it when it
 * logs out. pushNotification turns the payload into JSON and borrows a pooled connection for each
 * send attempt, and the future it returns is already complete by the time it returns. FCM replies
 * come back through the FcmProvider callbacks, which count failures and unregister rejected
 * devices in the push repository.
 */
package telnolor.push.fcm;

import groovy.json.JsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.config.ConfigFieldType;
import telnolor.kernel.beans.config.ConfigurationChangedAware;
import telnolor.pubsub.Affiliation;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IEncryptedNotification;
import telnolor.push.api.INotification;
import telnolor.push.api.IPlainNotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.push.modules.AffiliationChangedModule;
import telnolor.stats.ComponentStatisticsProvider;
import telnolor.stats.Counter;
import telnolor.stats.StatisticsList;

/**
 * Class implements push notification using FCM XMPP protocol.
 */
@Bean(name = "fcm-xmpp-api", parent = PushNotificationsComponent.class, active = false)
public class FcmXmppApiProvider
		implements UnregisterAware, ConfigurationChangedAware, IPushProvider, FcmProvider, ComponentStatisticsProvider {

	private static final Logger LOGGER = Logger.getLogger(FcmXmppApiProvider.class.getCanonicalName());

	@Inject
	private AffiliationChangedModule affiliationChangedModule;
	/**
	 * Every connection this bean created, logged in or not, so that all of them can be stopped on
	 * reconfiguration or unregistering.
	 */
	private List<FcmConnection> connections = new ArrayList<>();
	@ConfigField(desc = "Provider description")
	private String description = "Push provider for FCM - XMPP";
	@ConfigField(desc = "Provider name")
	private String name = "fcm-xmpp-api";

	/**
	 * Holds only logged-in connections, added by connected and removed by disconnected; senders
	 * take from the head and put back at the tail, so the connections are used in turn.
	 */
	private BlockingDeque<FcmConnection> connectionPool = new LinkedBlockingDeque<>();

	/**
	 * Number of connections opened each time the credentials or this value change.
	 */
	@ConfigField(desc = "Connections pool size", alias = "pool-size")
	private int poolSize = 2;
	
	@Inject
	private IPushRepository repository;

	@ConfigField(desc = "Sender ID", alias = "sender-id")
	private String senderId;
	@ConfigField(desc = "Server key", alias = "server-key", type = ConfigFieldType.Password)
	private String serverKey;

	/**
	 * The sent count covers hand-offs to a connection, not FCM acknowledgements; the failed count
	 * covers both local failures and NACKs.
	 */
	private final Counter sentCounter = new Counter("Number of push notifications sent", Level.FINE);
	private final Counter failedCounter = new Counter("Number of failed push notifications", Level.FINE);

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	/**
	 * Sending runs on the calling thread; with an empty pool each attempt waits up to 5 seconds,
	 * so a call can block about 20 seconds before it fails.
	 */
	@Override
	public CompletableFuture<String> pushNotification(IPushSettings.IDevice device, INotification notification) {
		final CompletableFuture<String> result = new CompletableFuture<>();
		Map<String, Object> data = preparePayload(notification);
		data.put("to", device.getDeviceId());
		String jsonStr = new JsonBuilder(data).toString();
		int tries = 0;
		// At most four attempts (tries 0 to 3); if none sends, the future completes exceptionally.
		while (tries <= 3 && !result.isDone()) {
			try {
				// A false return means no connection came free within 5 seconds; that attempt is
				// used up without an exception, and after four such attempts the check below fails
				// the future.
				if (sendViaConnection(jsonStr)) {
					sentCounter.inc();
					result.complete((String) data.get("message_id"));
				}
			} catch (JaxmppException ex) {
				LOGGER.log(Level.WARNING, "Failed to send push notification, retry " + tries, ex);
				// Failures before the last attempt are only logged; the exception from the last
				// attempt becomes the future's failure.
				if (tries == 3) {
					result.completeExceptionally(ex);
				}
			} catch (Throwable ex) {
				LOGGER.log(Level.WARNING, "Failed to send push notification, retry " + tries, ex);
				if (tries == 3) {
					result.completeExceptionally(ex);
				}
			}
			++tries;
		}
		if (!result.isDone()) {
			result.completeExceptionally(new JaxmppException("No connection to FCM server"));
		}
		// Local failures are counted here; rejections that FCM reports later are counted through
		// pushNotificationFailed.
		if (result.isCompletedExceptionally()) {
			this.failedCounter.inc();
		}
		return result;
	}

	@Override
	public void beforeUnregister() {
		// Clearing the provider before stop keeps onLoggedOut from reconnecting the stopped
		// connections.
		for (FcmConnection conn : connections) {
			conn.setProvider(null);
			conn.stop();
		}
		connections.clear();
	}

	@Override
	public void beanConfigurationChanged(Collection<String> changedFields) {
		if (changedFields.contains("serverKey") 
				|| changedFields.contains("senderId")
				|| changedFields.contains("poolSize")) {
			for (FcmConnection conn : connections) {
				conn.setProvider(null);
				conn.stop();
			}
			connections.clear();
			connectionPool.clear();
			for (int i = 0; i < poolSize; i++) {
				FcmConnection conn = new FcmConnection(serverKey, senderId, false);
				conn.setProvider(this);
				// A new connection can't be used until its login completes and connected puts it
				// into the pool.
				conn.start();
				connections.add(conn);
			}
		}
	}
	
	@Override
	public void connected(FcmConnection conn) {
		connectionPool.offer(conn);
	}
	
	@Override
	public void disconnected(FcmConnection conn) {
		connectionPool.remove(conn);
	}
	
	@Override
	public void unregisterDevice(String deviceId) {
		try {
			// Removes each stored registration of this device under this provider's name; a
			// failure on one entry is logged and the remaining entries are still processed.
			this.repository.getNodeSettings(this.getName(), deviceId).forEach( deviceInfo -> {
				try {

					IPushSettings settings = repository.unregisterDevice(deviceInfo.getServiceJid(), deviceInfo.getOwnerJid(), this.getName(), deviceId);
					// Subscribers are told their affiliation is none when the node has no devices
					// left or its settings have a version above zero.
					if (settings != null && (settings.getDevices().isEmpty() || settings.getVersion() > 0)) {
						affiliationChangedModule.notifyAffiliationChanged(settings.getServiceJid(), settings.getOwnerJid(), settings.getNode(), Affiliation.none);
					}
				} catch (RepositoryException | ComponentException ex) {
					LOGGER.log(Level.WARNING, this.getName() + ", failed to unregister device = " + deviceId, ex);
				}
			});
		} catch (RepositoryException ex) {
			LOGGER.log(Level.WARNING, this.getName() + ", failed to unregister device = " + deviceId, ex);
		}
	}

	@Override
	public void everyHour() {
		this.sentCounter.everyHour();
		this.failedCounter.everyHour();
	}

	@Override
	public void everyMinute() {
		this.sentCounter.everyMinute();
		this.failedCounter.everyMinute();
	}

	@Override
	public void everySecond() {
		this.sentCounter.everySecond();
		this.failedCounter.everySecond();
	}

	@Override
	public void getStatistics(String compName, StatisticsList list) {
		this.sentCounter.getStatistics(compName + "/" + this.getName(), list);
		this.failedCounter.getStatistics(compName + "/" + this.getName(), list);
	}

	protected Map<String, Object> preparePayload(INotification notification) {
		Map<String,Object> data = new HashMap<>();
		// Each message gets a fresh ID with the prefix m-, and pushNotification hands that ID to
		// the caller on success.
		data.put("message_id", "m-" + UUID.randomUUID());
		data.put("priority", "high");
		if (notification instanceof IPlainNotification) {
			IPlainNotification plainNotification = (IPlainNotification) notification;
			Map<String,Object> payload = new HashMap<>();
			payload.put("account", notification.getAccount().toString());
			plainNotification.ifMessageCount(t -> payload.put("unread-messages", t));
			plainNotification.ifLastMessageSender(t -> payload.put("sender", t.toString()));
			plainNotification.ifGroupchatSenderNickname(t -> payload.put("nickname", t));
			// Bodies longer than 512 characters are cut to 500 plus an ellipsis, so 600 characters
			// become 503; bodies of 501 to 512 characters are kept whole.
			plainNotification.ifLastMessageBody(t -> {
				if (t.length() > 512) {
					t = t.substring(0, 500) + "...";
				}
				payload.put("body", t);
			});
			data.put("data", payload);
		} else if (notification instanceof IEncryptedNotification) {
			IEncryptedNotification encryptedNotification = (IEncryptedNotification) notification;
			Map<String,Object> payload = new HashMap<>();
			payload.put("account", notification.getAccount().toString());
			payload.put("encrypted", encryptedNotification.getEncrypted());
			data.put("data", payload);
		}
		// A notification that is neither plain nor encrypted yields a map without a data entry.
		return data;
	}

	@Override
	public void pushNotificationFailed(String error) {
		// Called for each NACK that carries an error code, so such a push counts as failed even
		// though its future already reported success.
		this.failedCounter.inc();
	}

	private boolean sendViaConnection(String jsonStr) throws Throwable {
		FcmConnection conn = null;
		try {
			// Waits up to 5 seconds for a logged-in connection; null means none came free.
			conn = connectionPool.poll(5, TimeUnit.SECONDS);
			if (conn != null) {
				conn.sendNotification(jsonStr);
				return true;
			}
		} finally {
			// connection is returned to the pool after each attempt
			if (conn != null) {
				connectionPool.offer(conn);
			}
		}
		return false;
	}
}
