/* Stand-in for the Telnolor XMPP server API (the host, not to be had): called before a bean is removed, at the server's stop. */
package telnolor.kernel.beans;

public interface UnregisterAware {

	void beforeUnregister();
}
