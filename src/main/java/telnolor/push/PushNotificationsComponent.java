/*
 * Push notification component that registers as a subdomain service with pubsub/push discovery
 * identity and hosts the ad-hoc commands used to manage devices. Timer ticks and statistics
 * requests are forwarded to injected providers that also implement ComponentStatisticsProvider.
 * Statistics from the push repository are added under the component name. SSL certificate validity
 * data is gathered from providers that report it. Packets are spread across processing threads by
 * the sender's bare JID.
 */
package telnolor.push;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Stream;

import telnolor.component.AbstractKernelBasedComponent;
import telnolor.component.ComponenScriptCommandProcessor;
import telnolor.component.adhoc.AdHocCommandManager;
import telnolor.component.exceptions.RepositoryException;
import telnolor.component.modules.impl.AdHocCommandModule;
import telnolor.component.modules.impl.DiscoveryModule;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.selector.ConfigType;
import telnolor.kernel.beans.selector.ConfigTypeEnum;
import telnolor.kernel.core.Kernel;
import telnolor.licence.LicenceChecker;
import telnolor.licence.LicenceCheckerUpdateCallbackImpl;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushRepository;
import telnolor.push.monitor.SSLCertificateExpirationAware;
import telnolor.server.Packet;
import telnolor.stats.ComponentStatisticsProvider;
import telnolor.stats.StatisticsList;

/**
 * Bean is registered under the kernel with active set to false, so it only runs when configuration
 * enables it.
 */
