/*
 * Shows an Outbrain widget in a WebView by loading an HTML div carrying the widget attributes
 * together with the Outbrain script tag. load builds a source URL from the master widget URL's
 * host and regionid query parameter. It loads only when the master URL differs from the last one
 * loaded by any instance, and it reports success as soon as the HTML is handed to the WebView.
 * Links clicked in the widget open in the browser.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.ext.net.HttpUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.market.Market;
import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;

public class OutbrainAffiliationView extends AffiliationView {

	private WebView m_adview;
	/**
	 * Static, so it is shared by all instances: once any instance has loaded a URL, the next load
	 * with that same URL reports failure.
	 */
	private static String m_url = null;

	public static void getDefaultParams(String[] params, int type) {
		// The default second parameter is null, so load with these defaults reports failure.
		params[0] = AdvertView.isTablet() == false ? "MB_2" : "MB_4";
		params[1] = null;
	}

	public OutbrainAffiliationView(Context context) {
		super(context, 53, "Outbrain");

		m_adview = new WebView(context);
		m_adview.getSettings().setJavaScriptEnabled(true);

		m_adview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation in the WebView is handed to the browser and cancelled in the
				// view.
				BaseActivity.openBrowser(getContext(), url, null);
				return true;
			}
		});
	}

	@Override
	protected View getView() {
		return m_adview;
	}

	private String getAppName() {
		Context context = getContext();

		// Spaces are removed, e.g. "My App" becomes "MyApp".
		return context.getString(R.string.app_name).replace(" ", "");
	}

	private String getAdvertisingId() {
		String id = Market.getAdvertisingId(getContext());
		if (id == null) {
			// An empty string keeps the literal "null" out of the formatted attribute.
			id = "";
		}

		return id;
	}

	@Override
	protected void load(String widgetId, String masterWidgetId) {
		if (masterWidgetId != null && masterWidgetId.equals(m_url) == false) {
			int index = masterWidgetId.indexOf('/', "http://".length());
			int regionId = HttpUtils.getQueryParameter(masterWidgetId, "regionid", 0);
			String srcUrl = masterWidgetId.substring(0, index) + "/" + regionId;

			String html = String.format(
					"<div class=\"OUTBRAIN\" data-src=\"%s\" data-widget-id=\"%s\" data-ob-template=\"%s\" data-ob-user-id=\"%s\" data-ob-srcUrl=\"%s\"></div>" +
							"<script type=\"text/javascript\" async=\"async\" src=\"http://widgets.outbrain.com/outbrain.js\"></script>",
					masterWidgetId, widgetId, getAppName(), getAdvertisingId(), srcUrl);

			m_adview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

			notifySuccess();

			m_url = masterWidgetId;
		} else {
			notifyFailure();
		}
	}
}
