// jaxmpp client library stand-in: selects the stanzas a module gets.
package telnolor.jaxmpp.core.client.criteria;

import telnolor.jaxmpp.core.client.xml.Element;

public interface Criteria {

	boolean match(Element element);
}