@Bean(name = "push", parent = Kernel.class, active = false, exportable = true)
@ConfigType(ConfigTypeEnum.DefaultMode)
public class PushNotificationsComponent
		extends AbstractKernelBasedComponent
		implements SSLCertificateExpirationAware {

	public static final String COMPONENT_ID = "push";
	/**
	 * Assigned in initialize(); stays null before that.
	 */
	private LicenceChecker licenceChecker;

	@Inject
	private IPushRepository repository;

	@Inject(nullAllowed = true)
	private List<IPushProvider> providers;

	@Override
	public synchronized void everyHour() {
		super.everyHour();

		for (IPushProvider provider : providers) {
			if (provider instanceof ComponentStatisticsProvider) {
				((ComponentStatisticsProvider) provider).everyHour();
			}
		}
	}

	@Override
	public synchronized void everyMinute() {
		super.everyMinute();

		for (IPushProvider provider : providers) {
			if (provider instanceof ComponentStatisticsProvider) {
				((ComponentStatisticsProvider) provider).everyMinute();
			}
		}
	}

	@Override
	public synchronized void everySecond() {
		super.everySecond();

		for (IPushProvider provider : providers) {
			if (provider instanceof ComponentStatisticsProvider) {
				((ComponentStatisticsProvider) provider).everySecond();
			}
		}
	}

	@Override
	public String getComponentVersion() {
		// Read from the package manifest; null when the class is not loaded from a packaged jar,
		// and then "0.0.0" is reported.
		String ver = this.getClass().getPackage().getImplementationVersion();
		if (ver == null) {
			ver = "0.0.0";
		}
		return ver;
	}

	@Override
	public String getDiscoCategory() {
		return "pubsub";
	}

	@Override
	public String getDiscoCategoryType() {
		return "push";
	}

	@Override
	public String getDiscoDescription() {
		return "Push Notifications component";
	}

	@Override
	public int hashCodeForPacket(Packet packet) {
		// All packets from one bare sender JID get the same value, whatever their resource;
		// packets without a sender fall back to the inherited hash.
		if (packet.getStanzaFrom() != null) {
			return packet.getStanzaFrom().getBareJID().hashCode();
		}

		return super.hashCodeForPacket(packet);
	}

	@Override
	public void initialize() {
		super.initialize();

		// Registered under the "push" id with a callback whose only override is the warning text
		// shown when no licence is present.
		this.licenceChecker = LicenceChecker.getLicenceChecker("push", new LicenceCheckerUpdateCallbackImpl("push") {

			@Override
			public String getMissingLicenseWarning() {
				return "\nThis installation contains Telnolor Push Notifications component package, not an open source software.\n" +
					   "The Telnolor Push Notifications component is only available under a commercial license.\n" +
					   "The full text of the commercial license agreement is available upon request.\n" + "\n" +
					   "The Telnolor Push Notifications component is provided free of charge for testing and\n" +
					   "development purposes only. Any use of the component on production systems,\n" +
					   "either commercial or not-for-profit, requires the purchase of a license.\n" + "\n" +
					   "If the Telnolor Push Notifications component is activated without a valid license, it will\n" +
					   "continue to work, including its full set of features, but it will send\n" +
					   "certain statistical information to Telnolor's servers on a regular basis.\n" +
					   "If the Telnolor Push Notifications component cannot access our servers to send information,\n" +
					   "it will stop working. Once a valid license is installed, the Telnolor Push Notifications \n" +
					   "component will stop sending statistical information to Telnolor's servers.\n" + "\n" +
					   "By activating the Telnolor Push Notifications component without a valid license you agree\n" +
					   "and accept that the component will send certain statistical information\n" +
					   "(such as DNS domain names, vhost names, number of online users, number of\n" +
					   "cluster nodes, etc.) which may be considered confidential and proprietary\n" +
					   "by the user. You accept and confirm that such information, which may be\n" +
					   "considered confidential or proprietary, will be transferred to Telnolor's\n" +
					   "servers and that you will not pursue any remedy at law as a result of the\n" +
					   "information transfer.\n" +
					   "If the Telnolor Push Notifications component is installed but not activated, no statistical\n" +
					   "information will be sent to Telnolor's servers.";
			}

		});
	}

	@Override
	public boolean isDiscoNonAdmin() {
		return true;
	}

	@Override
	public boolean isSubdomain() {
		return true;
	}

	@Override
	public int processingInThreads() {
		// Four threads per available processor, e.g. 8 processors give 32.
		return Runtime.getRuntime().availableProcessors() * 4;
	}

	/**
	 * Each bean is registered and executed in turn: service discovery, script commands, the ad-hoc
	 * command manager and its module.
	 */
	@Override
	protected void registerModules(Kernel kernel) {
		kernel.registerBean(DiscoveryModule.class).exec();
		kernel.registerBean(ComponenScriptCommandProcessor.class).exec();
		kernel.registerBean(AdHocCommandManager.class).exec();
		kernel.registerBean(AdHocCommandModule.class).exec();
	}

	@Override
	public void getStatistics(StatisticsList list) {
		super.getStatistics(list);

		try {
			// Each repository section becomes a list entry named like "push/repository/<section>"
			// with one counter per name, logged at FINEST level.
			Map<String, IPushRepository.Statistics> stats = repository.getStatistics();
			for (Map.Entry<String, IPushRepository.Statistics> entry : stats.entrySet()) {
				for (String counterName : entry.getValue().getCounterNames()) {
					list.add(getName() + "/repository/" + entry.getKey(), counterName,
							 entry.getValue().getCounterValue(counterName), Level.FINEST);
				}

			}

		} catch (RepositoryException ex) {
			// A repository failure only skips the repository counters; provider statistics below
			// are still collected.
			if (log.isLoggable(Level.FINER)) {
				log.log(Level.FINER, "Could not retrieve statistics", ex);
			}
		}

		for (IPushProvider provider : providers) {
			if (provider instanceof ComponentStatisticsProvider) {
				((ComponentStatisticsProvider) provider).getStatistics(getName() + "/provider", list);
			}
		}
	}

	public void setProviders(List<IPushProvider> providers) {
		this.providers = Optional.ofNullable(providers).orElseGet(Collections::emptyList);
	}

	@Override
	public Stream<Result> getSSLCertificatesValidPeriod() {
		// Providers that do not report certificate validity are skipped; the rest have their
		// results concatenated into one stream.
		return providers.stream().filter(SSLCertificateExpirationAware.class::isInstance).flatMap(
				provider -> ((SSLCertificateExpirationAware) provider).getSSLCertificatesValidPeriod());
	}
}
