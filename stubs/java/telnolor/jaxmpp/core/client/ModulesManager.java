// jaxmpp client library stand-in: the modules registered with a client.
package telnolor.jaxmpp.core.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModulesManager {

	private final List<XmppModule> modules = new CopyOnWriteArrayList<>();

	public <T extends XmppModule> T register(T module) {
		this.modules.add(module);
		return module;
	}

	public List<XmppModule> getModules() {
		return this.modules;
	}
}
