/*
 * Callbacks through which an AdvertView reports whether its single ad request succeeded or failed.
 */
package com.solvarex.appygeekchina.advert;

public interface AdvertListener {

	public void onSuccess(AdvertView adview);
	public void onFailure(AdvertView adview);
}
