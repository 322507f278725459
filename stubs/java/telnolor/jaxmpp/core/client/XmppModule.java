// jaxmpp client library stand-in: handles the incoming stanzas its criteria match.
package telnolor.jaxmpp.core.client;

import telnolor.jaxmpp.core.client.criteria.Criteria;
import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.jaxmpp.core.client.xml.Element;

public interface XmppModule {

	Criteria getCriteria();

	String[] getFeatures();

	void process(Element element) throws JaxmppException;
}
