/*
 * Contract for refreshing, buying and checking products, with asynchronous outcomes reported to a
 * BillingListener.
 */
package com.solvarex.appygeekchina.billing;

import android.ext.app.Activity;

public interface BillingClient
{
	public void refresh(BillingListener listener);
	
	public void purchase(Activity activity, String productId, boolean subscription, BillingListener listener);

	public boolean isPurchased(String productId);
}
