/* Host server stand-in: called before a bean is removed, at the server's stop. */
package telnolor.kernel.beans;

public interface UnregisterAware {

	void beforeUnregister();
}
