/*
 * Runs the app's launch sequence as a numbered state machine. Each step either waits on a dialog,
 * callback, permission or ad and then calls nextState, or reports that it did nothing so setState
 * moves straight on. The plain splash plays an entry animation whose end starts step 0, while the
 * Transparent subclass starts at once and is the only one that may carry a wrapped intent to
 * launch. Sessions start through public static helpers that fetch the API session, record stats,
 * update a session counter in HomeActivity's preferences and start background services. The last
 * step opens the wrapped intent, the wizard or the home screen, or just finishes for background
 * launches.
 */
package com.solvarex.appygeekchina;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.content.IntentUtils;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.support.PermissionChecker;
import android.ext.util.Log;
import android.ext.view.animation.SimpleAnimationListener;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.priletro.PrileTro;
import com.facebook.android.helpers.FbClient;
import com.google.now.NowClient;
import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.adapters.cards.Cards;
import com.solvarex.appygeekchina.advert.MelsadexAdvertView;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.notifs.Notifications;
import com.solvarex.appygeekchina.offline.Offline;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.BaseTask;
import com.solvarex.appygeekchina.widget.Disclaimer;
import com.solvarex.appygeekchina.widget.RatingDialog;

import java.util.ArrayList;

public class SplashActivity extends InterstitialActivity {

	/**
	 * An empty subclass tested by isTransparent; it switches onCreate to the deeplink layout with
	 * no animation and lets the wrapped intent extra be read.
	 */
	public static class Transparent extends SplashActivity {
		// Empty
	}

	/**
	 * The activity to launch in the final step; it stays null unless this is the Transparent
	 * splash and the extra is present.
	 */
	private Intent m_intent = null;
	private String m_source = null;

