/*
 * Immutable APNs notification created through its Builder. The private constructor copies the
 * builder fields and rejects a missing device id, push type or payload. It then assigns a random
 * UUID as the id. Priority is not stored but derived from the push type.
 */
package telnolor.push.apns;

import java.util.UUID;

public class ApnsNotification {

	private final String id;
	private final String deviceId;
	private final PushType pushType;
	private final ApnsPayload payload;
	private final String collapseId;
	private final String topic;


	private ApnsNotification(Builder builder) {
		this.payload = builder.payload;
		this.pushType = builder.pushType;
		this.deviceId = builder.deviceId;
		this.collapseId = builder.collapseId;
		this.topic = builder.topic;

		// Checks run after the fields are copied; collapse id and topic may stay null.
		if (this.deviceId == null) {
			throw new IllegalArgumentException("DeviceID is required!");
		}

		if (this.pushType == null) {
			throw new IllegalArgumentException("Push Type can not be null!");
		}

		if (this.payload == null) {
			throw new IllegalArgumentException("Payload is required!");
		}

		// A fresh UUID per construction, so two builds from one builder get different ids.
		this.id = UUID.randomUUID().toString();
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getId() {
		return this.id;
	}

	public PushType getPushType() {
		return pushType;
	}

	public int getPriority() {
		// Background pushes get 5; alert and voip get 10.
		return (this.pushType == PushType.background) ? 5 : 10;
	}

	public ApnsPayload getPayload() {
		return payload;
	}

	public String getCollapseId() {
		return collapseId;
	}

	public String getTopic() {
		return topic;
	}

	public String toString() {
		// Calls getPayload().toPayloadString(); the constructor guarantees the payload and push
		// type are non-null.
		return "[id: " + this.getId() + ", deviceId: " + this.getDeviceId() + ", type: " + this.getPushType().name() + ", collapseId: " + this.getCollapseId() + ", payload: " + this.getPayload().toPayloadString() + " ]";
	}

	public enum PushType {
        alert,
		background,
		voip;
    }

	public static class Builder {

		private ApnsPayload payload;
		private PushType pushType;
		private String deviceId;
		private String collapseId;
		private String topic;

		/**
		 * Private constructor, so a builder is obtained only through newBuilder.
		 */
		private Builder() { }

		public Builder collapseId(String collapseId) {
			this.collapseId = collapseId;
			return this;
		}

		public Builder deviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		public Builder pushType(PushType pushType) {
			this.pushType = pushType;
			return this;
		}

		public Builder payload(ApnsPayload payload) {
			this.payload = payload;
			return this;
		}

		public Builder topic(String topic) {
			this.topic = topic;
			return this;
		}

		public ApnsNotification build() {
			return new ApnsNotification(this);
		}

	}

}
