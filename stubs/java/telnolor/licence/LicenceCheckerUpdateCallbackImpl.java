/* Stand-in for the Telnolor XMPP server API (the host, not to be had): what a licensed part tells the licence check. */
package telnolor.licence;

public class LicenceCheckerUpdateCallbackImpl {

	private final String componentName;

	public LicenceCheckerUpdateCallbackImpl(String componentName) {
		this.componentName = componentName;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getMissingLicenseWarning() {
		return "No licence for " + componentName;
	}
}
