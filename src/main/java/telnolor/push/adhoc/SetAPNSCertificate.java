/*
 * Admin-only ad-hoc command that installs APNs certificates on one of the injected
 * APNsBinaryApiProvider instances. The first step offers the providers and asks for a certificate,
 * a PushKit certificate and a password. The submit step joins the multi-line certificate fields,
 * requires all values to be non-empty, checks that both certificates decode as Base64, finds the
 * provider by name and hands it the certificates and password.
 */
package telnolor.push.adhoc;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.component.exceptions.RepositoryException;
import telnolor.form.Field;
import telnolor.form.Form;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IPushProvider;
import telnolor.push.apns.APNsBinaryApiProvider;
import telnolor.util.Base64;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

@Bean(name = "set-apns-certificate", parent = PushNotificationsComponent.class, active = true)
public class SetAPNSCertificate
		extends AbstractAdHocCommand {

	private static final Logger logger = Logger.getLogger(SetAPNSCertificate.class.getCanonicalName());
	@Inject
	PushNotificationsComponent component;

	@Inject(nullAllowed = true)
	private List<APNsBinaryApiProvider> pushProviders;

	public void setPushProviders(List<APNsBinaryApiProvider> pushProviders) {
		// List.of() gives an immutable empty list, so the form lists no providers and every submit
		// fails the lookup.
		this.pushProviders = pushProviders == null ? List.of() : pushProviders;
	}

	@Override
	public String getName() {
		return "Set APNS certificate";
	}

	@Override
	public String getNode() {
		return "set-apns-certificate";
	}

	@Override
	public boolean isAllowedFor(JID jid) {
		// Only JIDs the component treats as admins may run this command.
		return component.isAdmin(jid);
	}

	@Override
	protected Form prepareForm(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException {
		final Form form =
				new Form("form", "Select APNS provider to set APNS certificate", "Use this form to set APNS certificate for push provider");
		String[] labels = new String[pushProviders.size()];
		String[] values = new String[pushProviders.size()];
		for (int i = 0; i < pushProviders.size(); i++) {
			IPushProvider provider = pushProviders.get(i);
			// Label combines description and name, e.g. "desc: apns-1", while the submitted value
			// is the bare name.
			labels[i] = provider.getDescription() + ": " + provider.getName();
			values[i] = provider.getName();
		}
		form.addField(Field.fieldListSingle("provider", "", "Provider", labels, values));
		form.addField(Field.fieldTextMulti("apns-certificate", "", "APNS certificate"));
		form.addField(Field.fieldTextMulti("apns-pushkit-certificate", "", "APNS pushkit certificate"));
		form.addField(Field.fieldTextPrivate("apns-certificate-password", "", "APNS certificate password"));
		return form;
	}

	@Override
	protected Form submitForm(AdhHocRequest request, AdHocResponse response, Form form) throws AdHocCommandException {
		String providerName = form.getAsString("provider");
		// Lines of a multi-line field are joined with no separator, so wrapped Base64 lines "AB"
		// and "CD" become "ABCD".
		String apnsCertificate = (form.getAsStrings("apns-certificate") == null) ? null : String.join("",
																									  form.getAsStrings(
																											  "apns-certificate"));
		String apnsPushkitCertificate = (form.getAsStrings("apns-pushkit-certificate") == null) ? null : String.join("",
																													 form.getAsStrings(
																															 "apns-pushkit-certificate"));
		String certificatePassword = form.getAsString("apns-certificate-password");
		// All four values are required; an empty password is rejected just like a missing one.
		if (providerName == null || apnsCertificate == null || apnsCertificate.isEmpty() || apnsPushkitCertificate == null ||
				apnsPushkitCertificate.isEmpty() || certificatePassword == null || certificatePassword.isEmpty()) {
			throw new AdHocCommandException(Authorization.BAD_REQUEST,
											"Provider and certificate must not be empty and certificates must be encoded as valid Base64");
		}
		try {
			// Decoded bytes are discarded; the calls only validate, and any exception is logged at
			// FINEST and returned as BAD_REQUEST.
			Base64.decode(apnsCertificate);
			Base64.decode(apnsPushkitCertificate);
		} catch (Exception e) {
			logger.log(Level.FINEST, "Invalid ad-hoc payload", e);
			throw new AdHocCommandException(Authorization.BAD_REQUEST, "Certificates must be encoded as valid Base64");
		}
		// Provider lookup happens only after input validation, so bad Base64 is reported before an
		// unknown provider.
		Optional<APNsBinaryApiProvider> provider = pushProviders.stream().filter(p -> p.getName().equals(providerName)).findAny();
		if (provider.isEmpty()) {
			throw new AdHocCommandException(Authorization.BAD_REQUEST, "Unsupported push provider");
		}

		try {
			// Repository failures while storing the certificates escape wrapped in
			// RuntimeException.
			provider.get().setAPNSCertificate(apnsCertificate, apnsPushkitCertificate, certificatePassword);
			Form resultForm = new Form("result", "APNS certificate updated", "APNS certificate updated");
			resultForm.addField(Field.fieldFixed("APNS certificate updated"));
			response.completeSession();
			return resultForm;
		} catch (RepositoryException ex) {
			throw new RuntimeException(ex);
		}
	}

}
