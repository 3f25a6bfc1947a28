/*
 * Runs one ad network loader. request records a start time and calls prefetch, which creates a
 * NativeAds.Loader on first use and posts load to the activity's UI thread. Results are then read
 * from that Loader's shared queue. Subclasses implement the single load and report through
 * notifySuccess or notifyFailure, which feed the same queue.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.location.LocationManager;
import android.ext.util.Log;
import android.location.Location;

import com.solvarex.appygeekchina.cms.News;

import java.util.Collections;
import java.util.List;

public abstract class NativeAdLoader {

	private Context m_context;
	private int m_id;
	private String m_name;

	private NativeAds.Loader m_loader = null;
	private long m_start = 0;

	protected NativeAdLoader(Context context, int id, String name) {
		// Keeps the application context rather than the context that was passed in.
		m_context = context.getApplicationContext();
		m_id = id;
		m_name = name;
	}

	public Context getContext() {
		return m_context;
	}

	public int getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public Location getLocation() {
		return LocationManager.getLocation(getContext());
	}

	public void prefetch(Activity activity, final String adSpaceId, final int size) {
		// Created once, on the first prefetch, so later calls with another adSpaceId still feed
		// the first space's queue; the notify methods need this to have run.
		if (m_loader == null) {
			m_loader = new NativeAds.Loader(this, adSpaceId);
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					load(adSpaceId, size);
				} catch (Throwable e) {
					Log.e(e);
					notifyFailure();
				}
			}
		});
	}

	public News request(Activity activity, String adSpaceId) {
		List<News> ads = request(activity, adSpaceId, 1);

		// An empty result list gives null.
		return ads.size() > 0 ? ads.get(0) : null;
	}

	public List<News> request(Activity activity, String adSpaceId, int size) {
		m_start = System.currentTimeMillis();

		prefetch(activity, adSpaceId, size);

		return m_loader.getResults(size);
	}

	public int getRequestTime() {
		// Milliseconds since the last request call.
		return (int) (System.currentTimeMillis() - m_start);
	}

	protected abstract void load(String adSpaceId);

	/**
	 * By default issues size single loads; each is expected to call a notify method once.
	 */
	protected void load(String adSpaceId, int size) {
		for (int i = 0; i < size; ++i) {
			load(adSpaceId);
		}
	}

	protected void notifySuccess(NativeAd ad) {
		notifySuccess(Collections.singletonList(ad));
	}

	protected void notifySuccess(List<NativeAd> ads) {
		m_loader.setResults(ads);
	}

	protected void notifyFailure() {
		// Adds nothing: Loader.setResults ignores null.
		m_loader.setResults(null);
	}
}
