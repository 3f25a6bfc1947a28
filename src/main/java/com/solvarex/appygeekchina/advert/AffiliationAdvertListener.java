/*
 * Callback pair through which an affiliation advert view reports load success or failure.
 */
package com.solvarex.appygeekchina.advert;

public interface AffiliationAdvertListener {

	void onSuccess(AffiliationAdvertView advert);
	void onFailure(AffiliationAdvertView advert);

}
