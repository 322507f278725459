/* Host server stand-in: a failure of the user repository. */
package telnolor.db;

import telnolor.component.exceptions.RepositoryException;

public class TelnolorDBException
		extends RepositoryException {

	public TelnolorDBException(String message) {
		super(message);
	}

	public TelnolorDBException(String message, Throwable cause) {
		super(message, cause);
	}
}
