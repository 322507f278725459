/* Host server stand-in: a part of a component that takes the packets it can handle. */
package telnolor.component.modules;

import telnolor.component.exceptions.ComponentException;
import telnolor.server.Packet;

public interface Module {

	String[] getFeatures();

	boolean canHandle(Packet packet);

	void process(Packet packet) throws ComponentException;
}
