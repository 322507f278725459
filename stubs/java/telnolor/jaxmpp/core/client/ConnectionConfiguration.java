// jaxmpp client library stand-in: where and as whom the client connects.
package telnolor.jaxmpp.core.client;

public class ConnectionConfiguration {

	private BareJID userJID;
	private String userPassword;
	private String server;
	private int port;

	public void setUserJID(BareJID userJID) {
		this.userJID = userJID;
	}

	public BareJID getUserJID() {
		return this.userJID;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserPassword() {
		return this.userPassword;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return this.server;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return this.port;
	}
}
