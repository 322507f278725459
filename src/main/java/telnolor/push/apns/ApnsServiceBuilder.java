/*
 * Collects APNs credentials and the destination, then build turns them into a service. A PKCS#8 EC
 * key, given inline as PEM or as a file, together with key id and team id yields a token-signing
 * service over the default SSL context. Otherwise a PKCS#12 client certificate, given as a path or
 * as Base64, yields an SSL context presenting that key. The sandbox host is used unless production
 * is set.
 */
package telnolor.push.apns;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds an {@link ApnsService}; a token key, when given, wins over a client certificate.
 */
public class ApnsServiceBuilder {

	private static final String PRODUCTION_HOST = "api.push.apple.com";
	private static final String SANDBOX_HOST = "api.sandbox.push.apple.com";
	private static final int PORT = 443;

	private String keyId;
	private String key;
	private String keyPath;
	private String teamId;
	private String certPath;
	private String certBase64;
	private String certPassword;
	private boolean production;

	ApnsServiceBuilder() {
	}

	public ApnsServiceBuilder withEncryptionKey(String keyId, String key, String keyPath, String teamId) {
		this.keyId = keyId;
		this.key = key;
		this.keyPath = keyPath;
		this.teamId = teamId;
		return this;
	}

	public ApnsServiceBuilder withCert(String path, String base64, String password) {
		this.certPath = path;
		this.certBase64 = base64;
		this.certPassword = password;
		return this;
	}

	public ApnsServiceBuilder withAppleDestination(boolean production) {
		this.production = production;
		return this;
	}

	public ApnsService build() throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
		String host = this.production ? PRODUCTION_HOST : SANDBOX_HOST;
		if (this.key != null || this.keyPath != null) {
			// Both ids are needed for the token header and claims, so they are checked before any
			// key is read.
			if (this.keyId == null || this.teamId == null) {
				throw new InvalidKeySpecException("Key id and team id are required with an APNs key");
			}
			// The inline key is used in preference to keyPath when both are set.
			String pem = this.key != null ? this.key : Files.readString(Path.of(this.keyPath));
			// The regex removes the BEGIN and END marker lines, and the MIME decoder skips the
			// line breaks left in the body.
			byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").trim());
			PrivateKey privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
			return new ApnsService(host, PORT, SSLContext.getDefault(), this.keyId, this.teamId, privateKey);
		}
		// With neither a key nor a certificate there is nothing to authenticate with, so build
		// fails instead of returning a service.
		if (this.certPath == null && this.certBase64 == null) {
			throw new IOException("No APNs certificate or key given");
		}
		try {
			KeyStore keyStore = APNSUtil.loadPkcs12(this.certPath, this.certBase64, this.certPassword);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The store password is also used as the key password.
			kmf.init(keyStore, APNSUtil.password(this.certPassword));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing null loads the platform's default trust store, which is used to check the
			// APNs server.
			tmf.init((KeyStore) null);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return new ApnsService(host, PORT, context, null, null, null);
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not load APNs certificate", e);
		}
	}
}
