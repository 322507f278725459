/* Host server stand-in: XEP-0030: the component's identity and features, and its commands. */
package telnolor.component.modules.impl;

import telnolor.component.adhoc.AdHocCommand;
import telnolor.component.adhoc.AdHocCommandManager;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.AbstractModule;
import telnolor.component.modules.Module;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Packet;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.Element;

@Bean(name = "discoveryModule", active = true)
public class DiscoveryModule
		extends AbstractModule {

	private static final String INFO = "http://jabber.org/protocol/disco#info";
	private static final String ITEMS = "http://jabber.org/protocol/disco#items";

	@Inject
	private AdHocCommandManager commandManager;

	@Override
	public String[] getFeatures() {
		return new String[]{INFO, ITEMS};
	}

	@Override
	public boolean canHandle(Packet packet) {
		return "iq".equals(packet.getElemName()) && "get".equals(packet.getType()) &&
				(packet.getElement().getChild("query", INFO) != null || packet.getElement().getChild("query", ITEMS) != null);
	}

	@Override
	public void process(Packet packet) throws ComponentException {
		if (!getComponent().isDiscoNonAdmin() && !getComponent().isAdmin(packet.getStanzaFrom())) {
			throw new ComponentException(Authorization.FORBIDDEN, "Only administrators may query this service");
		}
		Element request = packet.getElement().getChild("query");
		String node = request.getAttribute("node");
		Element query = new Element("query", null, request.getXMLNS()).setAttribute("node", node);
		if (INFO.equals(request.getXMLNS())) {
			query.addChild(new Element("identity").setAttribute("category", getComponent().getDiscoCategory())
								   .setAttribute("type", getComponent().getDiscoCategoryType())
								   .setAttribute("name", getComponent().getDiscoDescription()));
			for (Module module : getComponent().getModules()) {
				for (String feature : module.getFeatures()) {
					query.addChild(new Element("feature").setAttribute("var", feature));
				}
			}
		} else if (AdHocCommandManager.XMLNS.equals(node)) {
			for (AdHocCommand command : commandManager.getCommands()) {
				if (command.isAllowedFor(packet.getStanzaFrom())) {
					query.addChild(new Element("item").setAttribute("jid", packet.getStanzaTo().toString())
										   .setAttribute("node", command.getNode())
										   .setAttribute("name", command.getName()));
				}
			}
		}
		write(packet.okResult(query));
	}
}
