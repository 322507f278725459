/* Host server stand-in: no licence exists and none can be installed, so registering only logs the
   part's missing-licence warning; the check never passes and no server is contacted. */
package telnolor.licence;

import java.util.logging.Logger;

public class LicenceChecker {

	private static final Logger log = Logger.getLogger(LicenceChecker.class.getName());

	private final LicenceCheckerUpdateCallbackImpl callback;

	private LicenceChecker(LicenceCheckerUpdateCallbackImpl callback) {
		this.callback = callback;
	}

	public static LicenceChecker getLicenceChecker(String id, LicenceCheckerUpdateCallbackImpl callback) {
		LicenceChecker checker = new LicenceChecker(callback);
		log.warning("No licence installed for " + id + ": " + callback.getMissingLicenseWarning());
		return checker;
	}
}
