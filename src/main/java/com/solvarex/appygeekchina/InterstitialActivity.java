/*
 * Shows one advert in a full-window layout over a progress layout, then finishes with a result
 * code telling whether it loaded. onCreate checks if the first advert is a video interstitial,
 * then picks the theme and fullscreen mode and passes the adverts to setupAdvert. A load marks the
 * screen to close on the next resume, and a failure closes it through a zero-delay post. Static
 * counters let callers skip a set number of interstitial requests.
 */
package com.solvarex.appygeekchina;

import android.content.Intent;
import android.ext.util.Log;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.solvarex.appygeekchina.advert.AdvertView;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Advert;

import java.util.ArrayList;

public class InterstitialActivity extends BaseActivity {
	
	private boolean m_video = false;
	private boolean m_close = false;
	
	private boolean m_success = false;
	
	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle state, Object[] args) {
		// A null or empty list leaves m_video false, and the list goes to setupAdvert unchanged.
		ArrayList<Advert> adverts = (ArrayList<Advert>) args[0];
		if (adverts != null && adverts.size() > 0) {
			m_video = adverts.get(0).type.equalsIgnoreCase("VideoInterstitial");
		}
		if (isNightMode() || m_video) setTheme(R.style.Theme_Black_Dialog);
		
		if (m_video) setWindowFullscreen(true);
		
		setContentView(R.layout.progress);
		addContentView(R.layout.interstitial);
		
		// When setupAdvert returns false, the screen closes at once with result -2 because
		// m_success is still false. The progress indicator shows only for non-video adverts.
		if (!setupAdvert(R.id.interstitial, adverts, null, false))
			onInterstitialClosed();
		else if (!m_video)
			showProgress(true);
	}
	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);
		
		// m_close is set after a load by scheduleCloseInterstitial(-1), so the next resume closes
		// the screen. A resume that follows this activity's own startActivity with advert id 25 is
		// skipped once.
		if (m_close && !isStarting()) {
			onInterstitialClosed();
			m_close = false;
		}
	}
	@Override
	protected void onDestroy() {
		// Runs onPause first when the activity was not paused, so destruction always comes after a
		// pause.
		if (!isPaused()) onPause();
		super.onDestroy();
	}
	
	/**
	 * Add an inflated layout filling the window
	 */
	
	public void addContentView(int resId) {
		View view = getLayoutInflater().inflate(resId, null, false);
		this.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	@Override
	public boolean isDialog() {
		return false;
	}
	
	/**
	 * Re-display capping
	 */
	
	private static int m_count = 0;
	
	public static void initCapping() {
		m_count = 1;
	}
	/**
	 * Each call while the count is positive uses up one skip and returns true. After resetCapping
	 * with a setting of 3 the count is 2, so two requests are skipped and the third goes ahead.
	 */
	public static boolean isCapping() {
		boolean capping = false;
		
		if (m_count > 0) {
			Log.d("Skipped interstitial request!");
			m_count--; capping = true;
		}
		return capping;
	}
	public static void resetCapping() {
		// A setting of 0 or 1 gives -1 or 0, so nothing is skipped.
		m_count = (API.getInt("interstitial_capping")-1);
	}
	
	/**
	 * Starting screen capping
	 */
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		m_starting = true;
	}
	private boolean isStarting() {
		// The flag is cleared whatever the result, so only the first resume after startActivity
		// can be held back.
		boolean starting = (m_starting && getAdvert() != null && getAdvert().id == 25);
		m_starting = false;
		return starting;
	}
	private boolean m_starting = false;
	
	/**
	 * Display progress indicator
	 */
	
	private void showProgress(boolean show) {
		View viewProgress = findViewById(R.id.progress);
		viewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Schedule closing of the interstitial (-1 waits for resume)
	 */
	
	private void scheduleCloseInterstitial(int delay) {
		// Does nothing once destroyed. Otherwise it hides the progress indicator first.
		if (!isDestroyed()) {
			onInterstitialShown();
			
			m_close = true;
			// A delay of -1 leaves closing to onResume. Any other delay posts a check of m_close,
			// so a back press or an earlier close in onResume stops a second close.
			if (delay != -1) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isDestroyed() && m_close) {
							onInterstitialClosed();
							m_close = false;
						}
					};
				}, delay);
			}
		}
	}
	
	/**
	 * Advert callbacks
	 */
	
	@Override
	protected void onAdvertLoaded(AdvertView adview, int type) {
		// Makes onInterstitialClosed report RESULT_OK. Only the counter for the kind of advert
		// shown is reset.
		m_success = true;
		
		if (!m_video)
			resetCapping();
		else
			VideoActivity.resetCapping();
		
		View viewInterstitial = findViewById(R.id.interstitial);
		viewInterstitial.setVisibility(View.VISIBLE);
		viewInterstitial.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_enter));
		
		super.onAdvertLoaded(adview, type);
		
		scheduleCloseInterstitial(-1);
	}
	@Override
	protected void onAdvertFailed(AdvertView adview, int type) {
		super.onAdvertFailed(adview, type);
		
		scheduleCloseInterstitial(0);
	}
	
	/**
	 * Callback on interstitial success/failure
	 */
	
	protected void onInterstitialShown() {
		showProgress(false);
	}
	protected void onInterstitialClosed() {
		// -2 signals that no advert loaded.
		setResult(m_success ? RESULT_OK : -2);
		finish();
	}
	@Override
	public void onBackPressed() {
		// Clearing m_close turns any pending posted close into a no-op.
		m_close = false;
		
		setResult(RESULT_CANCELED);
		finish();
	}
}
