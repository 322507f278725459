/*
 * Builds the APNs JSON body. Builder calls collect aps keys and custom fields, and build
 * serializes them once into a fixed string.
 */
package telnolor.push.apns;

import java.util.LinkedHashMap;
import java.util.Map;

import groovy.json.JsonOutput;

/**
 * The JSON body of a notification: the "aps" dictionary followed by the custom fields.
 */
public class ApnsPayload {

	private final String payload;

	private ApnsPayload(Builder builder) {
		Map<String, Object> root = new LinkedHashMap<>();
		root.put("aps", builder.aps);
		// Custom fields are added after aps, so a custom field named aps would replace the
		// dictionary.
		root.putAll(builder.custom);
		this.payload = JsonOutput.toJson(root);
	}

	public String toPayloadString() {
		return this.payload;
	}

	public static class Builder {

		private final Map<String, Object> aps = new LinkedHashMap<>();
		private final Map<String, Object> custom = new LinkedHashMap<>();

		Builder() {
		}

		public Builder body(String body) {
			// Sets alert to a dictionary holding only the body. Each aps setter overwrites its
			// key, so a repeated call replaces the earlier value.
			this.aps.put("alert", Map.of("body", body));
			return this;
		}

		public Builder sound(String sound) {
			this.aps.put("sound", sound);
			return this;
		}

		public Builder mutableContent(int mutableContent) {
			this.aps.put("mutable-content", mutableContent);
			return this;
		}

		public Builder category(String category) {
			this.aps.put("category", category);
			return this;
		}

		public Builder threadId(String threadId) {
			this.aps.put("thread-id", threadId);
			return this;
		}

		public Builder instantDeliveryOrSilentNotification() {
			this.aps.put("content-available", 1);
			return this;
		}

		public Builder customField(String name, Object value) {
			this.custom.put(name, value);
			return this;
		}

		public ApnsPayload build() {
			return new ApnsPayload(this);
		}
	}
}
