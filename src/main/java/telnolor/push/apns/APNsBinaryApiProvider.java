/*
 * Sends push notifications to APNs for registered devices and keeps the APNs client connections in
 * step with configuration. pushNotification picks a device token and builds the payload and
 * notification. It routes high-priority voip through the PushKit services when one exists, and
 * everything else through the regular services. Each send is retried on transient errors and,
 * after a bad-token reply, tried again on the fallback service; tokens that are finally rejected
 * are removed from the push repository. Credentials come from config fields or the user
 * repository, and any relevant change rebuilds all four services, stopping the ones replaced.
 */
package telnolor.push.apns;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.db.TelnolorDBException;
import telnolor.db.UserRepository;
import telnolor.eventbus.EventBus;
import telnolor.eventbus.EventBusFactory;
import telnolor.eventbus.HandleEvent;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.config.ConfigFieldType;
import telnolor.kernel.beans.config.ConfigurationChangedAware;
import telnolor.pubsub.Affiliation;
import telnolor.push.AbstractProvider;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IEncryptedNotification;
import telnolor.push.api.INotification;
import telnolor.push.api.IPlainNotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.push.modules.AffiliationChangedModule;
import telnolor.push.monitor.SSLCertificateExpirationAware;
import telnolor.stats.ComponentStatisticsProvider;
import telnolor.stats.Counter;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.Authorization;

