/*
 * Exercises the core screens, each reached from Home after a launch from the launcher. The home()
 * helper sets run and waits for Home. The drawer helper searches both drawer lists, and the tap
 * helper clicks the row of any AdapterView that shows a given text, then follows. Some tests call
 * activity handlers or lifecycle methods directly, since AppStart never pauses or resumes earlier
 * screens. One test also installs packages and resets a provider through NewProcess, so the app
 * looks them up again. close() stops the server only when a test got as far as creating run.
 */
package com.solvarex.appygeekchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;

import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.social.FacebookActivity;
import com.solvarex.appygeekchina.social.TwitterActivity;
import com.solvarex.appygeekchina.social.WeChatActivity;
import com.solvarex.appygeekchina.social.WeiboActivity;
import com.solvarex.appygeekchina.widget.Cloud3dView;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Core screens, jobs 1-8: each from the launcher against the CMS replacement (stubs/cms data.xml). */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
	private AppStart run;

	@After
	public void close() {
		if (run != null)
			run.close();
	}

	private HomeActivity home() throws Exception {
		// AppStart.home launches from the launcher and skips the first-run wizard. reach then
		// follows up to ten more rounds and asserts that Home is on screen.
		run = AppStart.home();
		return (HomeActivity) AppStart.reach(run, HomeActivity.class);
	}

	/** Opens the navigation drawer of the activity and taps the entry with this label. */
	private void drawer(BaseActivity activity, String label) {
		activity.openNavigationDrawer();
		// Lets the drawer's opening run before its lists are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Searches the first list, then the second; the first matching row wins.
		for (int id : new int[] { R.id.drawer_list1, R.id.drawer_list2 }) {
			ListView list = (ListView) activity.findViewById(id);
			if (tap(list, label))
				return;
		}
		throw new AssertionError("no drawer entry " + label);
	}

	/** Taps the row of the list that shows this text. */
	private boolean tap(AdapterView<?> list, String text) {
		// Returns false when no row holds exactly this text; on a match it clicks the row and
		// follows.
		for (int i = 0; i < list.getCount(); i++) {
			// getChildAt takes an index relative to the first visible position: with position 3
			// first on screen, position 5 is child 2. A position off screen yields null, and its
			// row is then built from the adapter.
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (row == null)
				row = list.getAdapter().getView(i, null, list);
			if (AppStart.texts(row).contains(text)) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				run.follow();
				return true;
			}
		}
		return false;
	}

	@Test
	public void searchTopicsByText() throws Exception {
		home().onClick(R.id.search);
		run.follow();
		// no speech recognizer on this device: the app hides its voice button
		assertEquals(View.GONE, run.activity.findViewById(R.id.speak).getVisibility());
		AutoCompleteTextView edit = (AutoCompleteTextView) run.activity.findViewById(R.id.edit);
		edit.setText("pho");
		// Following lets the suggestion filter run, so the popup is showing before it is checked.
		run.follow();
		assertTrue(edit.isPopupShowing());
		assertEquals("Smartphones", ((Tag) edit.getAdapter().getItem(0)).name);
		// Selecting and completing the first suggestion opens that topic's flow.
		edit.setListSelection(0);
		edit.performCompletion();
		run.follow();
		assertTrue(run.activity instanceof FlowActivity);
		assertTrue(run.texts().contains("Phone makers promise seven years of updates"));
	}

	/** Taps a topic of the catalog's Tech tab, then goes back to Home (stopped under the catalog); returns Home's texts. */
	private List<String> toggleInCatalog(HomeActivity home, String topic, boolean checked) {
		drawer(home, "Catalog");
		CatalogActivity catalog = (CatalogActivity) run.activity;
		assertTrue(run.texts().containsAll(List.of("News", "Tech", "Lifestyle")));
		// Index 1 selects the second tab, Tech, whose grid is the second child of the categories
		// view.
		catalog.onTabChanged(1);
		run.follow();
		GridView tech = (GridView) ((ViewGroup) catalog.findViewById(R.id.categories)).getChildAt(1);
		assertTrue(tap(tech, topic));
		// The check read is the grid's second child, so the tapped topic is expected at that
		// position.
		assertEquals(checked, ((CheckedTextView) tech.getChildAt(1).findViewById(R.id.check)).isChecked());
		// AppStart never pauses Home when a screen starts above it. Home is therefore taken
		// through pause, stop, restart, start and resume by hand, so the code that runs when it
		// comes back redraws its favourites.
		catalog.finish();
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(home);
		instrumentation.callActivityOnStop(home);
		instrumentation.callActivityOnRestart(home);
		instrumentation.callActivityOnStart(home);
		instrumentation.callActivityOnResume(home);
		run.activity = home;
		run.follow();
		return AppStart.texts(home.getWindow().getDecorView());
	}

	@Test
	public void catalogAddsAndRemovesFavourites() throws Exception {
		HomeActivity home = home();
		// The first tap adds the topic to Home; the second removes it, while other favourites
		// stay.
		assertTrue(toggleInCatalog(home, "Internet", true).contains("Internet"));
		List<String> texts = toggleInCatalog(home, "Internet", false);
		assertFalse(texts.contains("Internet"));
		assertTrue(texts.contains("Smartphones"));
	}

	@Test
	public void cloudShowsRelatedTopics() throws Exception {
		drawer(home(), "China");
		((FlowActivity) run.activity).onClick(R.id.tags);
		run.follow();
		CloudActivity activity = (CloudActivity) run.activity;
		activity.findViewById(R.id.flat).performClick();
		run.follow();
		Cloud3dView cloud = (Cloud3dView) activity.findViewById(R.id.cloud);
		List<String> tags = new ArrayList<>();
		// Three presses of the right key move the cloud; the tag under focus is read after each
		// press, and both expected topics must turn up among the three.
		for (int i = 0; i < 3; i++) {
			cloud.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			tags.add(cloud.getCurrentTag().name);
		}
		assertTrue(tags.toString(), tags.containsAll(List.of("Economy", "World")));
	}

	@Test
	public void drawerOpensEachScreen() throws Exception {
		HomeActivity home = home();
		Object[][] entries = { { "My account", AccountActivity.class }, { "Follow people", AccountActivity.class },
			{ "Saved articles", FlowActivity.class }, { "Catalog", CatalogActivity.class }, { "China", FlowActivity.class },
			{ "Settings", SettingsActivity.class }, { "Help", HelpActivity.class } };
		// Each label is tapped from Home's drawer, and the screen that opens must be exactly the
		// class paired with it.
		for (Object[] entry : entries) {
			drawer(home, (String) entry[0]);
			assertEquals(entry[1], run.activity.getClass());
		}
		drawer(home, "World");
		// Going Home from another screen's drawer finishes that screen, uncovering the Home below
		// it.
		drawer((BaseActivity) run.activity, "Home");
		assertTrue(run.activity.isFinishing()); // back to Home, below it
	}

	@Test
	public void shareSheetReachesInAppTargets() throws Exception {
		HomeActivity home = home();
		// Installed after the start, so the share provider must be reset before their targets can
		// appear.
		for (String name : new String[] { "com.tencent.mm", "com.sina.weibo" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		// the apps come after the start: the share targets the start listed are looked up again, as a new process would
		NewProcess.reset("com.solvarex.appygeekchina.social.ShareProvider");
		drawer(home, "World");
		assertTrue(tap((ListView) run.activity.findViewById(R.id.list), "Leaders meet for the regional summit"));
		BaseActivity news = (BaseActivity) run.activity;
		Object[][] targets = { { "Facebook", FacebookActivity.class }, { "Twitter", TwitterActivity.class },
			{ "WeChat", WeChatActivity.class }, { "Moments", WeChatActivity.Moments.class }, { "Weibo", WeiboActivity.class } };
		for (Object[] target : targets) {
			// Each target opened a screen of its own, so the run is pointed back at the article
			// before sharing again.
			run.activity = news;
			news.onClick(R.id.share);
			run.follow();
			assertTrue(run.texts().toString(), run.texts().containsAll(List.of("Share with", "Facebook", "Twitter", "WeChat", "Moments", "Weibo")));
			// The share sheet is the first AdapterView inside the dialog.
			assertTrue(tap((AdapterView<?>) AppStart.findClass(run.dialog().getWindow().getDecorView(), AdapterView.class), (String) target[0]));
			assertEquals(target[1], run.activity.getClass());
			// Each target has its own way to back out; the screen must then finish.
			if (run.activity instanceof TwitterActivity)
				run.activity.findViewById(android.R.id.content).performClick(); // the user leaves the login form
			else if (run.activity instanceof WeiboActivity)
				run.dialog().cancel(); // the stand-in has no Weibo app: the user declines to download it
			run.follow();
			assertTrue(target[0] + " did not take its cancel path", run.activity.isFinishing());
		}
	}

	@Test
	public void commentCountsFollowTheReplacement() throws Exception {
		drawer(home(), "World");
		ListView list = (ListView) run.activity.findViewById(R.id.list);
		List<String> commented = null, silent = null;
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built from the adapter, so rows off screen are checked too.
			List<String> row = AppStart.texts(list.getAdapter().getView(i, null, list));
			if (row.contains("Trade talks resume after a two-month pause"))
				commented = row;
			if (row.contains("Leaders meet for the regional summit"))
				silent = row;
		}
		// String.valueOf puts the row's texts in the failure message.
		assertTrue(String.valueOf(commented), commented.contains("2 comments"));
		assertNotNull(silent);
		// Checked over all the row's texts joined together, so that no text mentions a comment at
		// all.
		assertFalse(silent.toString(), silent.toString().contains("comment"));
	}
}
