/* Host server stand-in: a failure of a data repository. */
package telnolor.component.exceptions;

public class RepositoryException
		extends Exception {

	public RepositoryException(String message) {
		super(message);
	}

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
