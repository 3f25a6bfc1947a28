/*
 * Callbacks for an AffiliationView's load success, load failure and finish.
 */
package com.solvarex.appygeekchina.advert;

public interface AffiliationListener {

	public void onSuccess(AffiliationView affiliationView);
	public void onFailure(AffiliationView affiliationView);
	public void onFinish(AffiliationView affiliationView);
}
