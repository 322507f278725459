// jaxmpp client library stand-in: the client class; JaxmppCore does all the work.
package telnolor.jaxmpp.j2se;

import telnolor.jaxmpp.core.client.JaxmppCore;

public class Jaxmpp extends JaxmppCore {
}
