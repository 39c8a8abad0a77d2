package com.tencent.android.sdk;

public class SdkCallException extends Exception {
	private final int errorCode;
	private final int internalErrorCode;
	private final String errorMessage;

	public SdkCallException(int errorCode, int internalErrorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.internalErrorCode = internalErrorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getInternalErrorCode() {
		return internalErrorCode;
	}

	@Override
	public String getMessage() {
		// Adds the code, e.g. "(404) HTTP 404 ..."; getErrorMessage gives the bare text.
		return "(" + errorCode + ") " + errorMessage;
	}
}
