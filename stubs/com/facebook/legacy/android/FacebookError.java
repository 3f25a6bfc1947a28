// Stand-in for the legacy Facebook SDK's FacebookError: an error the Graph API answered.
package com.facebook.legacy.android;

public class FacebookError extends RuntimeException {
	private final String m_errorType;
	private final int m_errorCode;

	public FacebookError(String message, String errorType, int errorCode) {
		super(message);
		m_errorType = errorType;
		m_errorCode = errorCode;
	}

	public int getErrorCode() {
		return m_errorCode;
	}

	public String getErrorType() {
		return m_errorType;
	}
}
