package telnolor.push.apns;

/**
 * An error answer from APNs. Deliberately not an IOException, so it is not retried as one.
 */
public class ApnsServiceException
		extends Exception {

	private final ApnsService.ErrorCode errorCode;
	private final ApnsService.ErrorType errorType;

	public ApnsServiceException(ApnsService.ErrorCode errorCode, ApnsService.ErrorType errorType) {
		super("APNs error " + errorCode + ", reason " + errorType);
		this.errorCode = errorCode;
		this.errorType = errorType;
	}

	public ApnsService.ErrorCode getErrorCode() {
		return this.errorCode;
	}

	public ApnsService.ErrorType getErrorType() {
		return this.errorType;
	}

	public boolean isErrorType(ApnsService.ErrorType type) {
		return this.errorType == type;
	}
}
