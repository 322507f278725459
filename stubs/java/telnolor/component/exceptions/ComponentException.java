/* Host server stand-in: a failure reported to the sender as a stanza error. */
package telnolor.component.exceptions;

import telnolor.xmpp.Authorization;

public class ComponentException
		extends Exception {

	private final Authorization errorCondition;

	public ComponentException(Authorization errorCondition, String text) {
		super(text);
		this.errorCondition = errorCondition;
	}

	public Authorization getErrorCondition() {
		return errorCondition;
	}
}
