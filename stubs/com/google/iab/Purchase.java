// Stand-in for the in-app billing helper's Purchase (the app's modified copy of Google's IAB v3 sample).
package com.google.iab;

public class Purchase {
	private final String m_sku;
	private final long m_purchaseTime;
	private final int m_purchaseState;
	private final String m_developerPayload;

	public Purchase(String itemType, String orderId, String packageName, String sku, long purchaseTime, int purchaseState,
			String developerPayload, String token, String signature) {
		m_sku = sku;
		m_purchaseTime = purchaseTime;
		m_purchaseState = purchaseState;
		m_developerPayload = developerPayload;
	}

	public String getSku() {
		return m_sku;
	}

	public int getPurchaseState() {
		return m_purchaseState;
	}

	public long getPurchaseTime() {
		return m_purchaseTime;
	}

	public String getDeveloperPayload() {
		return m_developerPayload;
	}
}
