/*
 * Declares a way for a component to report, as a stream, the subject and validity window of each
 * certificate it uses. Result holds these three values, set once in its constructor, and its
 * toString prints the subject followed by the bracketed range.
 */
package telnolor.push.monitor;

import java.util.Date;
import java.util.stream.Stream;

/**
 * Implemented by parts that use SSL certificates, so their validity can be watched.
 */
public interface SSLCertificateExpirationAware {

	Stream<Result> getSSLCertificatesValidPeriod();

	class Result {

		private final String subject;
		private final Date validFrom;
		private final Date validUntil;

		public Result(String subject, Date validFrom, Date validUntil) {
			this.subject = subject;
			this.validFrom = validFrom;
			this.validUntil = validUntil;
		}

		public String getSubject() {
			return subject;
		}

		public Date getValidFrom() {
			return validFrom;
		}

		public Date getValidUntil() {
			return validUntil;
		}

		@Override
		public String toString() {
			return subject + " [" + validFrom + " - " + validUntil + "]";
		}
	}
}
