/*
 * Keeps push node settings in the user repository and serves them from an in-memory map. Every
 * public method goes through nodes(), which on first use creates the push account if it is missing
 * and parses each key of its nodes subnode with Settings.fromJSON; later calls reuse that map.
 * store() writes the repository before the map. Registration and unregistration are synchronized
 * so they do not interleave, and lookups filter a snapshot of the map's values.
 */
package telnolor.push;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.TelnolorDBException;
import telnolor.db.UserRepository;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.xmpp.jid.BareJID;

/**
 * Keeps the settings of every node in the user repository, under the shared "push" account as
 * AbstractProvider does, one JSON value per node. They are loaded once and then kept in memory.
 */
@Bean(name = "repository", parent = PushNotificationsComponent.class, active = true)
public class PushRepository
		implements IPushRepository {

	private static final String SUBNODE = "nodes";

	private final BareJID jid = BareJID.bareJIDInstanceNS("push");
	@Inject
	private UserRepository userRepository;
	/**
	 * Null until nodes() first loads it. After that it is a ConcurrentHashMap from node name to
	 * settings, so the unsynchronized lookups and getStatistics can iterate it while writers
	 * change it.
	 */
	private Map<String, Settings> nodes;

	@Override
	public IPushSettings getNodeSettings(BareJID serviceJid, String node) throws RepositoryException {
		Settings settings = nodes().get(node);
		// Returns null both for an unknown node and for a node registered under another service
		// JID.
		return settings != null && settings.getServiceJid().equals(serviceJid) ? settings : null;
	}

	@Override
	public Stream<IPushSettings> getNodeSettings(BareJID ownerJid, String provider, String deviceId)
			throws RepositoryException {
		return getNodeSettings(provider, deviceId).filter(settings -> settings.getOwnerJid().equals(ownerJid));
	}

	@Override
	public Stream<IPushSettings> getNodeSettings(String provider, String deviceId) throws RepositoryException {
		Device device = new Device(provider, deviceId, null);
		// The probe Device has a null second id, so matching depends on Device equality ignoring
		// that field. The values are copied first, so later changes to the map do not reach the
		// returned stream.
		return List.<IPushSettings>copyOf(nodes().values()).stream().filter(settings -> settings.getDevices().contains(device));
	}

	@Override
	public synchronized IPushSettings registerDevice(BareJID serviceJid, BareJID ownerJid, String provider,
													 String deviceId, String deviceSecondId) throws RepositoryException {
		// Each call creates a new node with a random UUID name and version 1, even for a device
		// that is already registered, so two identical calls leave two nodes.
		Settings settings = new Settings(1, serviceJid, ownerJid, UUID.randomUUID().toString(),
										 List.of(new Device(provider, deviceId, deviceSecondId)));
		store(settings);
		return settings;
	}

	@Override
	public synchronized IPushSettings unregisterDevice(BareJID serviceJid, BareJID ownerJid, String provider,
													   String deviceId) throws RepositoryException {
		Device device = new Device(provider, deviceId, null);
		Settings changed = null;
		// Iterates a copy because matching entries are removed from or replaced in the live map
		// inside the loop.
		for (Settings settings : List.copyOf(nodes().values())) {
			if (settings.getServiceJid().equals(serviceJid) && settings.getOwnerJid().equals(ownerJid) &&
					settings.getDevices().contains(device)) {
				changed = settings.withoutDevice(device);
				// A node left without devices is deleted from memory and storage. Otherwise the
				// shrunken settings overwrite the old entry under the same node name.
				if (changed.getDevices().isEmpty()) {
					nodes.remove(changed.getNode());
					userRepository.removeData(jid, SUBNODE, changed.getNode());
				} else {
					store(changed);
				}
			}
		}
		// When several nodes match, only the last one changed is returned.
		return changed;
	}

	@Override
	public Map<String, Statistics> getStatistics() throws RepositoryException {
		Map<String, Long> devices = new HashMap<>();
		for (Settings settings : nodes().values()) {
			// Counts devices per provider name across all nodes. For example, nodes holding apns
			// and fcm, and apns alone, give apns 2 and fcm 1.
			settings.getDevices().forEach(device -> devices.merge(device.getProviderName(), 1L, Long::sum));
		}
		Map<String, Statistics> result = new HashMap<>();
		devices.forEach((provider, count) -> result.put(provider, new Statistics() {
			@Override
			public Collection<String> getCounterNames() {
				return Set.of("devices");
			}

			@Override
			public long getCounterValue(String counterName) {
				// Any counter name other than devices reads as 0.
				return "devices".equals(counterName) ? count : 0;
			}
		}));
		return result;
	}

	private void store(Settings settings) throws TelnolorDBException {
		// Storage is written first, so a failing setData leaves the cached map unchanged.
		userRepository.setData(jid, SUBNODE, settings.getNode(), settings.toJSON());
		nodes().put(settings.getNode(), settings);
	}

	/**
	 * Synchronized, so concurrent first calls load the map only once.
	 */
	private synchronized Map<String, Settings> nodes() throws TelnolorDBException {
		if (nodes == null) {
			if (!userRepository.userExists(jid)) {
				userRepository.addUser(jid);
			}
			Map<String, Settings> loaded = new ConcurrentHashMap<>();
			for (String node : userRepository.getKeys(jid, SUBNODE)) {
				loaded.put(node, Settings.fromJSON(userRepository.getData(jid, SUBNODE, node)));
			}
			// Assigned only after every node has been parsed. If a read or parse fails, nodes
			// stays null and the next call retries the whole load.
			nodes = loaded;
		}
		return nodes;
	}
}
