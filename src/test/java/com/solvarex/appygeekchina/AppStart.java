package com.solvarex.appygeekchina;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.ext.preference.Preferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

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
	/** Every activity started, in order (AppStart doesn't pause one when the next starts). */
	public final List<Activity> activities = new ArrayList<>();
	/** The app's config keeps the server's address for the life of the process (the test JVM): later starts reuse it. */
	private static int s_port;

	public AppStart() throws Exception {
		NewProcess.reset();
		// s_port is 0 on the first start in the JVM; later starts ask for the same port, so the
		// address the app's config kept still holds.
		server = CmsServer.start(s_port);
		s_port = server.getPort();
		// Written with commit before any launch, so the app reads the replacement's address from
		// its first start.
		Preferences.getSharedPreferences(app).edit().putString("cms_url", server.getUrl()).commit();
	}

	/** Starts the app from the launcher and goes on to Home, past the first-run wizard if it shows. */
	public static AppStart home() throws Exception {
		AppStart run = new AppStart();
		run.home(launcher());
		return run;
	}

	/** Launches the intent and goes on to Home, past the first-run wizard if it shows. */
	public Activity home(Intent intent) {
		launch(intent);
		// Skips one wizard screen only, with its later button.
		if (activity instanceof WizardActivity) {
			activity.findViewById(R.id.later).performClick();
			follow();
		}
		return activity;
	}

	public static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Launches the activity that the intent resolves to, then follows the activities it starts. */
	public Activity launch(Intent intent) {
		start(intent);
		return follow();
	}

	/** Lets the loopers and the app's background tasks run until all is quiet; starts each activity started meanwhile. */
	public Activity follow() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		ThreadPoolExecutor images = (ThreadPoolExecutor) android.ext.graphics.BitmapFactory.DEFAULT_EXECUTOR;
		long quietSince = System.currentTimeMillis();
		// Ends after 30 s at most, or after one second with no activity started and no task
		// running or queued.
		long end = quietSince + 30000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
			// Each round moves the main looper 100 ms of virtual time, so delayed posts run; the
			// real sleep below leaves time for the background threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				start(next);
			}
			if (next != null || busy(tasks) || busy(images)) {
				quietSince = System.currentTimeMillis();
			}
			sleep(20);
		}
		return activity;
	}

	private static boolean busy(ThreadPoolExecutor executor) {
		// Running and queued tasks both count; a pool with an empty queue may still be at work.
		return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
	}

	private void start(Intent intent) {
		if (intent.getComponent() == null) {
			// An implicit intent is resolved as the system does; one that resolves to nothing
			// fails on info.
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup takes the activity through create, start and resume, as a launch does.
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			activities.add(activity);
		}
		catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Clicks the view that shows the text, or the nearest parent that handles clicks. */
	public void click(String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text, view);
		// Climbs to the first parent with a click listener; list rows have none and are clicked
		// through their AdapterView instead.
		while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		if (view.hasOnClickListeners()) {
			view.performClick();
		}
		else {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		}
		follow();
	}

	/** The view that shows the text, in the part of the tree that is shown. */
	static View find(View view, String text) {
		return find(view, true, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	/** The shown view with this id. */
	static View find(View view, int id) {
		// Only the view's own visibility is checked, not that of its parents.
		return find(view, false, v -> v.getId() == id && v.getVisibility() == View.VISIBLE);
	}

	static View findClass(View view, Class<?> cls) {
		return find(view, false, cls::isInstance);
	}

	/** The first view of the tree that matches; with shown, the views that are not visible and theirs are passed over. */
	private static View find(View view, boolean shown, Predicate<View> match) {
		// A view that is not visible hides its whole subtree, even views that would match.
		if (shown && view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), shown, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void click(AppStart run, int id) {
		find(run.activity.getWindow().getDecorView(), id).performClick();
		run.follow();
	}

	/** Follows the app until it shows the given screen (the start's background work may take several rounds). */
	static Activity reach(AppStart run, Class<?> screen) {
		// Ten rounds at most, then the assertion reports the screen reached.
		for (int i = 0; i < 10 && !screen.isInstance(run.activity); i++) {
			run.follow();
		}
		assertTrue(run.activity + " is no " + screen.getSimpleName(), screen.isInstance(run.activity));
		return run.activity;
	}

	static Activity open(AppStart run, String link, Class<?> screen) {
		run.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		return reach(run, screen);
	}

	/** Taps the preview (picture or video) of the flow's row that shows this title. */
	public void preview(Activity flow, String title) {
		View row = find(flow.getWindow().getDecorView(), title);
		// The title must sit inside a row that holds a preview; past the root, getParent is no
		// longer a View and the cast fails.
		while (find(row, R.id.preview) == null) {
			row = (View) row.getParent();
		}
		find(row, R.id.preview).performClick();
		follow();
	}

	/** The last started screen of this class (one that the app covered, with a tutorial for example). */
	public Activity last(Class<?> screen) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (screen.isInstance(activities.get(i))) {
				return activities.get(i);
			}
		}
		return null;
	}

	/** Goes back from the finished screen to the one that started it for its result, handing the result as Android does. */
	public void back(Activity to) {
		assertTrue(activity + " goes on", activity.isFinishing());
		// The finished screen's result reaches the starting screen's onActivityResult, as the
		// platform hands it.
		shadowOf(to).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		activity = to;
		follow();
	}

	/** The page that the CMS replacement serves at this address. */
	public String page(String url) throws IOException {
		// Only pages of the CMS replacement are fetched.
		assertTrue(url, url.startsWith(server.getUrl() + "/"));
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Presses the positive button of the dialog on screen, as a user accepting it. */
	public void accept() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow();
	}

	public Dialog dialog() {
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one is closed.
		return dlg != null && dlg.isShowing() ? dlg : null;
	}

	/** The texts shown in the activity's window, and in the dialog on top of it. */
	public List<String> texts() {
		List<String> texts = texts(activity.getWindow().getDecorView());
		if (dialog() != null) {
			collect(dialog().getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** Whether the window or the dialog on top shows a text that holds the given one. */
	public boolean shows(String text) {
		for (String shown : texts()) {
			if (shown.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** The texts that a view and the views in it show. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Views that are not visible hide their subtree; empty texts are left out.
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

	/** Draws the view for a second, as the screen does: a slider scrolls as it draws. */
	public static void frames(View view) {
		// The view must have been laid out: a zero width or height makes createBitmap throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		// 20 frames of 50 ms give one second.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			view.draw(canvas);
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
			// Sets the interrupt flag again, so the interruption is not lost for the caller.
			Thread.currentThread().interrupt();
		}
	}
}
