/* Host server stand-in: takes XEP-0050 command IQs and answers them through the manager. */
package telnolor.component.modules.impl;

import telnolor.component.adhoc.AdHocCommandManager;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.AbstractModule;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Packet;

@Bean(name = "adHocCommandModule", active = true)
public class AdHocCommandModule
		extends AbstractModule {

	@Inject
	private AdHocCommandManager manager;

	@Override
	public String[] getFeatures() {
		return new String[]{AdHocCommandManager.XMLNS};
	}

	@Override
	public boolean canHandle(Packet packet) {
		return "iq".equals(packet.getElemName()) && "set".equals(packet.getType()) &&
				packet.getElement().getChild("command", AdHocCommandManager.XMLNS) != null;
	}

	@Override
	public void process(Packet packet) throws ComponentException {
		write(manager.process(packet));
	}
}
