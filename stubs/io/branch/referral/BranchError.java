// Stand-in for Branch's BranchError.
package io.branch.referral;

public class BranchError {
	private final String m_message;

	public BranchError(String message) {
		m_message = message;
	}

	public String getMessage() {
		return m_message;
	}
}
