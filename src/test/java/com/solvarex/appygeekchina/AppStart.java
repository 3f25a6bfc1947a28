package com.solvarex.appygeekchina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.ext.preference.Preferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cmsstub.CmsServer;

/**
 * Starts the app as Android does, under Robolectric, against the CMS replacement on a free loopback port: the
 * app's server setting points at it, an activity is launched from an intent, the loopers run, and each activity
 * that the app starts is followed.
 */
public class AppStart {
	public final Application app = RuntimeEnvironment.getApplication();
	public final CmsServer server;
	public Activity activity;

	public AppStart() throws Exception {
		server = CmsServer.start(0);
		Preferences.getSharedPreferences(app).edit().putString("cms_url", server.getUrl()).commit();
		// Robolectric keeps static fields between tests: forget the session of a test before (its server is gone)
		for (String name : new String[] { "REGION_ID", "USER_ID" }) {
			java.lang.reflect.Field field = com.solvarex.appygeekchina.cms.API.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Launches the activity that the intent resolves to, then follows the activities it starts. */
	public Activity launch(Intent intent) {
		start(intent);
		return follow();
	}

	/** Lets the loopers and the app's background work run; starts each activity started meanwhile. */
	public Activity follow() {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 20000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				start(next);
				quietSince = System.currentTimeMillis();
			}
			else {
				sleep(20);
			}
		}
		return activity;
	}

	private void start(Intent intent) {
		if (intent.getComponent() == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, intent).setup().get();
		}
		catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses the positive button of the dialog on screen, as a user accepting it. */
	public void accept() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow();
	}

	public Dialog dialog() {
		Dialog dlg = ShadowDialog.getLatestDialog();
		return dlg != null && dlg.isShowing() ? dlg : null;
	}

	/** The texts shown in the activity's window, and in the dialog on top of it. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		if (dialog() != null) {
			collect(dialog().getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	public void close() {
		server.stop();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
