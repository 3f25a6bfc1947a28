/*
 * Shows a web page as an affiliation advert in a JavaScript-enabled WebView built with the view;
 * the ad string given to request is loaded directly as a URL.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.ext.webkit.DefaultWebViewClient;
import android.view.View;
import android.webkit.WebView;

public class GenericAdvertView extends AffiliationAdvertView {

	private WebView m_adview;

	public GenericAdvertView(Context context) {
		super(context, 45, "GenericLinks");

		m_adview = new WebView(context);
		m_adview.getSettings().setJavaScriptEnabled(true);
		m_adview.setWebViewClient(new DefaultWebViewClient(false));
	}

	public static void getDefaultParams(String[] params, int subType) {
	    params[0] = "http://static.example/html/advertising/4w/smartphone.html";
		params[1] = null;
	}

	@Override
	protected View getView() {
		return m_adview;
	}

	@Override
	protected void load(String adString, String label) {
		// Success is reported right after loadUrl is called, without waiting for the page to load.
		m_adview.loadUrl(adString);
		notifySuccess();
	}

}
