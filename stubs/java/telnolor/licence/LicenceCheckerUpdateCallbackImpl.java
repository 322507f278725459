/* Host server stand-in: what a licensed part tells the licence check. */
package telnolor.licence;

public class LicenceCheckerUpdateCallbackImpl {

	private final String componentName;

	public LicenceCheckerUpdateCallbackImpl(String componentName) {
		this.componentName = componentName;
	}

	public String getMissingLicenseWarning() {
		return "No licence for " + componentName;
	}
}
