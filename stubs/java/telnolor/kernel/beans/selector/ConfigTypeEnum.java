/* Stand-in for the Telnolor XMPP server API (the host, not to be had): server modes. */
package telnolor.kernel.beans.selector;

public enum ConfigTypeEnum {
	DefaultMode
}
