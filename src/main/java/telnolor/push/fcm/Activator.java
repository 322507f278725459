/*
 * Bundle activator that adds nothing to the behavior it inherits from AbstractActivator.
 */
package telnolor.push.fcm;

import telnolor.osgi.AbstractActivator;

public class Activator
		extends AbstractActivator {

}
