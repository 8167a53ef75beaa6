/*
 * Turns the setting on self-signed certificates into the process-wide TLS trust. ofSettings maps
 * the flag to a level. install builds an SSLContext around the JDK's default X509TrustManager,
 * wraps it in SelfSignedTrustManager for SelfSigned, and makes it the default. PreMain installs a
 * level before the client's main class runs, and GlobalBase.TrustManager installs it again
 * whenever the level changes.
 */
package ch.abacus.abaclient.launcher;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Which server certificates the HTTPS connections of this process trust. JDK classes only: the launched
 * client JVM loads this class through PreMain.
 */
public enum TrustLevel {
	/** The default trust of the JDK (its root certificates or javax.net.ssl.trustStore). */
	RootCertifcates,
	/** The default trust, and also a server certificate that signs itself. */
	SelfSigned;

	public static TrustLevel ofSettings(boolean notAllowSelfSigned) {
		return notAllowSelfSigned ? RootCertifcates : SelfSigned;
	}

	/**
	 * Makes this level the default of HttpsURLConnection and of SSLContext. Host names are still verified.
	 */
	public void install() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JDK's default trust store.
			factory.init((KeyStore) null);
			X509TrustManager defaultTrust = null;
			// Should the factory return several X509TrustManagers, the last one is kept.
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					defaultTrust = (X509TrustManager) trustManager;
				}
			}
			if (defaultTrust == null) {
				throw new GeneralSecurityException("No X509TrustManager in the default trust");
			}
			TrustManager trust = this == SelfSigned ? new SelfSignedTrustManager(defaultTrust) : defaultTrust;
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers and a null random source let the JDK choose its defaults.
			context.init(null, new TrustManager[] { trust }, null);
			SSLContext.setDefault(context);
			// Set separately, since HttpsURLConnection keeps its own default socket factory apart
			// from SSLContext.getDefault.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (GeneralSecurityException e) {
			// A failure stops the caller, for example PreMain before the main class starts.
			throw new IllegalStateException("Trust level " + name() + " could not be installed", e);
		}
	}

	public static final class SelfSignedTrustManager implements X509TrustManager {
		private final X509TrustManager mDefaultTrust;

		SelfSignedTrustManager(X509TrustManager defaultTrust) {
			mDefaultTrust = defaultTrust;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The default trust decides first. Only a chain it rejects is tested for being
			// self-signed, and if that test fails the default trust's own exception is rethrown.
			try {
				mDefaultTrust.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				if (!isSelfSigned(chain)) {
					throw e;
				}
			}
		}

		public static boolean isSelfSigned(X509Certificate[] chain) {
			// Only a lone certificate counts. A chain of a server certificate and an unknown CA,
			// once rejected by the default trust, stays rejected.
			if (chain == null || chain.length != 1) {
				return false;
			}
			X509Certificate certificate = chain[0];
			try {
				// The certificate must be within its validity dates, carry a signature that its
				// own public key verifies, and name itself as issuer. Any failed check returns
				// false.
				certificate.checkValidity();
				certificate.verify(certificate.getPublicKey());
				return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
			} catch (GeneralSecurityException e) {
				return false;
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Client certificates always go to the default trust unchanged.
			mDefaultTrust.checkClientTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return mDefaultTrust.getAcceptedIssuers();
		}
	}
}