	/**
	 * Index of the current step, from 0 (disclaimer) to 6 (start intent); nextState advances it by
	 * one.
	 */
	private int m_state = 0;
	/**
	 * Set once in onCreate; when true it skips the permission request and the interstitial and
	 * sends the final step to the wizard.
	 */
	private boolean m_wizard = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] instanceState) {
		// only the app's own, unexported Transparent splash is handed an intent to start
		m_intent = isTransparent() ? IntentUtils.getIntentExtra(getIntent(), "intent", getClassLoader()) : null;
		m_source = getIntent().getStringExtra("source");
		m_wizard = WizardActivity.isRequired(this) || WizardActivity.isPending(this);

		// Marks the wizard pending only for a normal foreground launch with nothing else to open.
		if(m_intent == null && !"background".equals(m_source) && m_wizard){
			WizardActivity.setPending(this, true);
		}

		if(isTransparent()){
			setContentView(R.layout.deeplink);
			setState(0);
		}else{
			setContentView(R.layout.splash);
			startAnimation();
		}
	}

	/**
	 * Steps whose helper returns false (update check, permissions, interstitial) chain
	 * synchronously into the next case, and the others advance later from a callback. A value
	 * above 6 matches no case and does nothing.
	 */
	private void setState(int state){
		switch(state){
			case 0: // showDisclaimer
				m_state = 0;
				showDisclaimer();
				break;
			case 1: // startSession
				m_state = 1;
				startSession();
				break;
			case 2: // checkUpdate
				m_state = 2;
				if(!checkUpdate()){
					setState(3);
				}
				break;
			case 3: // deepLink
				m_state = 3;
				startDeepLink(0);
				break;
			case 4: // requestPermissions
				m_state = 4;
				if(!requestPermissions()){
					setState(5);
				}
				break;
			case 5: // showInterstitial
				m_state = 5;
				if(!showInterstitial()){
					setState(6);
				}
				break;
			case 6: // startIntent
				m_state = 6;
				startIntent();
				break;
		}
	}

	private void nextState(){
		setState(m_state + 1);
	}
	
	private boolean isTransparent(){
		return this instanceof Transparent;
	}

	private void startAnimation() {
		findViewById(R.id.rainbow).setVisibility(isRainbow() ? View.VISIBLE : View.GONE);
		findViewById(R.id.sponsor).setVisibility(isRainbow() ? View.VISIBLE : View.GONE);
		// The publisher line is shown only when the publisher name differs from the app name.
		findViewById(R.id.publisher).setVisibility(!getPublisherName().equals(getAppName()) ? View.VISIBLE : View.GONE);

		((TextView) findViewById(R.id.version)).setText(getAppVersion());

		// The icon slides up from one own-height below its place over 500 ms. Only this animation
		// has an end listener, so the state machine starts when the icon lands, not when the
		// baseline or sponsor animations finish.
		Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
			Animation.RELATIVE_TO_SELF, 1, Animation.ABSOLUTE, 0);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		anim.setAnimationListener(new SimpleAnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				setState(0);
			}

		});

		Animation anim2 = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
			Animation.RELATIVE_TO_SELF, -1, Animation.ABSOLUTE, 0);
		anim2.setInterpolator(anim.getInterpolator());
		anim2.setDuration(anim.getDuration());

		Animation anim3 = new AlphaAnimation(0, 1);
		anim3.setInterpolator(new AccelerateInterpolator());
		anim3.setDuration(500);

		findViewById(R.id.icon).startAnimation(anim);
		findViewById(R.id.baseline).startAnimation(anim2);
		findViewById(R.id.sponsor).startAnimation(anim3);
	}

	private void showDisclaimer(){
		Disclaimer.show(this, NEXT);
	}

	/**
	 * A single callback instance passed to the disclaimer and to the session helpers so that each
	 * of them advances this splash by one step.
	 */
	private Runnable NEXT = new Runnable(){
		
		@Override
		public void run(){
			nextState();
		}

	};

	/**
	 * The stored version defaults to the current one, so the first run records update as false.
	 * For example, stored "1.2" with current "1.3" sets update to true until a later session finds
	 * both equal. The install version is written on every session, which keeps the legacy estimate
	 * once it has been computed.
	 */
	private static void incSessionCount(Activity context){
		SharedPreferences prefs = Preferences.getSharedPreferences(context, HomeActivity.class);
		int count = prefs.getInt("sessions", 0);
		int version = getInstallVersion(context);
        String currentVersion = context.getAppVersion();
        String lastVersion = prefs.getString("version", currentVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sessions", count + 1);
		editor.putInt("install", version);
        editor.putString("version", currentVersion);
        editor.putBoolean("update", !lastVersion.equals(currentVersion));
		editor.apply();
	}

	public static int getSessionCount(Context context){
		return Preferences.getSharedPreferences(context, HomeActivity.class).getInt("sessions", 0);
	}

    public static boolean isUpdateSession(Context context){
        return Preferences.getSharedPreferences(context, HomeActivity.class).getBoolean("update", false);
    }

	public static int getInstallVersion(Context context){
		SharedPreferences prefs = Preferences.getSharedPreferences(context, HomeActivity.class);
		int version = prefs.getInt("install", 0);

		// Zero means no install version has been recorded yet.
		if(version == 0){
			version = getLegacyVersion(context, prefs);
		}
		return version;
	}

	/**
	 * With no "version" key it takes the current versionCode. Otherwise it infers a value from
	 * older keys: no "bounce" gives 500, "bounce" without "changelog" gives 400, and both give
	 * 300.
	 */
	private static int getLegacyVersion(Context context, SharedPreferences prefs){
		if(!prefs.contains("version")){
			return getPackageInfo(context).versionCode;
		}else{
			if(!prefs.contains("bounce")){
				return 500;
			}else{
				if(!prefs.contains("changelog")){
					return 400;
				}else{
					return 300;
				}
			}
		}
	}

	private void startSession(){
		startSessionInternal(this, NEXT, m_source);
	}

	/**
	 * The wizard-required flag is cleared immediately, before the disclaimer callback runs the
	 * session.
	 */
	public static void startSession(final BaseActivity context, final Runnable next, final String source){
		Disclaimer.show(context, new Runnable(){

			@Override
			public void run(){
				startSessionInternal(context, next, source);
			}

		});
		WizardActivity.setRequired(context, false);
	}

	/**
	 * With no user id the session must be fetched before the flow continues; otherwise the fetch
	 * runs in the background and the flow proceeds at once.
	 */
	private static void startSessionInternal(BaseActivity context, final Runnable next, final String source){
		if(API.getUserId() == null){
			startSyncSession(context, next, source);
		}else{
			startAsyncSession(context, next, source);
		}
	}

	private static void startSyncSession(final BaseActivity context, final Runnable next, final String source){
		final long start = System.currentTimeMillis();

		// The outcome is delivered through publishProgress, with null meaning success.
		// onSessionStarted runs in both cases, but on failure an error is shown and next is never
		// run, so the sequence stops there.
		new BaseTask<Exception>(context){

			@Override
			protected void doInBackground(){
				try{
					API.getSession(context, source);
					publishProgress(null);
				}catch(Exception e){
					publishProgress(e);
				}
			}

			@Override
			protected void onProgressUpdate(Exception e){
				onSessionStarted(context, start, source);
				if(e != null){
					Log.e(e);
					context.showErrorMessage(Log.getThrowableString(e), true);
				}else{
					next.run();
				}
			}

		}.execute();
	}

	/**
	 * onSessionStarted and next run right after execute, without waiting for getSession, and an
	 * exception from the background fetch is not seen here.
	 */
	private static void startAsyncSession(final BaseActivity context, Runnable next, final String source){
		long start = System.currentTimeMillis();

		new SimpleAsyncTask(){

			@Override
			protected void doInBackground() throws Exception{
				API.getSession(context, source);
			}

		}.execute();
		
		onSessionStarted(context, start, source);
		next.run();
	}

	/**
	 * Order matters here. The install stat fires while the count is still 0, before
	 * incSessionCount. isUpdateSession then reads the flag just written, because apply updates the
	 * in-memory preferences immediately.
	 */
	private static void onSessionStarted(BaseActivity context, long start, String source){
		Stats.onOpenSession(context, start, (source == null) ? "launcher" : source);
		startServices(context);

		if(getSessionCount(context) == 0){
			Stats.onInstall(context);
		}
		incSessionCount(context);

        RatingDialog.onSessionStart(context, isUpdateSession(context));
		if(context instanceof SplashActivity){
			Stats.onOpenSplash();
		}

                if(isUpdateSession(context)){
                        Blinkfeed.onSubscriptionChanged(context, false);
                }
	}

	/**
	 * Neither branch advances the state machine: the splash finishes after opening the store
	 * details or, without a market, after the warning's action opens the download URL.
	 */
	private void downloadApp() {
		if(!isMarketSupported(this)) {
			showWarningMessage(getString(R.string.install_app), new Runnable() {
				
				@Override
				public void run() {
					SplashActivity.this.platformRequest(API.getUrl("download"));
					SplashActivity.this.finish();
				}
			});
		} else {
			openDetails(this);
			finish();
		}
	}
	
	/**
	 * Dot-separated parts are compared numerically, and the shorter version is padded with "0".
	 * For example, "2.10" against "2.9" returns 1, and "1.0" against "1" returns 0. If either part
	 * is not a number, the two parts are compared as strings.
	 */
	private static int compareVersions(String a, String b){
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for(int i = 0; i < Math.max(pa.length, pb.length); i++){
			String sa = (i < pa.length) ? pa[i].trim() : "0";
			String sb = (i < pb.length) ? pb[i].trim() : "0";
			int c;
			try{
				long la = Long.parseLong(sa);
				long lb = Long.parseLong(sb);
				c = (la < lb) ? -1 : ((la == lb) ? 0 : 1);
			}catch(NumberFormatException e){
				c = sa.compareTo(sb);
			}
			if(c != 0){
				return c;
			}
		}
		return 0;
	}

	/**
	 * Returns true only when the dialog is shown. Later or cancel advances the sequence, while Now
	 * leaves through downloadApp. A null released version skips the check.
	 */
	private boolean checkUpdate(){
		boolean check = false;

		String appVersionReleased = API.getAppVersion();
		String appVersionInstalled = getAppVersion();
		if(appVersionReleased != null && compareVersions(appVersionInstalled, appVersionReleased) < 0){
			showDialog(new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_update_app_title))
				.setMessage(getString(R.string.update_app))
				.setPositiveButton(R.string.now, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which){
						downloadApp();
					}

				})
				.setNegativeButton(R.string.later, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which){
						nextState();
					}

				})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog){
						nextState();
					}

				})
				.create(), "update");
			check = true;
		}
		return check;
	}

	/**
	 * Providers are tried in order: Facebook at index 0, then PrileTro at 1. A null result from
	 * each moves to the next index, and any other index advances the state.
	 */
	private void startDeepLink(int version){
		switch(version){
			case 0:
				startFacebookDeepLink();
				break;
			case 1:
				startPrileTroDeepLink();
				break;
			default:
				nextState();
				break;
		}
	}

	private void startFacebookDeepLink(){
		new FbClient(API.getString("facebook")).getAppLinkUrl(this, (getSessionCount() == 1), new FbClient.AppLinkUrlListener(){

			@Override
			public void onResult(String appLinkUrl){
				if(appLinkUrl != null){
					startDeepLink("Facebook", appLinkUrl);
				}else{
					startDeepLink(1);
				}
			}

		});
	}

	private void startPrileTroDeepLink(){
		new PrileTro(this).getDeepLink(getString(R.string.app_scheme), (getSessionCount() == 1), new PrileTro.DeepLinkListener(){

			@Override
			public void onResult(String deepLinkURL){
				if(deepLinkURL != null){
					startDeepLink("PrileTro", deepLinkURL);
				}else{
					startDeepLink(2);
				}
			}

		});
	}

	/**
	 * Both wizard flags are cleared and the splash finishes, so the deep link replaces every
	 * remaining step, including the wizard.
	 */
	private void startDeepLink(String type, String deepLinkURL){
		Log.d("Opening " + type + " deep link URL " + deepLinkURL);
		WizardActivity.setRequired(this, false);
		WizardActivity.setPending(this, false);
		platformRequest(deepLinkURL);
		finish();
	}

	/**
	 * Coarse location is requested only outside the wizard and for non-premium users. Whatever the
	 * result, the listener advances the sequence.
	 */
	private boolean requestPermissions(){
		boolean request = false;

		if(!m_wizard && !isPremium()){
			requestPermission("android.permission.ACCESS_COARSE_LOCATION", new PermissionChecker.OnRequestPermissionResultListener(){

				@Override
				public void onRequestPermissionResult(String permission, int res){
					nextState();
				}

			});

			request = true;
		}
		return request;
	}

	private void showProgress(boolean show){
		findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns true only when setupAdvert succeeds. The progress view then stays until
	 * onInterstitialShown, and the sequence resumes from onInterstitialClosed.
	 */
	private boolean showInterstitial(){
		boolean interstitial = false;

		if(m_wizard){
			interstitial = false;
		}else if(isPremium()){
			interstitial = false;
		}else{
			addContentView(R.layout.interstitial);
			initCapping();
	
			// Any launcher overlay flag selects the "LauncherInterstitial" placement; otherwise
			// "Full" is used.
			boolean overlay = isLeftpage() || isBlinkfeed() || isMinus1() || isWiko();
			ArrayList<Advert> adverts = API.getAdverts(this, overlay ? "LauncherInterstitial" : "Full");

			if(!setupAdvert(R.id.interstitial, adverts, null, false)){
				interstitial = false;
			}else{
				showProgress(true);
				interstitial = true;
			}
		}
		return interstitial;
	}

	@Override
	protected void onInterstitialShown(){
		updateSystemUiColors();
		showProgress(false);
	}
	
	@Override
	protected void onInterstitialClosed(){
		updateSystemUiColors();
		nextState();
	}

	private void updateSystemUiColors(){
		// Only the Transparent splash on API 21 or later gets black status and navigation bars.
		if(isTransparent()) if(Config.API_LEVEL >= 21){
			getWindow().setStatusBarColor(0xFF000000);
			getWindow().setNavigationBarColor(0xFF000000);
		}
	}
	
	private static void refreshBilling(Context context){
		getBillingClient(context).refresh(null);
	}

	private static void refreshToken(final Context context){
		if(!isChina()){
			NowClient.refreshToken(context, new NowClient.RefreshListener(){

				@Override
				public boolean isRefreshTokenValid(){
					return API.isRefreshTokenValid(context);
				}

				@Override
				public void sendAuthCode(String authCode) throws Exception{
					API.setAuthCode(context, authCode);
				}

			});
		}
	}
	
	/**
	 * Account sync and the native-ad prefetch need a BaseActivity; other contexts still get
	 * billing, token, capping, cards, notifications and offline setup.
	 */
	public static void startServices(Context context){
		refreshBilling(context);
		refreshToken(context);

		if(context instanceof BaseActivity){
			AccountManager.sync(context);

			BaseActivity activity = (BaseActivity) context;
			activity.prefetchNativeAds(API.getAdverts(context, "NativeAd"));
		}
		MelsadexAdvertView.resetCapping();
		Cards.initialize(context);
		Notifications.startService(context);
		Offline.startService(context);
	}

	/**
	 * The wrapped intent receives the launch source. Background launches just finish with the open
	 * animations reversed, and every other launch fades into the wizard or the home screen.
	 */
	private void startIntent(){
		if(m_intent != null){
			m_intent.putExtra("source", m_source);
			startActivity(m_intent);
			finish();
		}else if("background".equals(m_source)){
			setWindowAnimations(0, 0, R.anim.activity_open_exit, R.anim.activity_open_enter);
			finish();
		}else{
			if(m_wizard){
				startActivity(WizardActivity.class, null, 0, m_source);
				overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
				finish();
			}else{
				startActivity(HomeActivity.class, null, 0, m_source);
				overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
				finish();
			}
		}
	}
	
}
