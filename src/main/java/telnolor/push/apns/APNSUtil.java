/*
 * Reads X.509 validity periods out of PKCS#12 stores given either as a file or as Base64 text. It
 * also provides the store loading and password conversion that the service builder uses. Both
 * public methods load the store, then walk every alias and yield one Result per certificate with
 * its subject name, start and end.
 */
package telnolor.push.apns;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import telnolor.push.monitor.SSLCertificateExpirationAware.Result;

public final class APNSUtil {

	private APNSUtil() {
	}

	public static Stream<Result> getCertificateValidPeriodFromFile(String path, String password)
			throws IOException, GeneralSecurityException {
		return getCertificateValidPeriod(loadPkcs12(path, null, password));
	}

	public static Stream<Result> getCertificateValidPeriodFromBase64(String base64, String password)
			throws IOException, GeneralSecurityException {
		return getCertificateValidPeriod(loadPkcs12(null, base64, password));
	}

	/**
	 * Loads a PKCS#12 store from the Base64 text when given (as the provider prefers it), else from the file.
	 */
	static KeyStore loadPkcs12(String path, String base64, String password)
			throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The MIME decoder skips line breaks, so Base64 with wrapped lines still decodes. trim
		// drops surrounding whitespace.
		try (InputStream in = base64 != null
							  ? new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64.trim()))
							  : Files.newInputStream(Path.of(path))) {
			keyStore.load(in, password(password));
		}
		return keyStore;
	}

	static char[] password(String password) {
		// A null password becomes an empty array rather than null.
		return password == null ? new char[0] : password.toCharArray();
	}

	private static Stream<Result> getCertificateValidPeriod(KeyStore keyStore) throws GeneralSecurityException {
		List<Result> results = new ArrayList<>();
		for (String alias : Collections.list(keyStore.aliases())) {
			Certificate[] chain = keyStore.getCertificateChain(alias);
			// An entry without a chain still contributes its single certificate.
			if (chain == null) {
				chain = new Certificate[]{keyStore.getCertificate(alias)};
			}
			for (Certificate certificate : chain) {
				// Non-X.509 certificates are skipped. The instanceof check also skips a null
				// returned by getCertificate.
				if (certificate instanceof X509Certificate) {
					X509Certificate x509 = (X509Certificate) certificate;
					results.add(new Result(x509.getSubjectX500Principal().getName(), x509.getNotBefore(),
										   x509.getNotAfter()));
				}
			}
		}
		// All results are gathered before streaming, so any security exception is thrown by the
		// call itself and not while the stream is consumed.
		return results.stream();
	}
}
