/* Stand-in for the Telnolor XMPP server API (the host, not to be had): XEP-0060 affiliations, by their protocol names. */
package telnolor.pubsub;

public enum Affiliation {
	none,
	member,
	outcast,
	owner,
	publisher
}
