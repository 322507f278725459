/*
 * Bundle activator that adds nothing to the inherited AbstractActivator behaviour.
 */
package telnolor.push;

import telnolor.osgi.AbstractActivator;

public class Activator extends AbstractActivator {

}
