/*
 * Immutable record of one registered device: the provider name plus a primary and a secondary
 * device identifier. Equality and hashing use only the primary id and provider name, so two
 * devices that differ only in second id are equal.
 */
package telnolor.push;

import telnolor.push.api.IPushSettings;

public class Device
		implements IPushSettings.IDevice {

	private final String deviceId;
	private final String deviceSecondId;
	private final String provider;

	public Device(String provider, String deviceId, String deviceSecondId) {
		this.provider = provider;
		this.deviceId = deviceId;
		this.deviceSecondId = deviceSecondId;
	}

	@Override
	public String getDeviceId() {
		return this.deviceId;
	}

	@Override
	public String getDeviceSecondId() {
		return this.deviceSecondId;
	}

	@Override
	public String getProviderName() {
		return provider;
	}

	public int hashCode() {
		// Throws NullPointerException if deviceId or provider is null.
		return deviceId.hashCode() * 31 + provider.hashCode();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof IPushSettings.IDevice)) {
			return false;
		}

		IPushSettings.IDevice device = (IPushSettings.IDevice) obj;
		// The hash check runs first against any IDevice, so an implementation with another hash
		// formula never equals this one, even with matching ids.
		return hashCode() == device.hashCode() && getDeviceId().equals(device.getDeviceId()) &&
			   getProviderName().equals(device.getProviderName());
	}
}