@Bean(name = "apns-binary-api", parent = PushNotificationsComponent.class, active = false)
public class APNsBinaryApiProvider extends AbstractProvider
		implements Initializable, UnregisterAware, ConfigurationChangedAware, IPushProvider, SSLCertificateExpirationAware, ComponentStatisticsProvider {

	/**
	 * Fired after new secrets are stored, carrying the component id and provider name;
	 * certificateChange reloads the secrets when it is received.
	 */
	public static class APNSCertificateChangedEvent
			implements Serializable {

		private String componentId;
		private String name;

		public APNSCertificateChangedEvent() {

		}

		public APNSCertificateChangedEvent(String componentId, String name) {
			this.componentId = componentId;
			this.name = name;
		}
	}

	private static final Logger logger = Logger.getLogger(APNsBinaryApiProvider.class.getCanonicalName());

	protected final EventBus eventBus = EventBusFactory.getInstance();

	@Inject
	private AffiliationChangedModule affiliationChangedModule;

	/**
	 * One password serves both the main and the PushKit certificate, when building services and
	 * when reading validity periods.
	 */
	@ConfigField(desc = "Password for certificate file", alias = "cert-password", type = ConfigFieldType.Password)
	private String certificatePassword;
	@ConfigField(desc = "Path to certificate file (.p12)", alias = "cert-file")
	private String certificatePath;
	@ConfigField(desc = "Certificate in PEM format", alias = "cert-base64")
	private String base64certificate;

	@ConfigField(desc = "Path to PushKit certificate file (.p12)", alias = "pushkit-cert-file")
	private String pushkitCertificatePath;
	@ConfigField(desc = "Path to PushKit certificate file (.p12)", alias = "pushkit-cert-base64")
	private String base64pushkitCertificate;

	@ConfigField(desc = "Path to encryption file (.p12)", alias = "key-file")
	private String encryptionKeyPath;
	@ConfigField(desc = "ID of encryption key", alias = "key-id")
	private String encryptionKeyId;
	/**
	 * Not a config field: it is set only by setAPNSEncryptionKey or read back from the repository.
	 */
	private String encryptionKey;
	@ConfigField(desc = "Team ID", alias = "team-id")
	private String teamId;

	@ConfigField(desc = "Provider description")
	private String description = "Push provider for APNs - Binary API";

	/**
	 * When true, a second service per channel is built with production false, and it is used only
	 * after a badDeviceToken reply.
	 */
	@ConfigField(desc = "Fallback to sandbox")
	private boolean fallbackToSandbox = false;

	@ConfigField(desc = "APNS-Topic", alias = "apns-topic")
	private String apnsTopic;

	@Inject
	private IPushRepository repository;
	@ConfigField(desc = "Sandbox")
	private boolean sandbox = false;

	/**
	 * Regular and PushKit clients, each with an optional fallback; they are replaced only through
	 * the setters below, which stop the old instance.
	 */
	private ApnsService apnsService;
	private ApnsService apnsFallbackService;
	private ApnsService pushkitService;
	private ApnsService pushkitFallbackService;
	/**
	 * Incremented before the send starts, so it counts attempts; failures are counted once retries
	 * and fallback are exhausted.
	 */
	private final Counter notificationsSentCounter = new Counter("Number of push notifications sent", Level.FINE);
	private final Counter failedNotificationsCounter = new Counter("Number of failed push notifications", Level.FINE);

	public APNsBinaryApiProvider() {
		super("apns-binary-api");
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void initialize() {
		// Registers event handlers such as certificateChange; beforeUnregister removes them again.
		if (eventBus != null) {
			eventBus.registerAll(this);
		}
	}

	@Override
	public Optional<Integer> maxPayloadSize() {
		return Optional.of(3072);
	}

	@Override
	public Set<Feature> supportedFeatures() {
		return Set.of(Feature.plain, Feature.encrypted);
	}

	@Override
	public CompletableFuture<String> pushNotification(IPushSettings.IDevice device, INotification notification)
			{
		// Only a voip notification at high priority is treated as voip; a low-priority voip one
		// goes out as an ordinary background push to the primary device id.
		boolean voip = notification.getType() == INotification.Type.voip
				&& notification.getPriority() == INotification.Priority.high;

		String deviceToken = voip ? device.getDeviceSecondId() : device.getDeviceId();

		if (deviceToken == null) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "there is no device (second) id for push notification for account " +
						notification.getAccount());
			}
			// A missing second id for voip is not an error: the future completes with null and
			// nothing is sent. A missing primary id fails with ITEM_NOT_FOUND.
			return voip ? CompletableFuture.completedFuture(null) : CompletableFuture.failedFuture(new ComponentException(Authorization.ITEM_NOT_FOUND, "Unknown device ID"));
		}

		ApnsPayload.Builder payloadBuilder = preparePayload(APNS.newPayload(), notification);

		ApnsNotification.Builder notificationBuilder = APNS.newNotification();

		// With a PushKit service the notification carries only the voip push type, with no topic
		// and no alert fields.
		if (voip && pushkitService != null) {
			notificationBuilder.pushType(ApnsNotification.PushType.voip);
		} else {
			if (apnsTopic != null) {
				// Voip without a PushKit service goes through the regular service on the topic
				// with a .voip suffix, e.g. apnsTopic x.y gives x.y.voip.
				String topic = apnsTopic + (voip ? ".voip" : "");
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "setting topic for notifications " + topic);
				}
				notificationBuilder.topic(topic);
			}
			// A priority that matches neither case leaves pushType null, and build() below then
			// throws IllegalArgumentException instead of returning a failed future.
			switch (notification.getPriority()) {
				case low:
					notificationBuilder.pushType(ApnsNotification.PushType.background);
					break;
				case high:
					// High priority adds a fixed alert body, the default sound, mutable content
					// and a thread id equal to the account.
					payloadBuilder.body("New message!").sound("default").mutableContent(1).category("MESSAGE").threadId(
							notification.getAccount().toString());
					if (!voip) {
						notificationBuilder.pushType(ApnsNotification.PushType.alert);
					} else {
						notificationBuilder.pushType(ApnsNotification.PushType.voip);
					}
					break;
			}
		}

		ApnsNotification apnsNotification = notificationBuilder.deviceId(deviceToken)
				.payload(payloadBuilder.build())
				.build();

		notificationsSentCounter.inc();

		// This test is the same as the one that chose the push type, so a notification built for
		// PushKit always goes to the PushKit pair.
		if (voip && pushkitService != null) {
			return pushNotification(device, apnsNotification, pushkitService, pushkitFallbackService);
		} else {
			return pushNotification(device, apnsNotification, apnsService, apnsFallbackService);
		}
	}

	@Override
	public Stream<Result> getSSLCertificatesValidPeriod() {
		// For each certificate, inline base64 wins over the file path. Each lookup has its own
		// try, so a failure on one still returns the other; with no certificates configured the
		// stream is empty.
		Stream<Result> results = Stream.empty();
		try {
			if (base64certificate != null) {
				results = Stream.concat(results,
										APNSUtil.getCertificateValidPeriodFromBase64(base64certificate, certificatePassword));
			} else if (certificatePath != null) {
				results = Stream.concat(results,
										APNSUtil.getCertificateValidPeriodFromFile(certificatePath, certificatePassword));
			}
		} catch (Throwable e) {
			logger.log(Level.WARNING, e, () -> "Could not retrieve valid period for Push SSL certificate");
		}

		try {
			if (base64pushkitCertificate != null) {
				results = Stream.concat(results,
										APNSUtil.getCertificateValidPeriodFromBase64(base64pushkitCertificate, certificatePassword));
			} else if (pushkitCertificatePath != null) {
				results = Stream.concat(results,
										APNSUtil.getCertificateValidPeriodFromFile(pushkitCertificatePath, certificatePassword));
			}
		} catch (Throwable e) {
			logger.log(Level.WARNING, e, () -> "Could not retrieve valid period for PushKit SSL certificate");
		}

		return results;
	}

	protected CompletableFuture<String> pushNotification(IPushSettings.IDevice device, ApnsNotification apnsNotification, ApnsService service,
			ApnsService fallbackService) {
		// Tokens the service rejects as bad, wrong-topic or unregistered are removed from the
		// repository; all other errors leave the device registered. The error arrives wrapped in a
		// CompletionException.
		return sendWithFallback(service, fallbackService, apnsNotification).whenComplete((result, failure) -> {
			// whenComplete passes the original outcome on unchanged; counting and unregistering
			// run as side effects once retries and fallback are done.
			Throwable error = failure instanceof CompletionException ? failure.getCause() : failure;
			if (error != null) {
				failedNotificationsCounter.inc();
			}
			if (error != null && error instanceof ApnsServiceException) {
				ApnsServiceException serviceException = (ApnsServiceException) error;
				switch (serviceException.getErrorType()) {
					case badDeviceToken:
					case deviceTokenNotForTopic:
					case unregistred:
						unregisterDevice(device.getDeviceId());
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Adds FINEST logging around sendWithRetry, and the returned future has the same outcome;
	 * errors wrapped in CompletionException are logged by their cause.
	 */
	private CompletableFuture<String> sendNotification(ApnsService service, ApnsNotification notification) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "sending push notification " + notification.getId() + " at service " + service);
		}
		return sendWithRetry(service, notification, 1).whenComplete((result, error) -> {
			if (error == null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST,
							   "sent push notification = " + notification.getId() + " at service = " + service);
				}
			} else if (error instanceof CompletionException) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST,
							   "failed to send push notification = " + notification.getId() + " at service = " + service +
									   ", error: " +
									   error.getCause());
				}
			} else {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST,
							   "failed to send push notification = " + notification.getId() + " at service = " + service,
							   error);
				}
			}
		});
	}

	/**
	 * Retries while attempt is at most 3 and shouldRetry accepts the error; starting from 1, that
	 * allows up to four calls to push. For example, three IO failures followed by a success
	 * complete with the fourth result. A synchronous throw from push fails the future without a
	 * retry.
	 */
	private CompletableFuture<String> sendWithRetry(ApnsService service, ApnsNotification notification, int attempt) {
		CompletableFuture<String> future = new CompletableFuture<>();
		try {
			service.push(notification)
					.thenAccept(s -> future.complete(s))
					.exceptionally(e1 -> {
						if (attempt <= 3 && shouldRetry(e1)) {
							sendWithRetry(service, notification, attempt + 1).thenAccept(s -> future.complete(s))
									.exceptionally(e2 -> {
										future.completeExceptionally(e2);
										return null;
									});
						} else {
							future.completeExceptionally(e1);
						}
						return null;
					});
		} catch (Throwable e) {
			future.completeExceptionally(e);
		}
		return future;
	}

	/**
	 * The fallback is tried only for a badDeviceToken error and only when a fallback exists. Its
	 * outcome, success or failure, becomes the result, so the primary error is dropped in that
	 * case.
	 */
	private CompletableFuture<String> sendWithFallback(ApnsService service, ApnsService fallbackService,
			ApnsNotification notification) {
		CompletableFuture<String> future = new CompletableFuture<>();
		sendNotification(service, notification).thenAccept(s -> future.complete(s))
				.exceptionally(e -> {
					if (fallbackService != null && hasErrorType(e, ApnsService.ErrorType.badDeviceToken)) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.log(Level.FINEST,
									   "trying to use fallback service " + fallbackService + " for notification " +
											   notification.getId());
						}
						sendNotification(fallbackService, notification).thenAccept(s -> future.complete(s))
								.exceptionally(e1 -> {
									future.completeExceptionally(e1);
									return null;
								});
					} else {
						future.completeExceptionally(e);
					}
					return null;
				});
		return future;
	}

	/**
	 * IO errors, and service errors whose type allows a retry, are retried. Nested
	 * CompletionExceptions are unwrapped recursively; anything else is final.
	 */
	private static boolean shouldRetry(Throwable e) {
		if (e instanceof CompletionException) {
			return shouldRetry(e.getCause());
		} else if (e instanceof IOException) {
			return true;
		} else if (e instanceof ApnsServiceException) {
			return ((ApnsServiceException) e).getErrorType().shouldRetry();
		} else {
			return false;
		}
	}

	/**
	 * Unwraps CompletionException layers in the same way; errors that are not service errors never
	 * match.
	 */
	private static boolean hasErrorType(Throwable e, ApnsService.ErrorType type) {
		if (e instanceof CompletionException) {
			return hasErrorType(e.getCause(), type);
		} else if (e instanceof ApnsServiceException) {
			return ((ApnsServiceException) e).isErrorType(type);
		} else {
			return false;
		}
	}

	@Override
	public void beforeUnregister() {
		// Handlers are removed first, then all four services are cleared; each setter stops the
		// instance it replaces.
		if (eventBus != null) {
			eventBus.unregisterAll(this);
		}
		this.setApnsService(null);
		this.setApnsFallbackService(null);
		this.setPushkitService(null);
		this.setPushkitFallbackService(null);
	}

	/**
	 * Registered with the remote filter; it reloads all secrets and logs a storage error instead
	 * of propagating it.
	 */
	@HandleEvent(filter = HandleEvent.Type.remote)
	public void certificateChange(APNSCertificateChangedEvent event) {
		try {
			reloadAPNSSecretsFromRepository();
		} catch (TelnolorDBException e) {
			logger.log(Level.WARNING, "Reloading APNS certificate failed", e);
		}
	}

	public void reloadAPNSCertificateFromRepository() throws TelnolorDBException {
		reloadAPNSSecretsFromRepository();
	}

	/**
	 * Overwrites fields with the stored values, null included, so a stored absence clears a
	 * configured base64 certificate or encryption key. Only non-null values are reported as
	 * changed; with nothing stored the list is empty and no service is rebuilt. Example: storage
	 * holding only encryptionKey, encryptionKeyId and teamId reports those three, which triggers a
	 * rebuild.
	 */
	public void reloadAPNSSecretsFromRepository() throws TelnolorDBException {
		List<String> changedFields = new ArrayList<>();

		base64certificate = getData("base64certificate");
		if (base64certificate != null) {
			changedFields.add("base64certificate");
		}

		base64pushkitCertificate = getData("base64pushkitCertificate");
		if (base64pushkitCertificate != null) {
			changedFields.add("base64pushkitCertificate");
		}

		// The password is read only when some base64 certificate is stored; otherwise the
		// configured one stays.
		if (base64certificate != null || base64pushkitCertificate != null) {
			certificatePassword = getData("certificatePassword");
			if (certificatePassword != null) {
				changedFields.add("certificatePassword");
			}
		}

		encryptionKey = getData("encryptionKey");
		if (encryptionKey != null) {
			changedFields.add("encryptionKey");

			// The key id and team id are read only alongside a stored key; without one they keep
			// their configured values.
			encryptionKeyId = getData("encryptionKeyId");
			if (encryptionKeyId != null) {
				changedFields.add("encryptionKeyId");
			}

			teamId = getData("teamId");
			if (teamId != null) {
				changedFields.add("teamId");
			}
		}

		beanConfigurationChanged(changedFields);
	}

	/**
	 * All three values are required. Services are rebuilt before anything is saved, so a rebuild
	 * failure throws before storage or the event. Saving then deletes stored encryption-key data,
	 * and the event lets listeners reload.
	 */
	public void setAPNSCertificate(String base64certificate, String base64pushkitCertificate, String certificatePassword)
			throws TelnolorDBException {
		Objects.requireNonNull(base64certificate);
		Objects.requireNonNull(base64pushkitCertificate);
		Objects.requireNonNull(certificatePassword);

		this.base64certificate = base64certificate;
		this.base64pushkitCertificate = base64pushkitCertificate;
		this.certificatePassword = certificatePassword;

		beanConfigurationChanged(List.of("base64certificate", "base64pushkitCertificate", "certificatePassword"));

		saveCertificate(base64certificate, base64pushkitCertificate, certificatePassword);
		eventBus.fire(new APNSCertificateChangedEvent("push", getName()));
	}

	/**
	 * Mirrors setAPNSCertificate for token credentials; saving deletes stored certificate data.
	 */
	public void setAPNSEncryptionKey(String encryptionKeyId, String encryptionKey, String teamId) throws TelnolorDBException {
		Objects.requireNonNull(encryptionKeyId);
		Objects.requireNonNull(encryptionKey);
		Objects.requireNonNull(teamId);

		this.encryptionKeyId = encryptionKeyId;
		this.encryptionKey = encryptionKey;
		this.teamId = teamId;

		beanConfigurationChanged(List.of("encryptionKeyId", "encryptionKey", "teamId"));

		saveEncryptionKey(encryptionKeyId, encryptionKey, teamId);

		eventBus.fire(new APNSCertificateChangedEvent("push", getName()));
	}

	@Override
	public void beanConfigurationChanged(Collection<String> changedFields) {
		// Rebuilds only when a credential, sandbox or related field changed; other config changes
		// leave the running services untouched.
		if (changedFields.contains("certificatePath") || changedFields.contains("pushkitCertificatePath") ||
				changedFields.contains("base64certificate") || changedFields.contains("base64pushkitCertificate") ||
				changedFields.contains("certificatePassword") || changedFields.contains("poolSize") || changedFields.contains("fallbackToSandbox") || changedFields.contains("sandbox") ||
				changedFields.contains("userRepository") || changedFields.contains("encryptionKey") || changedFields.contains("encryptionKeyId") ||
				changedFields.contains("encryptionKeyPath") || changedFields.contains("teamId")) {
			try {
				// With neither a certificate nor a key, both regular services are cleared and
				// stopped.
				if (!hasCertificate()) {
					this.setApnsFallbackService(null);
					this.setApnsService(null);
				} else {
					// The fallback is built with production false, and the primary with production
					// unless sandbox is set. Example: sandbox false with fallbackToSandbox true
					// gives a production primary and a non-production fallback; sandbox true makes
					// both non-production.
					this.setApnsFallbackService(fallbackToSandbox ? createApnsService(false) : null);
					this.setApnsService(createApnsService(!sandbox));
				}

				if (!hasPushkitCertificate()) {
					this.setPushkitFallbackService(null);
					this.setPushkitService(null);
				} else {
					this.setPushkitFallbackService(fallbackToSandbox ? createPushkitService(false) : null);
					this.setPushkitService(createPushkitService(!sandbox));
				}

			} catch (InvalidKeySpecException | NoSuchAlgorithmException | IOException e) {
				// Services already set earlier in this block stay in place when a later build
				// fails.
				throw new RuntimeException("Could not configure APNs provider!", e);
			}
		}
	}

	/**
	 * Token credentials count too, so an encryption key alone enables the regular services, while
	 * PushKit needs a certificate.
	 */
	private boolean hasCertificate() {
		return certificatePath != null || base64certificate != null || encryptionKey != null || encryptionKeyPath != null;
	}

	private boolean hasPushkitCertificate() {
		return pushkitCertificatePath != null || base64pushkitCertificate != null;
	}

	/**
	 * Passes both the key settings and the certificate settings, null or not, to the builder.
	 */
	private ApnsService createApnsService(boolean production)
			throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
		return APNS.newService()
				.withEncryptionKey(encryptionKeyId, encryptionKey, encryptionKeyPath, teamId)
				.withCert(certificatePath, base64certificate, certificatePassword)
				.withAppleDestination(production)
				.build();
	}

	/**
	 * PushKit uses certificates only and shares certificatePassword with the main certificate.
	 */
	private ApnsService createPushkitService(boolean production) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
		return APNS.newService()
				.withCert(pushkitCertificatePath, base64pushkitCertificate, certificatePassword)
				.withAppleDestination(production)
				.build();
	}

	@Override
	public void everyHour() {
		// Each timer callback is forwarded to both counters.
		notificationsSentCounter.everyHour();
		failedNotificationsCounter.everyHour();
	}

	@Override
	public void everyMinute() {
		notificationsSentCounter.everyMinute();
		failedNotificationsCounter.everyMinute();
	}

	@Override
	public void everySecond() {
		notificationsSentCounter.everySecond();
		failedNotificationsCounter.everySecond();
	}

	@Override
	public void getStatistics(String compName, StatisticsList list) {
		// Both counters report under compName/providerName, e.g. push/apns-binary-api.
		notificationsSentCounter.getStatistics(compName + "/" + getName(), list);
		failedNotificationsCounter.getStatistics(compName + "/" + getName(), list);
	}

	/**
	 * Stores the token credentials and deletes stored certificate data, so the repository keeps
	 * one kind of credential.
	 */
	void saveEncryptionKey(String keyId, String key, String keyTeamId) throws TelnolorDBException {
		setData("encryptionKeyId", keyId);
		setData("encryptionKey", key);
		setData("teamId", keyTeamId);
		removeCertificateData();
	}

	private void removeEncryptionKeyData() throws TelnolorDBException {
		removeData("encryptionKeyId", "encryptionKey", "teamId");
	}

	/**
	 * Inverse of saveEncryptionKey: stores the certificates and password, then deletes stored key
	 * data.
	 */
	void saveCertificate(String base64Cert, String base64PushkitCert, String password) throws TelnolorDBException {
		setData("base64certificate", base64Cert);
		setData("base64pushkitCertificate", base64PushkitCert);
		setData("certificatePassword", password);
		removeEncryptionKeyData();
	}

	private void removeCertificateData() throws TelnolorDBException {
		removeData("base64certificate", "base64pushkitCertificate", "certificatePassword");
	}

	protected ApnsPayload.Builder preparePayload(ApnsPayload.Builder builder, INotification notification) {
		// Plain is checked first; any other notification type throws IllegalArgumentException
		// synchronously out of pushNotification.
		if (notification instanceof IPlainNotification) {
			return preparePlainPayload(builder, (IPlainNotification) notification);
		} else if (notification instanceof IEncryptedNotification) {
			return prepareEncryptedPayload(builder, (IEncryptedNotification) notification);
		} else {
			throw new IllegalArgumentException(
					"Not supported notification class:" + notification.getClass().getCanonicalName());
		}
	}

	protected ApnsPayload.Builder preparePlainPayload(ApnsPayload.Builder builder, IPlainNotification notification) {
		// Anything below high priority is marked for silent delivery.
		if (notification.getPriority() != INotification.Priority.high) {
			builder.instantDeliveryOrSilentNotification();
		}

		builder.customField("account", notification.getAccount().toString());

		// Optional fields are added only when the notification has them; the sender is reduced to
		// its bare JID.
		notification.ifMessageCount((l) -> builder.customField("unread-messages", l));
		notification.ifLastMessageSender((jid) -> builder.customField("sender", jid.getBareJID().toString()));
		notification.ifGroupchatSenderNickname((s) -> builder.customField("nickname", s));
		notification.ifLastMessageBody((s) -> {
			// Bodies longer than 512 chars are cut to 500 plus an ellipsis, e.g. 600 chars become
			// 503; bodies of 501 to 512 chars pass unchanged.
			if (s.length() > 512) {
				s = s.substring(0, 500) + "...";
			}
			builder.customField("body", s);
		});

		return builder;
	}

	protected ApnsPayload.Builder prepareEncryptedPayload(ApnsPayload.Builder builder, IEncryptedNotification notification) {
		if (notification.getPriority() != INotification.Priority.high) {
			builder.instantDeliveryOrSilentNotification();
		}

		// Carries only the account, the ciphertext and the IV; nothing readable from the message
		// is added.
		builder.customField("account", notification.getAccount().toString())
				.customField("encrypted", notification.getEncrypted())
				.customField("iv", notification.getIV());

		return builder;
	}

	/**
	 * Removes the device from every node-settings entry for this provider. Affiliation none is
	 * announced when the settings lose their last device or have a version above zero. An error on
	 * one entry is logged and the rest continue, while a failed lookup stops them all.
	 */
	protected void unregisterDevice(String deviceId) {
		try {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST,
						   "unregistering device " + deviceId + " as it was reported as inactive by APNs");
			}
			repository.getNodeSettings(getName(), deviceId).forEach(settings -> {
				try {
					IPushSettings changedSettings = repository.unregisterDevice(settings.getServiceJid(),
																				settings.getOwnerJid(), getName(),
																				deviceId);
					if (changedSettings != null &&
							(changedSettings.getDevices().isEmpty() || changedSettings.getVersion() > 0)) {
						affiliationChangedModule.notifyAffiliationChanged(changedSettings.getServiceJid(),
																		  changedSettings.getOwnerJid(),
																		  changedSettings.getNode(),
																		  Affiliation.none);
					}
				} catch (ComponentException e) {
					logger.log(Level.FINER, getName() + ", failed to unregister device = " + deviceId, e);
				} catch (RepositoryException e) {
					logger.log(Level.WARNING, getName() + ", failed to unregister device = " + deviceId, e);
				}
			});
		} catch (RepositoryException e) {
			logger.log(Level.WARNING, getName() + ", failed to unregister device = " + deviceId, e);
		}
	}

	private void setApnsService(ApnsService apnsService) {
		// The field is replaced before the old instance is stopped; passing null only stops the
		// current one.
		ApnsService previous = this.apnsService;
		this.apnsService = apnsService;
		if (previous != null) {
			previous.stop();
		}
	}

	private void setApnsFallbackService(ApnsService apnsFallbackService) {
		ApnsService previous = this.apnsFallbackService;
		this.apnsFallbackService = apnsFallbackService;
		if (previous != null) {
			previous.stop();
		}
	}

	private void setPushkitService(ApnsService pushkitService) {
		ApnsService previous = this.pushkitService;
		this.pushkitService = pushkitService;
		if (previous != null) {
			previous.stop();
		}
	}

	@Override
	public void setUserRepository(UserRepository userRepository) {
		// Once the repository is set, stored secrets are reloaded and override configured values;
		// a storage failure is only logged.
		super.setUserRepository(userRepository);
		try {
			reloadAPNSCertificateFromRepository();
		} catch (TelnolorDBException e) {
			logger.log(Level.WARNING, "Reloading APNS certificate failed", e);
		}
	}

	private void setPushkitFallbackService(ApnsService pushkitFallbackService) {
		ApnsService previous = this.pushkitFallbackService;
		this.pushkitFallbackService = pushkitFallbackService;
		if (previous != null) {
			previous.stop();
		}
	}

}
