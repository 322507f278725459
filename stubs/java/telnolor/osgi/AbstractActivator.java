/* Host server stand-in: the base of bundle activators; the host's OSGi loading is not rebuilt, so it is empty. */
package telnolor.osgi;

public abstract class AbstractActivator {

}
