/* Host server stand-in: a command failure, answered as a stanza error with its text. */
package telnolor.component.adhoc;

import telnolor.xmpp.Authorization;

public class AdHocCommandException
		extends Exception {

	private final Authorization errorCondition;

	public AdHocCommandException(Authorization errorCondition, String text) {
		super(text);
		this.errorCondition = errorCondition;
	}

	public Authorization getErrorCondition() {
		return errorCondition;
	}
}
