/*
 * Keeps one XMPP client session open to the FCM connection server and sends push payloads over it.
 * The constructor registers FcmModule to read incoming messages, registers this object for login
 * and logout events, and sets the credentials from the sender ID and server key. start logs in
 * only when the client is disconnected. Login and logout events are passed on to the FcmProvider,
 * and a logout while a provider is set calls start again, so the session reconnects until the
 * provider is cleared. FCM replies go through FcmModule, which reports NACK errors and devices to
 * unregister back through the provider.
 */
package telnolor.push.fcm;

import groovy.json.JsonSlurper;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.jaxmpp.core.client.BareJID;
import telnolor.jaxmpp.core.client.Connector;
import telnolor.jaxmpp.core.client.JaxmppCore;
import telnolor.jaxmpp.core.client.SessionObject;
import telnolor.jaxmpp.core.client.XMPPException;
import telnolor.jaxmpp.core.client.XmppModule;
import telnolor.jaxmpp.core.client.criteria.Criteria;
import telnolor.jaxmpp.core.client.criteria.ElementCriteria;
import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.jaxmpp.core.client.xml.Element;
import telnolor.jaxmpp.core.client.xml.ElementFactory;
import telnolor.jaxmpp.core.client.xml.XMLException;
import telnolor.jaxmpp.core.client.xmpp.stanzas.Message;
import telnolor.jaxmpp.j2se.Jaxmpp;

