/* Stand-in for the Telnolor XMPP server API (the host, not to be had): the base of bundle activators; the host's OSGi loading is not rebuilt, so it is empty. */
package telnolor.osgi;

public abstract class AbstractActivator {

}
