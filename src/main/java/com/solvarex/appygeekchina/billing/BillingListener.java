/*
 * Callback for a billing operation's outcome, given a reason on failure.
 */
package com.solvarex.appygeekchina.billing;

public interface BillingListener
{
	public void onSuccess();
	
	public void onFailure(String reason);	
}
