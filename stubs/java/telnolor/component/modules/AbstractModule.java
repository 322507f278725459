/* Host server stand-in: the base of modules: the component they belong to and its output. */
package telnolor.component.modules;

import telnolor.component.AbstractKernelBasedComponent;
import telnolor.kernel.beans.Inject;
import telnolor.server.Packet;

public abstract class AbstractModule
		implements Module {

	@Inject
	private AbstractKernelBasedComponent component;

	protected AbstractKernelBasedComponent getComponent() {
		return component;
	}

	@Override
	public String[] getFeatures() {
		return new String[0];
	}

	protected void write(Packet packet) {
		component.addOutPacket(packet);
	}
}
