/*
 * Ad-hoc command through which any JID registers a device token with a named push provider and
 * receives the pubsub node to publish to. The first step lists the providers by name and
 * description; the submit step validates the input, looks up the sender's existing settings for
 * that provider and token, drops legacy version 0 entries, and reuses a matching entry or
 * registers a new one. The result carries the node, the provider's optional maximum payload size
 * and its supported feature namespaces.
 */
package telnolor.push.adhoc;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.component.exceptions.RepositoryException;
import telnolor.form.Field;
import telnolor.form.Form;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.Affiliation;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.push.modules.AffiliationChangedModule;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

@Bean(name = "register-device", parent = PushNotificationsComponent.class, active = true)
public class RegisterDevice
		extends AbstractAdHocCommand {

	private static final Logger logger = Logger.getLogger(RegisterDevice.class.getCanonicalName());
	@Inject
	private AffiliationChangedModule affiliationChangedModule;
	@Inject(nullAllowed = true)
	private List<IPushProvider> pushProviders;
	@Inject
	private IPushRepository repository;

	@Override
	public String getName() {
		return "Register device";
	}

	@Override
	public String getNode() {
		return "register-device";
	}

	@Override
	public boolean isAllowedFor(JID jid) {
		// No access restriction: every JID may register devices.
		return true;
	}

	public void setPushProviders(List<IPushProvider> pushProviders) {
		if (pushProviders == null) {
			pushProviders = Collections.emptyList();
		}
		this.pushProviders = pushProviders;
	}

	@Override
	protected Form prepareForm(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException {
		final Form form = new Form("form", "Register device", "Use this form to register device for push notifications");
		// Parallel arrays: index i holds the same provider's description as label and name as
		// value.
		String[] labels = new String[pushProviders.size()];
		String[] values = new String[pushProviders.size()];
		for (int i = 0; i < pushProviders.size(); i++) {
			IPushProvider provider = pushProviders.get(i);
			values[i] = provider.getName();
			labels[i] = provider.getDescription();
		}
		form.addField(Field.fieldListSingle("provider", "", "Provider", labels, values));
		form.addField(Field.fieldTextSingle("device-token", "", "Device token"));
		return form;
	}

	@Override
	protected Form submitForm(AdhHocRequest request, AdHocResponse response, Form form) throws AdHocCommandException {
		String providerName = form.getAsString("provider");
		String deviceToken = form.getAsString("device-token");
		// Only provider and token are required; the second token is optional and may stay null.
		if (providerName == null || deviceToken == null) {
			throw new AdHocCommandException(Authorization.BAD_REQUEST, "Provider and device token must not be empty");
		}
		// Exact, case-sensitive name match against the injected providers.
		Optional<IPushProvider> provider = pushProviders.stream().filter(p -> p.getName().equals(providerName)).findAny();
		if (!provider.isPresent()) {
			throw new AdHocCommandException(Authorization.BAD_REQUEST, "Unsupported push provider");
		}

		String deviceSecondToken = form.getAsString("device-second-token");
		try {
			// reuse existing settings holding this exact device, drop legacy (version 0) ones
			IPushSettings settings = repository.getNodeSettings(request.getSender().getBareJID(), providerName, deviceToken)
					.filter(s -> {
						// Legacy entries have the device removed and, if none remain, an
						// affiliation of none is announced; errors are logged at FINE only, and
						// the entry is never reused. Since findFirst stops at the first match,
						// legacy entries after it are left untouched.
						if (s.getVersion() == 0) {
							try {
								IPushSettings changedSettings = repository.unregisterDevice(s.getServiceJid(),
																							s.getOwnerJid(), providerName,
																							deviceToken);
								if (changedSettings != null && changedSettings.getDevices().isEmpty()) {
									this.affiliationChangedModule.notifyAffiliationChanged(s.getServiceJid(),
																						   s.getOwnerJid(), s.getNode(),
																						   Affiliation.none);
								}
							} catch (Throwable ex) {
								logger.log(Level.FINE, "Could not unregister device");
							}
							return false;
						} else {
							// Reuse needs both ids to match; Objects.equals lets a null second
							// token match a stored null.
							return s.getDevices()
									.stream()
									.anyMatch(d -> Objects.equals(d.getDeviceId(), deviceToken) &&
											Objects.equals(d.getDeviceSecondId(), deviceSecondToken));
						}
					})
					.findFirst()
					.orElseGet(() -> {
						try {
							// The recipient's bare JID is the service and the sender's is the
							// owner; a repository failure escapes wrapped in RuntimeException.
							return this.repository.registerDevice(request.getRecipient().getBareJID(),
																  request.getSender().getBareJID(), providerName,
																  deviceToken, deviceSecondToken);
						} catch (RepositoryException ex) {
							throw new RuntimeException(ex);
						}
					});
			Form resultForm = new Form("result", "Device registered", "Use data from form to set notifications to push service");
			resultForm.addField(Field.fieldTextSingle("node", settings.getNode(), "Node to publish notifications to"));
			// Omitted entirely when the provider declares no limit.
			provider.get().maxPayloadSize().ifPresent(value -> {
				resultForm.addField(Field.fieldTextSingle("max-payload-size", String.valueOf(value), "Maximal payload size"));
			});
			// The provider is known to be present here, so an empty array results only when
			// supportedFeatures returns null.
			resultForm.addField(Field.fieldTextMulti("features", provider.map(IPushProvider::supportedFeatures).map(features -> {
				return features.stream().map(IPushProvider.Feature::getXMLNS).toArray(String[]::new);
			}).orElse(new String[0]), "Supported features"));
			response.completeSession();
			return resultForm;
		} catch (RepositoryException ex) {
			throw new RuntimeException(ex);
		}
	}

}
