/*
 * Sends a node owner a pubsub message stating their affiliation with one node. The module only
 * writes; because canHandle returns false, no incoming packet ever reaches process.
 */
package telnolor.push.modules;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.AbstractModule;
import telnolor.kernel.beans.Bean;
import telnolor.pubsub.Affiliation;
import telnolor.push.PushNotificationsComponent;
import telnolor.server.Packet;
import telnolor.xmpp.Element;
import telnolor.xmpp.jid.BareJID;

/**
 * Tells a node's owner that the node's affiliation changed (XEP-0060), e.g. to none when its
 * devices are gone. It takes no incoming packets.
 */
@Bean(name = "affiliationChangedModule", parent = PushNotificationsComponent.class, active = true)
public class AffiliationChangedModule
		extends AbstractModule {

	@Override
	public boolean canHandle(Packet packet) {
		return false;
	}

	@Override
	public void process(Packet packet) {
	}

	public void notifyAffiliationChanged(BareJID serviceJid, BareJID ownerJid, String node, Affiliation affiliation)
			throws ComponentException {
		// The message goes from the service JID to the owner. It carries a pubsub affiliations
		// element naming the node, with one affiliation entry for the owner whose value is the
		// name of the given affiliation constant.
		Element message = new Element("message").setAttribute("from", serviceJid.toString())
				.setAttribute("to", ownerJid.toString());
		Element affiliations = new Element("affiliations").setAttribute("node", node);
		affiliations.addChild(new Element("affiliation").setAttribute("jid", ownerJid.toString())
									  .setAttribute("affiliation", affiliation.name()));
		message.addChild(new Element("pubsub", null, "http://jabber.org/protocol/pubsub").addChild(affiliations));
		write(Packet.packetInstance(message));
	}
}
