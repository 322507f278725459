/* Host server stand-in: called once a bean is injected and configured. */
package telnolor.kernel.beans;

public interface Initializable {

	void initialize();
}
