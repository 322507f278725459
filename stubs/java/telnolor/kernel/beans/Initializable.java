/* Stand-in for the Telnolor XMPP server API (the host, not to be had): called once a bean is injected and configured. */
package telnolor.kernel.beans;

public interface Initializable {

	void initialize();
}
