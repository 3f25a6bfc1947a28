/*
 * Shows a placement as an affiliation advert by loading a URL built from its id into a
 * JavaScript-enabled WebView created with the view.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.ext.webkit.DefaultWebViewClient;
import android.view.View;
import android.webkit.WebView;

public class LigatusAdvertView extends AffiliationAdvertView {

	private WebView m_adview;

	public LigatusAdvertView(Context context) {
		super(context, 44, "Ligatus");

		m_adview = new WebView(context);
		m_adview.getSettings().setJavaScriptEnabled(true);
		m_adview.setWebViewClient(new DefaultWebViewClient(false));
	}

	public static void getDefaultParams(String[] params, int subType) {
	    params[0] = "YOUR_LIGATUS_PLACEMENT_ID";
		params[1] = null;
	}

	@Override
	protected View getView() {
		return m_adview;
	}

	@Override
	protected void load(String placementId, String nullval) {
		// Only the first argument is used: id 123 yields a URL ending in ids=123, and success is
		// reported as soon as loading starts.
		String url = "http://a.ligatus.com/?ids=" + placementId;

		m_adview.loadUrl(url);

		notifySuccess();
	}

}
