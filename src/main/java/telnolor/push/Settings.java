/*
 * Immutable settings of one push node together with their JSON form. fromJSON and toJSON translate
 * between the stored repository value and this object. withoutDevice derives a changed copy
 * instead of modifying this one.
 */
package telnolor.push;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;
import telnolor.push.api.IPushSettings;
import telnolor.xmpp.jid.BareJID;

/**
 * The settings of one node, stored as one JSON value. Settings stored without a version are
 * legacy ones, version 0.
 */
public class Settings
		implements IPushSettings {

	private final int version;
	private final BareJID serviceJid;
	private final BareJID ownerJid;
	private final String node;
	private final List<IDevice> devices;

	public Settings(int version, BareJID serviceJid, BareJID ownerJid, String node, List<IDevice> devices) {
		this.version = version;
		this.serviceJid = serviceJid;
		this.ownerJid = ownerJid;
		this.node = node;
		// List.copyOf makes an unmodifiable copy, so getDevices can hand it out directly. It
		// rejects null elements with a NullPointerException.
		this.devices = List.copyOf(devices);
	}

	@SuppressWarnings("unchecked")
	public static Settings fromJSON(String json) {
		// JsonSlurper yields maps, lists and numbers, which is why the unchecked casts are needed.
		Map<String, Object> map = (Map<String, Object>) new JsonSlurper().parseText(json);
		List<IDevice> devices = new ArrayList<>();
		for (Map<String, String> device : (List<Map<String, String>>) map.get("devices")) {
			devices.add(new Device(device.get("provider"), device.get("id"), device.get("secondId")));
		}
		// A JSON number can come back as any Number subtype, so intValue is used. An absent
		// version becomes 0.
		Number version = (Number) map.get("version");
		return new Settings(version == null ? 0 : version.intValue(), BareJID.bareJIDInstanceNS((String) map.get("service")),
							BareJID.bareJIDInstanceNS((String) map.get("owner")), (String) map.get("node"), devices);
	}

	public String toJSON() {
		Map<String, Object> map = new LinkedHashMap<>();
		// The version is always written, even 0, so fromJSON reads back the same version.
		map.put("version", version);
		map.put("service", serviceJid.toString());
		map.put("owner", ownerJid.toString());
		map.put("node", node);
		map.put("devices", devices.stream().map(device -> {
			Map<String, String> item = new LinkedHashMap<>();
			item.put("provider", device.getProviderName());
			item.put("id", device.getDeviceId());
			// A null second id is written as JSON null and read back as null.
			item.put("secondId", device.getDeviceSecondId());
			return item;
		}).collect(Collectors.toList()));
		return JsonOutput.toJson(map);
	}

	/**
	 * The same settings without the device; devices are equal by provider and id.
	 */
	public Settings withoutDevice(IDevice device) {
		List<IDevice> left = new ArrayList<>(devices);
		// Removes only the first equal device. Node, version, service and owner are kept, so the
		// copy can replace the old entry under the same key.
		left.remove(device);
		return new Settings(version, serviceJid, ownerJid, node, left);
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public BareJID getServiceJid() {
		return serviceJid;
	}

	@Override
	public BareJID getOwnerJid() {
		return ownerJid;
	}

	@Override
	public String getNode() {
		return node;
	}

	@Override
	public List<IDevice> getDevices() {
		return devices;
	}
}
