package telnolor.push.api;

import java.util.List;

import telnolor.xmpp.jid.BareJID;

/**
 * What is stored for one node: its service, its owner and the owner's devices.
 */
public interface IPushSettings {

	int getVersion();

	BareJID getServiceJid();

	BareJID getOwnerJid();

	String getNode();

	List<IDevice> getDevices();

	interface IDevice {

		String getDeviceId();

		String getDeviceSecondId();

		String getProviderName();
	}
}
