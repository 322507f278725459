/* Host server stand-in: runs the component's ad-hoc commands (XEP-0050). */
package telnolor.component.adhoc;

import java.util.List;
import java.util.UUID;

import telnolor.component.exceptions.ComponentException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Packet;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.Element;

@Bean(name = "adHocCommandManager", active = true)
public class AdHocCommandManager {

	public static final String XMLNS = "http://jabber.org/protocol/commands";

	@Inject(nullAllowed = true)
	private List<AdHocCommand> commands;

	public List<AdHocCommand> getCommands() {
		return commands;
	}

	public Packet process(Packet packet) throws ComponentException {
		Element command = packet.getElement().getChild("command", XMLNS);
		String node = command.getAttribute("node");
		AdHocCommand adHocCommand = commands.stream()
				.filter(c -> c.getNode().equals(node))
				.findFirst()
				.orElseThrow(() -> new ComponentException(Authorization.ITEM_NOT_FOUND, "Unknown command " + node));
		if (!adHocCommand.isAllowedFor(packet.getStanzaFrom())) {
			throw new ComponentException(Authorization.FORBIDDEN, "You are not allowed to run this command");
		}
		String sessionId = command.getAttribute("sessionid") != null ? command.getAttribute("sessionid") : UUID.randomUUID().toString();
		Element answer = new Element("command", null, XMLNS).setAttribute("node", node).setAttribute("sessionid", sessionId);
		if ("cancel".equals(command.getAttribute("action"))) {
			return packet.okResult(answer.setAttribute("status", "canceled"));
		}
		AdHocResponse response = new AdHocResponse();
		adHocCommand.execute(new AdhHocRequest(packet, command), response);
		answer.setAttribute("status", response.isCompleted() ? "completed" : "executing");
		if (!response.isCompleted()) {
			answer.addChild(new Element("actions").setAttribute("execute", "complete").addChild(new Element("complete")));
		}
		response.getElements().forEach(answer::addChild);
		return packet.okResult(answer);
	}
}
