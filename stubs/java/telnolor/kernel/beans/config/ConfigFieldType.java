/* Stand-in for the Telnolor XMPP server API (the host, not to be had): how a config value is shown; passwords are never logged. */
package telnolor.kernel.beans.config;

public enum ConfigFieldType {
	Plain,
	Password
}
