/* Host server stand-in: XEP-0060 affiliations, by their protocol names. */
package telnolor.pubsub;

public enum Affiliation {
	none,
	member,
	outcast,
	owner,
	publisher
}
