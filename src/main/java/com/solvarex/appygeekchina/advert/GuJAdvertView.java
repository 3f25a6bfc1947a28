/*
 * Loads ads through the G+J EMS SDK in one of two ways. For an interstitial, load broadcasts an
 * intent to the SDK's InterstitialSwitchReceiver carrying a wrapper listener; otherwise it adds a
 * GuJEMSAdView to the FrameLayout made by the constructor. Either way the SDK's success, empty and
 * error callbacks become notifySuccess or notifyFailure, and destroy detaches the banner's layout
 * listener.
 */
package com.solvarex.appygeekchina.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.ext.util.Config;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.solvarex.appygeekchina.R;

import de.guj.ems.mobile.sdk.controllers.InterstitialSwitchReceiver;
import de.guj.ems.mobile.sdk.util.SdkUtil;
import de.guj.ems.mobile.sdk.views.GuJEMSAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GuJAdvertView extends AdvertView implements GuJEMSAdListener {

	private FrameLayout m_layout;

	public GuJAdvertView(Activity activity, int subType) {
		super(activity, 29, "G+J", subType);

		// The SDK gets the application context before any ad view or intent is built.
		SdkUtil.setContext(activity.getApplicationContext());

		// Only a non-zero subType gets a layout, so getView and the banner path in load need a
		// non-zero subType.
		if (subType != 0) {
			m_layout = new FrameLayout(getContext());
		}
	}

	public static void getDefaultParams(String[] params, int subType) {
	    params[0] = (subType == 0) ? "YOUR_GUJ_ZONE_ID_0" : (subType == 1) ? "YOUR_GUJ_ZONE_ID_1" : "YOUR_GUJ_ZONE_ID_2";
		params[1] = null;
	}

	@Override
	protected View getView() {
		return m_layout;
	}

	@Override
	protected void load(String checkedAdString, String placementId) {
		// Below API level 8 nothing is loaded and failure is reported at once.
		if (Config.API_LEVEL<android.os.Build.VERSION_CODES.FROYO) {
			Log.w("G+J", "Android 2.2 required");
			notifyFailure();
		}
		else {
			int idx;
			String zoneId;

			// A string starting with http must equal the baseUrl resource or
			// IllegalArgumentException is thrown, and the zone then comes from the second
			// argument, e.g. (baseUrl, "42") gives zone 42; any other string is itself the zone,
			// e.g. ("42", null).
			if (checkedAdString.startsWith("http")) {
				Context _context = getContext();
				String baseUrl = _context.getString(R.string.baseUrl);

			    if (!checkedAdString.equals(baseUrl)) {
				    throw new IllegalArgumentException("Unsupported server URL: "+checkedAdString);
				}

				zoneId = placementId;
				placementId = null;
			}
			else {
				zoneId = checkedAdString;
			}

			if (placementId != null) {
				idx = placementId.indexOf('/');

				if (idx != -1) {
					String siteId = placementId.substring(0, idx);
					String pageId = placementId.substring(idx+1);
				}
			}

			// The same wrapper goes under the success, empty and error keys; it keeps the real
			// listener in a static slot, so only one interstitial request can be pending at a
			// time.
			if (isInterstitial()) {
				GuJEMSAdListener listener = makeSerializable(this);
				Context _context = getContext();
				Intent intent = new Intent(_context, InterstitialSwitchReceiver.class);

				intent.putExtra("timeout", Integer.valueOf(7000));
				intent.putExtra("ems_uid", Boolean.valueOf(true));

				intent.putExtra("ems_geo", Boolean.valueOf(false));
				intent.putExtra("ems_kw", Boolean.valueOf(false));
				intent.putExtra("ems_nkw", Boolean.valueOf(false));

				intent.putExtra("ems_zoneId", zoneId);

				intent.putExtra("ems_onAdSuccess", listener);
				intent.putExtra("ems_onAdEmpty", listener);
				intent.putExtra("ems_onAdError", listener);

				getContext().sendBroadcast(intent);
			}
			else {
				Map<String, String> options	= new HashMap<>();
				options.put("as", zoneId);

				ArrayList<String> keywords = getKeywords();
				// At most five keywords are sent, each URI-encoded; a null list sends none, and
				// seven keywords send the first five.
				String[] _keywords = new String[(keywords != null) ? Math.min(keywords.size(), 5) : 0];

				for (idx = 0 ; idx != _keywords.length ; idx++) {
					_keywords[idx] = Uri.encode(keywords.get(idx));
				}

				Activity _activity = getActivity();
				GuJEMSAdView adview = new GuJEMSAdView(_activity, options, _keywords, null, R.layout.guj_advert);

				adview.setId(R.id.guj_advert);
				adview.setOnAdSuccessListener(this);
				adview.setOnAdEmptyListener(this);
				adview.setOnAdErrorListener(this);

				m_layout.addView(adview);
			}
		}
	}

	/************************
	 * IOnAdSuccessListener *
	 ************************/

	@Override
	public void onAdSuccess() {
		Log.d("G+J", "Ad success");
		notifySuccess();
	}

	/**********************
	 * IOnAdEmptyListener *
	 **********************/

	@Override
	public void onAdEmpty() {
		Log.d("G+J", "Ad empty");
		notifyFailure();
	}

	/**********************
	 * IOnAdErrorListener *
	 **********************/

	@Override
	public void onAdError(final String error) {
		Log.d("G+J", "Ad error (" + error + ")");
		notifyFailure();
	}

	@Override
	public void onAdError(final String error, final Throwable t) {
		Log.d("G+J", "Ad error (" + t + ")");
		notifyFailure();
	}

	@Override
	protected void destroy() {
		// Only the first child of the layout is cast to the banner and detached from global layout
		// callbacks.
		if (m_layout!=null && m_layout.getChildCount()>0) {
			GuJEMSAdView adview = (GuJEMSAdView) m_layout.getChildAt(0);
			destroy(adview);
		}
	}

	private void destroy(GuJEMSAdView adview) {
		ViewTreeObserver observer = adview.getViewTreeObserver();
		observer.removeGlobalOnLayoutListener(adview);
	}

	/////////////////////
	// SERIALIZER !!!  //
	/////////////////////

	private static GuJEMSAdListener makeSerializable(GuJEMSAdListener listener) {
		return new _GuJEMSAdListener(listener);
	}


	/**
	 * Holds no instance state: every instance forwards to the listener in the static field, and
	 * getListener hands it out once and clears it, so at most one callback per request is
	 * delivered and later ones are only logged.
	 */
	private static class _GuJEMSAdListener implements GuJEMSAdListener {

		private static GuJEMSAdListener LISTENER;

		public _GuJEMSAdListener(GuJEMSAdListener listener) {
			// Starting a second request before the first one's callback arrives throws
			// IllegalStateException here.
			if (LISTENER != null) throw new IllegalStateException("Listener already exists");
			LISTENER = listener;
		}

		private GuJEMSAdListener getListener() {
			GuJEMSAdListener listener = LISTENER;

			if (listener==null) throw new IllegalStateException("Listener already called");
			LISTENER = null;

			return listener;
		}

		@Override
		public void onAdSuccess() {
			try {
				getListener().onAdSuccess();
			}
			catch (IllegalStateException ex) {
				Log.e("G+J", "Unexpected onAdSuccess() call");
			}
		}

		@Override
		public void onAdEmpty() {
			try {
				getListener().onAdEmpty();
			}
			catch (IllegalStateException ex) {
				Log.e("G+J", "Unexpected onAdEmpty() call");
			}
		}

		@Override
		public void onAdError(String errorMessage) {
			try {
				getListener().onAdError(errorMessage);
			}
			catch (IllegalStateException ex) {
				Log.e("G+J", "Unexpected onAdError() call: " + errorMessage);
			}
		}

		@Override
		public void onAdError(String errorMessage, Throwable throwable) {
			try {
				getListener().onAdError(errorMessage, throwable);
			}
			catch (IllegalStateException ex) {
				Log.e("G+J", "Unexpected onAdError() call: " + throwable.toString());
			}
		}
	}
}
