package telnolor.push.api;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

import telnolor.component.exceptions.RepositoryException;
import telnolor.xmpp.jid.BareJID;

/**
 * Keeps the push settings of every node.
 */
public interface IPushRepository {

	IPushSettings getNodeSettings(BareJID serviceJid, String node) throws RepositoryException;

	Stream<IPushSettings> getNodeSettings(BareJID ownerJid, String provider, String deviceId) throws RepositoryException;

	Stream<IPushSettings> getNodeSettings(String provider, String deviceId) throws RepositoryException;

	IPushSettings registerDevice(BareJID serviceJid, BareJID ownerJid, String provider, String deviceId,
								 String deviceSecondId) throws RepositoryException;

	/**
	 * Returns the changed settings, or null when the owner had no settings for the device there.
	 */
	IPushSettings unregisterDevice(BareJID serviceJid, BareJID ownerJid, String provider, String deviceId)
			throws RepositoryException;

	Map<String, Statistics> getStatistics() throws RepositoryException;

	interface Statistics {

		Collection<String> getCounterNames();

		long getCounterValue(String counterName);
	}
}
