/* Host server stand-in: a command failure, answered as a stanza error with its text. */
package telnolor.component.adhoc;

import telnolor.component.exceptions.ComponentException;
import telnolor.xmpp.Authorization;

public class AdHocCommandException
		extends ComponentException {

	public AdHocCommandException(Authorization errorCondition, String text) {
		super(errorCondition, text);
	}
}