public class FcmConnection
		implements JaxmppCore.LoggedInHandler, JaxmppCore.LoggedOutHandler {

	private static final Logger LOGGER = Logger.getLogger(FcmConnection.class.getCanonicalName());

	private static final String FCM_HOST = "fcm-xmpp.googleapis.com";

	/**
	 * The client session used by every method; start locks on it so two concurrent calls cannot
	 * both begin a login.
	 */
	private Jaxmpp jaxmpp;

	/**
	 * Receives connection and failure callbacks; while it is null, events are dropped and a logout
	 * does not reconnect.
	 */
	private FcmProvider provider = null;

	public FcmConnection(String serverKey, String senderId, boolean testing) {
		jaxmpp = new Jaxmpp();
		jaxmpp.getModulesManager().register(new FcmModule(this));
		jaxmpp.getEventBus().addHandler(JaxmppCore.LoggedInHandler.LoggedInEvent.class, this);
		jaxmpp.getEventBus().addHandler(JaxmppCore.LoggedOutHandler.LoggedOutEvent.class, this);
		// The sender ID becomes the local part of the login JID on FCM_HOST, and the server key
		// serves as the password.
		jaxmpp.getConnectionConfiguration().setUserJID(BareJID.bareJIDInstance(senderId, FCM_HOST));
		jaxmpp.getConnectionConfiguration().setUserPassword(serverKey);
		jaxmpp.getConnectionConfiguration().setServer(FCM_HOST);
		// Port 5236 is FCM's pre-production endpoint and 5235 its production one.
		jaxmpp.getConnectionConfiguration().setPort(testing ? 5236 : 5235);
		jaxmpp.getSessionObject().setUserProperty("USE_PLAIN_SSL_KEY", true);
		// The SASL login name uses the gcm.googleapis.com domain, unlike the JID above, which uses
		// FCM_HOST.
		jaxmpp.getSessionObject().setUserProperty("LOGIN_USER_NAME", senderId + "@gcm.googleapis.com");
		jaxmpp.getSessionObject().setUserProperty("SASL#FORCE_AUTHZID", false);
	}

	public void setProvider(FcmProvider handler) {
		this.provider = handler;
	}

	public void start() {
		try {
			synchronized (jaxmpp) {
				// Only a disconnected client begins a login, so calls made while connecting or
				// connected do nothing.
				if (jaxmpp.getConnector().getState() == Connector.State.disconnected) {
					jaxmpp.login();
				}
			}
		} catch (JaxmppException ex) {
			// A failed login is reported as a logout; that reaches onLoggedOut, which calls start
			// again if a provider is set.
			jaxmpp.getEventBus()
					.fire(new JaxmppCore.LoggedOutHandler.LoggedOutEvent(jaxmpp.getSessionObject()));
		}
	}

	public void stop() {
		try {
			jaxmpp.disconnect();
		} catch (JaxmppException ex) {
			LOGGER.log(Level.FINEST, "Could not stop connection to FCM", ex);
		}
	}

	@Override
	public void onLoggedIn(SessionObject sessionObject) {
		if (provider != null) {
			provider.connected(this);
		}
	}

	@Override
	public void onLoggedOut(SessionObject sessionObject) {
		// Reconnecting depends on having a provider, so clearing the provider before stop lets the
		// connection stay down.
		if (provider != null) {
			provider.disconnected(this);
			start();
		}
	}
	
	/**
	 * When offline it starts a login and throws instead of queueing the payload, leaving any retry
	 * to the caller.
	 */
	public void sendNotification(String data) throws JaxmppException {
		if (!jaxmpp.isConnected()) {
			start();
			throw new JaxmppException("Connection to FCM server not ready");
		}
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST, "sending notification, data = " + data);
		}
		// The JSON string becomes the text of a gcm element in the google:mobile:data namespace,
		// the same wrapper that FcmModule looks for in replies.
		Element gcm = ElementFactory.create("gcm", data, "google:mobile:data");
		Message msg = Message.createMessage();
		msg.addChild(gcm);
		jaxmpp.send(msg);
	}

	protected void pushNotificationFailed(String error) {
		if (provider != null) {
			provider.pushNotificationFailed(error);
		}
	}

	private void unregisterDevice(String deviceId) {
		if (provider != null) {
			provider.unregisterDevice(deviceId);
		}
	}

	/**
	 * Sees every incoming message stanza, parses only those that carry the FCM gcm wrapper, and
	 * lets the JSON message_type choose the handler.
	 */
	public static class FcmModule implements XmppModule {
		
		private static final Criteria CRITERIA = ElementCriteria.name("message");

		private FcmConnection connection;

		public FcmModule(FcmConnection conn) {
			this.connection = conn;
		}

		@Override
		public Criteria getCriteria() {
			return CRITERIA;
		}

		@Override
		public String[] getFeatures() {
			return new String[0];
		}

		@Override
		public void process(Element element) throws XMPPException, XMLException, JaxmppException {
			Element gcm = element.getFirstChild("gcm");
			if (gcm == null || !"google:mobile:data".equals(gcm.getXMLNS())) {
				return;
			}
			
			String dataStr = gcm.getValue();
			// Any parse or handling error is caught and logged below, so a malformed payload never
			// propagates out of process.
			try {
				Map<String, Object> m = (Map<String, Object>) new JsonSlurper().parse(dataStr.getBytes("UTF-8"));
				Object messageType = m.get("message_type");
				if (messageType == null) {
					// UPSTREAM MESSAGE
					LOGGER.log(Level.FINEST, "Received upstream message, ignoring...");
					return;
				}
				switch (messageType.toString()) {
				case "ack":
					handleAck(m);
					break;
				case "nack":
					handleNack(m);
					break;
				case "receipt":
					LOGGER.log(Level.FINEST, "Received upstream message of type receipt, data = " + dataStr);
					break;
				case "control":
					handleControl(m);
					break;
				default:
					LOGGER.log(Level.FINER, "Received upstream message of unknown type, type " + messageType 
							+ ", data = " + dataStr);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Exception processing message received from FCM, data = " + dataStr, ex);
			}
		}
		
		private void handleAck(Map<String, Object> msg) {
			// ACKs require no action
		}

		/**
		 * Each NACK with an error code is counted as a failed push through the provider;
		 * BAD_REGISTRATION and DEVICE_UNREGISTERED also unregister the device named in the from
		 * field.
		 */
		private void handleNack(Map<String, Object> msg) {
			String err = (String) msg.get("error");
			if (err == null) {
				LOGGER.log(Level.FINEST, "Received NACK without an error code!");
				return;
			}
			this.connection.pushNotificationFailed(err);
			
			switch (err) {
				case "BAD_REGISTRATION":
				case "DEVICE_UNREGISTERED":
					String fromDeviceId = (String) msg.get("from");
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(Level.FINEST, "Received NACK with type " + err + ", " +
							"unregistering device id " + fromDeviceId);
					}
					this.connection.unregisterDevice(fromDeviceId);
				break;
				default:
					LOGGER.log(Level.FINER, "Received NACK with error = " + err
					+ ", message = " + msg.get("error_description"));
			}
		}

		private void handleControl(Map<String, Object> ctrl) {
			String ctrlType = (String) ctrl.get("control_type");
			// Stopping disconnects this session; any later reconnect goes through start, which
			// onLoggedOut and sendNotification call.
			if ("CONNECTION_DRAINING".equals(ctrlType)) {
				this.connection.stop();
			} else {
				LOGGER.log(Level.FINEST, "Received control packet with unknown type = " + ctrlType
						+ ", data = " + ctrl);
			}
		}
	}
}
