package com.solvarex.appygeekchina.advert;

import android.ext.graphics.BitmapDecoder;
import android.ext.graphics.BitmapFactory;
import android.ext.graphics.BitmapUtils;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.net.HttpUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.google.ads.AdLoader;
import com.google.ads.formats.NativeAppInstallAd;
import com.google.ads.formats.NativeContentAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.solvarex.appygeekchina.R;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class GoogleNativeAd extends NativeAd implements View.OnClickListener, NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {

	private static final Map<String, Bitmap> BITMAPS = new WeakHashMap<>();

	private static final BitmapDecoder DECODER = new BitmapDecoder() {

		@Override
		public boolean accept(String url) {
			return url.startsWith("native://");
		}

		@Override
		public Bitmap decodeUrl(String url) {
			String hash = "native://" + Uri.parse(url).getHost();
			Bitmap b = BITMAPS.get(hash);

			if (b == null) {
				return null;
			} else {
				int requestedWidth = HttpUtils.getQueryParameter(url, "w", -1);
				int requestedHeight = HttpUtils.getQueryParameter(url, "h", -1);

				if (requestedWidth != -1 && requestedHeight != -1) {
					b = BitmapUtils.resize(b, requestedWidth, requestedHeight);
				}

				return b;
			}
		}
	};

	/**
	 * Indexed by the ASSET_ constants in the order title, image, action, attribution; performClick
	 * uses this table for content ads and the next one for app-install ads.
	 */
	private static final int[] CONTENT_ASSET_IDS = {
		1001,
		1005,
		1003,
		1007
	};

	private static final int[] APP_INSTALL_ASSET_IDS = {
		2004,
		2007,
		2002,
		2009
	};

	static {
		BitmapFactory.addDecoder(DECODER);
	}

	/**
	 * Null until one of the loaded callbacks runs; while null, getAction gives null and
	 * performClick does nothing, but registerView dereferences it.
	 */
	private com.google.ads.formats.NativeAd m_ad;

	private String m_title;
	private String m_description;
	private String m_summary;
	private Drawable m_icon;
	private Drawable m_image;
	private double m_rating;

	/**
	 * An instance field, so a failure reaches this view's notifyFailure; success arrives only
	 * through the two loaded callbacks.
	 */
	private final AdListener LISTENER = new AdListener() {
		@Override
		public void onAdFailedToLoad(int error) {
			Log.d("Google", "Ad failed (error=" + error + ")");
			notifyFailure();
		}
	};

	public GoogleNativeAd(int id) {
		super(id, "Google");
	}

	@Override
	public int getBackgroundColor(boolean isInverted) {
		return getResources().getColor(!isInverted ? R.color.native_background : R.color.native_background_inverse);
	}

	@Override
	public String getTitle() {
		return m_title;
	}

	@Override
	public String getDescription() {
		return m_description;
	}

	@Override
	public String getSummary() {
		return m_summary;
	}

	@Override
	public String getIconUrl() {
		return asUrl(m_icon);
	}

	@Override
	public String getImageUrl() {
		return asUrl(m_image);
	}

	@Override
	public float getRating() {
		return (float) m_rating;
	}

	@Override
	public String getAction() {
		return getCallToAction(m_ad);
	}

	/**
	 * Every clickable sends its clicks to onClick, which maps the view id to an asset; the
	 * impression is recorded as soon as the view is registered.
	 */
	@Override
	public void registerView(View view, View[] clickables) {
		for (View clickable : clickables) {
			clickable.setOnClickListener(this);
		}

		m_ad.recordImpression();
	}

	@Override
	public void unregisterView(View view, View[] clickables) {
		for (View clickable : clickables) {
			clickable.setOnClickListener(null);
			clickable.setClickable(false);
		}
	}

	/*****************
	 * NativeAd asset indexes
	 *****************/

	private static final int ASSET_TITLE = 0;
	private static final int ASSET_IMAGE = 1;
	private static final int ASSET_ACTION = 2;
	private static final int ASSET_ATTRIBUTION = 3;

	/******************
	 * OnClickListener *
	 ******************/

	@Override
	public void onClick(View view) {
		// Ids not listed are ignored. Image and preview both map to ASSET_IMAGE (index 1), action
		// and more to ASSET_ACTION (index 2), and performClick turns the index into the asset id
		// for the ad's type.
		switch (view.getId()) {
		case R.id.title:
			performClick(m_ad, ASSET_TITLE);
			break;
		case R.id.image:
		case R.id.preview:
			performClick(m_ad, ASSET_IMAGE);
			break;
		case R.id.action:
		case R.id.more:
			performClick(m_ad, ASSET_ACTION);
			break;
		}
	}

	@Override
	public String getInformationMessage() {
		return hasAttribution(m_ad) ? getAttributionText(m_ad) : getResources().getString(R.string.edito_sponsored);
	}

	@Override
	public Drawable getInformationIcon() {
		return hasAttribution(m_ad) ? resize(getAttributionIcon(m_ad), dip(16), dip(16)) : getResources().getDrawable(R.drawable.ic_adchoices);
	}

	@Override
	public void showInformation() {
		if (hasAttribution(m_ad)) {
			performClick(m_ad, ASSET_ATTRIBUTION);
		} else {
			openBrowser("https://support.google.com/adsense/troubleshooter/1631343?hl=en");
		}
	}

	/**
	 * One loader accepts either ad format and delivers whichever arrives to this object; the
	 * subclass decides how the request is sent.
	 */
	@Override
	protected void load(String unitId) {
		AdLoader.Builder builder = new AdLoader.Builder(getContext(), unitId);
		builder = builder.forContentAd(this);
		builder = builder.forAppInstallAd(this);
		builder = builder.withAdListener(LISTENER);

		AdLoader loader = builder.build();
		loadAd(loader);
	}

	protected abstract void loadAd(AdLoader loader);

	/*********************************
	 * NativeContentAd.OnContentAdLoadedListener *
	 *********************************/

	@Override
	public void onContentAdLoaded(NativeContentAd ad) {
		Log.d("Google", "Content ad loaded");

		m_title = ad.getAdvertiser();
		m_description = ad.getHeadline();
		m_summary = ad.getBody();
		m_icon = ad.getLogo();
		m_image = ad.getImage();
		m_rating = 0.0;

		// m_ad is set before notifySuccess so a listener that reads getAction or registers views
		// right then sees this ad.
		m_ad = ad;

		notifySuccess();
	}

	/*************************
	 * OnAppInstallAdLoadedListener *
	 *************************/

	@Override
	public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
		Log.d("Google", "App install ad loaded");

		m_title = ad.getHeadline();
		m_description = ad.getBody();
		// Store and price are joined with a dash, e.g. store X and price 0.99 give "X - 0.99"; a
		// null part shows up as the text null.
		m_summary = ad.getStore() + " - " + ad.getPrice();
		m_icon = ad.getIcon();
		m_image = ad.getImage();
		m_rating = ad.getStarRating();

		m_ad = ad;

		notifySuccess();
	}

	/**
	 * Keys the drawable by its hash code and stores its bitmap for the decoder; null gives null,
	 * and anything but a BitmapDrawable makes the cast throw ClassCastException. The same drawable
	 * always yields an equal key, so a repeat call replaces the entry.
	 */
	private static String asUrl(Drawable d) {
		if (d == null) {
			return null;
		}
		String url = "native://" + d.hashCode();
		BITMAPS.put(url, ((BitmapDrawable) d).getBitmap());
		return url;
	}

	private int dip(int size) {
		// Converts dp to pixels with truncation: 16 dp is 24 px at density 1.5 and 32 px at
		// density 2.0.
		return (int) (size * getResources().getDisplayMetrics().density);
	}

	private Drawable resize(Drawable d, int w, int h) {
		return new CenterDrawable(d, 2, w, h);
	}

	private static String getCallToAction(com.google.ads.formats.NativeAd ad) {
		return ad instanceof NativeAppInstallAd ? ((NativeAppInstallAd) ad).getCallToAction() : null;
	}

	/**
	 * The index picks from the table matching the ad's type; an ad of neither type, including
	 * null, gets no click.
	 */
	private static void performClick(com.google.ads.formats.NativeAd ad, int id) {
		if (ad instanceof NativeContentAd) {
			ad.performClick(CONTENT_ASSET_IDS[id]);
		}

		if (ad instanceof NativeAppInstallAd) {
			ad.performClick(APP_INSTALL_ASSET_IDS[id]);
		}
	}

	private static boolean hasAttribution(com.google.ads.formats.NativeAd ad) {
		return false;
	}

	private static String getAttributionText(com.google.ads.formats.NativeAd ad) {
		return (ad instanceof NativeContentAd) ? ((NativeContentAd) ad).getAttributionText() : (ad instanceof NativeAppInstallAd) ?
			((NativeAppInstallAd) ad).getAttributionText() : null;
	}

	private static Drawable getAttributionIcon(com.google.ads.formats.NativeAd ad) {
		return (ad instanceof NativeContentAd) ? ((NativeContentAd) ad).getAttributionIcon() : (ad instanceof NativeAppInstallAd) ?
			((NativeAppInstallAd) ad).getAttributionIcon() : null;
	}

	/*******
	 * AdMob *
	 *******/

	public static class AdMob extends GoogleNativeAd {

		public AdMob() {
			super(1);
		}

		public static void getDefaultParams(String[] params) {
			params[0] = "ca-app-pub-3940256099942544/2247696110";
			params[1] = null;
		}

		@Override
		protected void loadAd(AdLoader loader) {
			// Sends a standard AdRequest carrying the location from getLocation; DoubleClick below
			// differs only in using PublisherAdRequest.
			loader.loadAd(new AdRequest.Builder().setLocation(getLocation()).build());
		}
	}

	/***************
	 * DoubleClick *
	 ***************/

	public static class DoubleClick extends GoogleNativeAd {

		public DoubleClick() {
			super(40);
		}

		public static void getDefaultParams(String[] params) {
			params[0] = "/6499/example/native";
			params[1] = null;
		}

		@Override
		protected void loadAd(AdLoader loader) {
			loader.loadAd(new PublisherAdRequest.Builder().setLocation(getLocation()).build());
		}
	}
}
