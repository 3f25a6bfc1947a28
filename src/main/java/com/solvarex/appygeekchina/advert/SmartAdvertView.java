/*
 * Wraps a SmartAdServer view as an AdvertView: type 0 builds an interstitial, and any other type
 * builds a banner whose dp height depends on the full type. load splits "site/page" from pageId,
 * joins up to five keywords into a target string and starts loadAd. The response callbacks report
 * success or failure, and state events report interstitial shown or hidden. destroy is deferred
 * while a load is still in flight.
 */
package com.solvarex.appygeekchina.advert;

import android.ext.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.ArrayList;

public class SmartAdvertView extends AdvertView implements SASAdView.AdResponseHandler, SASAdView.OnStateChangeListener {

	private SASAdView m_adview;
	private int m_height;
	private boolean m_loading = false;
	private boolean m_destroy = false;

	public SmartAdvertView(Activity activity, int type) {
		super(activity, 25, "SmartAdServer", type);

		// type 0 is the interstitial
		if (type != 0) {
			m_adview = new SASBannerView(getActivity());
			m_adview.setExpandPolicy(10);
			m_adview.addStateChangeListener(this);

			int height = 0;
			// Full types 1 to 4 map to 50, 250, 60 and 90 dp; any other value leaves 0.
			switch (getFullType()) {
			case 1:
				height = 50;
				break;
			case 2:
				height = 250;
				break;
			case 3:
				height = 60;
				break;
			case 4:
				height = 90;
				break;
			}

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Converts dp to pixels with rounding, e.g. 50 dp at density 1.5 gives 75.
			m_height = (int) (height * metrics.density + 0.5f);
		} else {
			m_adview = new SASInterstitialView(getActivity());
			m_adview.addStateChangeListener(this);
		}
	}

	public static void getDefaultParams(String[] params, int type) {
		if (type != 0) {
			params[0] = "35176/(news_activity)";
			params[1] = "15140";
		} else {
			params[0] = "35176/(news_activity)";
			params[1] = "12167";
		}
	}

	@Override
	protected View getView() {
		// An interstitial has no inline view.
		return isInterstitial() == false ? m_adview : null;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// For an interstitial m_height stays 0.
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, m_height);
	}

	@Override
	protected void load(String pageId, String formatId) {
		// For this page and format pair, the keywords are replaced with "startup".
		if (pageId.equals("35176/(news_activity)") && formatId.equals("12167")) {
			ArrayList<String> keywords = new ArrayList<String>();
			keywords.add("startup");
			setKeywords(keywords);
		}

		// "35176/(news_activity)" gives siteId "35176" and pageName "(news_activity)"; siteId and
		// formatId must parse as integers.
		int i = pageId.indexOf('/');
		String siteId = pageId.substring(0, i);
		String pageName = pageId.substring(i + 1);

		StringBuffer target = new StringBuffer();

		if (getKeywords() != null) {
			int k = 0;
			for (String keyword : getKeywords()) {
				if (target.length() > 0) {
					target.append(';');
				}
				target.append(keyword);

				// At most five keywords, joined by ';', e.g. "a;b;c;d;e".
				if (++k == 5) {
					break;
				}
			}
		}

		m_adview.setLocation(getLocation());
		m_adview.loadAd(Integer.parseInt(siteId), pageName, Integer.parseInt(formatId), true, target.toString(), this, 5000);

		// Cleared by both response callbacks, which also carry out a destroy requested during the
		// load.
		m_loading = true;
	}

	@Override
	public void adLoadingCompleted(SASAdElement adElement) {
		Log.d("SmartAdServer", "Ad loading completed");

		notifySuccess();

		m_loading = false;
		if (m_destroy) {
			destroy(m_adview);
		}
	}

	@Override
	public void adLoadingFailed(Exception exception) {
		Log.d("SmartAdServer", "Ad loading failed (" + exception + ")");

		notifyFailure();

		m_loading = false;
		if (m_destroy) {
			destroy(m_adview);
		}
	}

	@Override
	public void onStateChanged(SASAdView.StateChangeEvent event) {
		// Codes map to the logged states: 0 expanded, 1 default, 2 hidden; other codes are
		// ignored.
		switch (event.getType()) {
		case 1:
			Log.d("SmartAdServer", "Ad state changed: VIEW_DEFAULT");
			break;

		case 0:
			Log.d("SmartAdServer", "Ad state changed: VIEW_EXPANDED");

			if (isInterstitial()) {
				notifyInterstitialShown();
			}
			break;

		case 2:
			Log.d("SmartAdServer", "Ad state changed: VIEW_HIDDEN");

			if (isInterstitial()) {
				notifyInterstitialHidden();
			}
			break;
		}
	}

	@Override
	protected void destroy() {
		if (m_adview != null) {
			// Releasing the view during a load is postponed; m_destroy makes the response callback
			// do it.
			if (m_loading == false) {
				destroy(m_adview);
			} else {
				m_destroy = true;
			}
		}
	}

	private void destroy(SASAdView adview) {
		// The listener is removed before the view is released, so no later state event reaches
		// this object.
		adview.removeStateChangeListener(this);
		adview.onDestroy();
	}
}
