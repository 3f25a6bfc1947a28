/*
 * Base for ad network views. A static table maps numeric ids to implementation classes, with bit
 * 0x200 marking affiliation variants, and the factories build instances by reflection. Each
 * instance serves one request: request() calls the subclass's load(), the subclass reports through
 * notifySuccess or notifyFailure, and the listener hears only the first outcome. Interstitials
 * also get a 5-second timeout that counts as failure. All instances share a static application
 * context, set by the first constructor call or by getDefaultParams.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.content.res.Resources;
import android.ext.app.Activity;
import android.ext.location.LocationManager;
import android.ext.support.ConfigurationCompat;
import android.ext.util.Config;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.location.Location;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class AdvertView {
	// keys with bit 0x200 set are affiliation views
	private static final SparseArray<Class> CLASSES = new SparseArray<Class>();
	static {
		CLASSES.put(1, GoogleAdsAdvertView.AdMob.class);
		CLASSES.put(513, NativeAdAffiliationView.AdMob.class);
		CLASSES.put(14, InMobiAdvertView.class);
		CLASSES.put(17, MoPubAdvertView.class);
		CLASSES.put(25, SmartAdvertView.class);
		CLASSES.put(27, MoceanAdvertView.class);
		CLASSES.put(31, GoogleAdsAdvertView.SearchAds.class);
		CLASSES.put(40, GoogleAdsAdvertView.DoubleClick.class);
		CLASSES.put(552, NativeAdAffiliationView.DoubleClick.class);
		CLASSES.put(46, FacebookAdvertView.class);
		CLASSES.put(558, NativeAdAffiliationView.Facebook.class);
		CLASSES.put(51, YahooAdvertView.class);
		CLASSES.put(563, NativeAdAffiliationView.Yahoo.class);
		CLASSES.put(565, OutbrainAffiliationView.class);
		CLASSES.put(566, MelsadexAdvertView.class);
		CLASSES.put(567, MisaVoAffiliationView.class);
		CLASSES.put(568, NativeAdAffiliationView.Cheetah.class);
		CLASSES.put(57, YandexAdvertView.class);
		CLASSES.put(-1, FakeAdvertView.class);
		CLASSES.put(99, TestAdvertView.class);
		CLASSES.put(611, TestAffiliationView.class);
	}

	/**
	 * Set once and shared; getContext, getResources and isTablet read it, so it stays null until
	 * an instance or getDefaultParams sets it.
	 */
	private static Context m_context;

	private int m_id, m_type;
	private int m_backgroundColor = -1;
	private String m_name;

	private ArrayList<String> m_keywords;
	private Object m_tag;

	private Activity m_activity;
	private AdvertListener m_listener;

	private long m_start = 0;
	private final Handler m_handler = new Handler();
	private int m_result = -2; // [ -2 => NOT TESTED | -1 => TESTING | 0 => SUCCESS | 1 => FAILURE | 2 => TIMEOUT ]

	protected AdvertView(Activity activity, int id, String name, int type) {
		if(m_context == null)
			m_context = activity.getApplicationContext();
		m_activity = activity;
		m_id = id;
		m_name = name;
		m_type = type;
	}

	/**
	 * Only positive keys count, so the fake view (-1) is excluded. The 0x200 bit selects the group
	 * and is stripped from the result. Example: 558 is listed as 46 when affiliation is true. Only
	 * the n collected ids are kept.
	 */
	static int[] getAvailableIds(boolean affiliation) {
		int[] ids = new int[CLASSES.size()];
		int n = 0;
		for(int i=0; i<ids.length; i++) {
			int id = CLASSES.keyAt(i);
			if(id > 0 && ((id & 0x200) != 0) == affiliation)
				ids[n++] = id & ~0x200;
		}
		return IntArray.trim(ids, n);
	}
	
	/**
	 * Re-adds the 0x200 bit for affiliations and strips the class-name suffixes. An id with no
	 * class makes clazz null, and this throws.
	 */
	static String getName(int id, boolean affiliation) {
		Class clazz = CLASSES.get(affiliation ? (id | 0x200) : id);
		return clazz.getSimpleName().replace("AffiliationView", "").replace("AdvertView", "");
	}
	
	/**
	 * Any failure, including an unknown id or a missing (Activity, int) constructor, is logged and
	 * yields a FakeAdvertView, so the result is never null.
	 */
	public static AdvertView createAdvertView(Activity activity, int id, int type) {
		AdvertView adview;
		try {
			Class clazz = CLASSES.get(id);
			if(clazz != null) {
				Constructor constructor = clazz.getConstructor(Activity.class, int.class);
				adview = (AdvertView) constructor.newInstance(activity, type);
			} else {
				throw new RuntimeException("Unknown advert ID " + id);
			}
		} catch(Throwable e) {
			Log.e(e);
			adview = new FakeAdvertView(activity, type);
		}
		return adview;
	}

	/**
	 * Unlike createAdvertView, this returns null on any failure.
	 */
	public static AffiliationView createAffiliationView(Context context, int id) {
		AffiliationView adview = null;
		try {
			Class clazz = CLASSES.get(id | 0x200);
			if(clazz != null) {
				Constructor constructor = clazz.getConstructor(Context.class);
				adview = (AffiliationView) constructor.newInstance(context);
			} else {
				throw new RuntimeException("Unknown advert ID " + id);
			}
		} catch(Throwable e) {
			Log.e(e);
		}
		return adview;
	}

	public static String[] getDefaultParams(Context context, int id, int type) {
		final String[] params = new String[2];
		if(m_context == null)
			m_context = context.getApplicationContext();
		// These four types are served by affiliation classes, so the lookup uses the id with the
		// 0x200 bit set.
		if(type == 256 || type == 512 || type == 1024 || type == 2048)
			id |= 0x200;
		try {
			Class clazz = CLASSES.get(id);
			if(clazz != null) {
				// Calls the class's static getDefaultParams(String[], int), which fills params in
				// place; on failure the fake view's defaults fill it instead.
				final Method method = clazz.getMethod("getDefaultParams", String[].class, int.class);
				method.invoke(null, params, type);
			} else {
				throw new RuntimeException("Unknown advert ID " + id);
			}
		} catch(Throwable e) {
			Log.e(e);
			FakeAdvertView.getDefaultParams(params, type);
		}
		return params;
	}

	static boolean isTablet() {
		return m_context != null && Config.isTablet(m_context);
	}

	public Context getContext() {
		return m_context;
	}

	public Activity getActivity() {
		return m_activity;
	}

	public Resources getResources() {
		return m_context.getResources();
	}

	public int getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public int getType() {
		return m_type;
	}

	/**
	 * Banners (type 1) are refined by screen layout size: below 3 stays 1, 3 gives 3 and anything
	 * larger gives 4. Example: a size of 4 returns 4. Other types are returned unchanged.
	 */
	public int getFullType() {
		int type = 1;
		if(m_type == 1) {
			int screenSize = ConfigurationCompat.screenLayoutSize(getContext());
			if(screenSize >= 3)
				type = (screenSize == 3 ? 3 : 4);
		} else {
			type = m_type;
		}
		return type;
	}

	public boolean isInterstitial() {
		return m_type == 0;
	}

	public void setKeywords(ArrayList<String> keywords) {
		m_keywords = keywords;
	}
	
	public ArrayList<String> getKeywords() {
		return m_keywords;
	}
	
	public Location getLocation() {
		return LocationManager.getLocation(getContext());
	}

	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	}
	
	/**
	 * A LinearLayout parent needs LinearLayout params. The copy constructor only keeps size and
	 * margins, so gravity is copied across by hand.
	 */
	private ViewGroup.LayoutParams updateLayoutParams(ViewGroup parent, ViewGroup.LayoutParams lp) {
		if(parent instanceof LinearLayout && lp instanceof FrameLayout.LayoutParams) {
			LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams((FrameLayout.LayoutParams) lp);
			_lp.gravity = ((FrameLayout.LayoutParams) lp).gravity;
			lp = _lp;
		}
		return lp;
	}
	
	public void attach(ViewGroup parent) {
		attach(parent, -1);
	}
	
	public void attach(ViewGroup parent, int index) {
		attach(parent, index, generateDefaultLayoutParams());
	}
	
	/**
	 * Skips a view that is missing or already has a parent, so repeated attach calls add it only
	 * once.
	 */
	public void attach(ViewGroup parent, int index, ViewGroup.LayoutParams lp) {
		if(getView() != null && getView().getParent() == null)
			parent.addView(getView(), index, updateLayoutParams(parent, lp));
	}
	
	/**
	 * Errors from destroy are only logged so the view is still removed. Clearing the activity
	 * makes isDestroyed true and stops the interstitial pause/resume calls.
	 */
	public void detach() {
		try {
			destroy();
		} catch(Throwable e) {
			Log.e(e);
		}
		if(getView() != null && getView().getParent() != null) {
			ViewGroup parent = (ViewGroup) getView().getParent();
			parent.removeView(getView());
		}
		m_activity = null;
	}

	public void pause() {
		// Do nothing
	}

	protected void destroy() {
		// Do nothing
	}
	
	public boolean isDestroyed() {
		return m_activity == null;
	}

	public void setBackgroundColor(int backgroundColor) {
		m_backgroundColor = backgroundColor;
	}

	public int getBackgroundColor() {
		return m_backgroundColor;
	}

	public void setVisibility(int visibility) {
		if(getView() != null)
			getView().setVisibility(visibility);
	}

	public void setTag(Object tag) {
		m_tag = tag;
	}

	public Object getTag() {
		return m_tag;
	}

	/**
	 * Single use: the state moves from -2 to -1 before load so that a notify fired during load is
	 * accepted. Anything thrown, including the second-call check, is reported as a failure.
	 */
	public void request(String adSpaceId, String label) {
		try {
			if(m_result != -2)
				throw new IllegalStateException("AdvertView request() method cannot be called twice.");
			m_result = -1;
			m_start = System.currentTimeMillis();
			load(adSpaceId, label);

			if(isInterstitial())
				m_handler.postDelayed(_TIMEOUT, 5000); // 5 seconds timeout for interstitial ads
		} catch(Throwable e) {
			Log.e(e);
			notifyFailure();
		}
	}

	public int getRequestTime() {
		return (int) (System.currentTimeMillis() - m_start);
	}

	protected void post(Runnable runnable) {
		m_handler.post(runnable);
	}

	protected void postDelayed(Runnable runnable, long delay) {
		m_handler.postDelayed(runnable, delay);
	}

	/**
	 * Runs inline on the UI thread and otherwise posts to m_handler, which is bound to the looper
	 * of the thread that built this view.
	 */
	protected void runOnUiThread(Runnable runnable) {
		if(!Config.isOnUiThread())
			post(runnable);
		else
			runnable.run();
	}
	
	public boolean isTimeout() {
		return m_result == 2;
	}

	/**
	 * Fires only while no result has arrived (-2 or -1). It marks a timeout and reports failure,
	 * so a later success or failure is only logged.
	 */
	private final Runnable _TIMEOUT = new Runnable() {
		public void run() {
			if(m_result <= -1) {
				m_result = 2;
				callFailure();
			}
		}
	};

	private void callSuccess() {
		if(m_listener != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						m_listener.onSuccess(AdvertView.this);
					} catch(Throwable e) {
						Log.e(e);
					}
				}
			});
		}
	}

	private void callFailure() {
		if(m_listener != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						m_listener.onFailure(AdvertView.this);
					} catch(Throwable e) {
						Log.e(e);
					}
				}
			});
		}
	}

	/**
	 * Only the first outcome reaches the listener; the pending timeout is dropped either way.
	 */
	protected void notifySuccess() {
		if(m_result <= -1) {
			m_result = 0;
			callSuccess();
		} else {
			Log.d("Advert OK (after timeout)");
		}
		m_handler.removeCallbacks(_TIMEOUT);
	}

	protected void notifyFailure() {
		if(m_result <= -1) {
			m_result = 1;
			callFailure();
		} else {
			Log.d("Advert KO (after timeout)");
		}
		m_handler.removeCallbacks(_TIMEOUT);
	}

	/**
	 * Looks up the no-argument method declared on activityClass, makes it accessible and calls it
	 * on activity, logging any failure.
	 */
	private static void invoke(final Activity activity, final String methodName, final Class activityClass) {
		try {
			final Method method = activityClass.getDeclaredMethod(methodName);
			method.setAccessible(true);
			method.invoke(activity);
		} catch(Throwable e) {
			Log.e(e);
		}
	}
	
	/**
	 * While an interstitial covers the screen, the activity's own onPause is invoked, and
	 * notifyInterstitialHidden below invokes onResume. Both are skipped once detached.
	 */
	protected void notifyInterstitialShown() {
		runOnUiThread(new Runnable() {

			public void run() {
				if(m_activity != null) {
					invoke(m_activity, "onPause", Activity.class);
				}
			}
		});
	}

	protected void notifyInterstitialHidden() {
		runOnUiThread(new Runnable() {

			public void run() {
				if(m_activity != null) {
					invoke(m_activity, "onResume", Activity.class);
				}
			}
		});
	}
	
	public void setListener(AdvertListener listener) {
		m_listener = listener;
	}

	protected abstract View getView();
	protected abstract void load(String adSpaceId, String label);
}
