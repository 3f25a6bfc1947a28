/*
 * Plays the launcher for the app's home-screen widgets: the single-article widget, the list and
 * the stack. Each test creates widgets through ShadowAppWidgetManager, runs the configure activity
 * to pick a topic, reads the views the provider pushed, follows a click into the app and deletes
 * the widgets. configure(), adapter() and delete() stand for the launcher's steps, and each ends
 * with run.follow() or Hosts.runServices so that queued work is done before the assertions. A
 * deletion is checked through WidgetConfig, whose tagId must read back as the default 0.
 */
package com.solvarex.appygeekchina.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solvarex.appygeekchina.AppStart;
import com.solvarex.appygeekchina.NewsActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.appwidget.WidgetConfig;
import com.solvarex.appygeekchina.appwidget.v11.WidgetAdapter;
import com.solvarex.appygeekchina.appwidget.v11.WidgetListConfigurator;
import com.solvarex.appygeekchina.appwidget.v11.WidgetListProvider;
import com.solvarex.appygeekchina.appwidget.v11.WidgetService;
import com.solvarex.appygeekchina.appwidget.v11.WidgetStackConfigurator;
import com.solvarex.appygeekchina.appwidget.v11.WidgetStackProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

/** The home-screen widgets, as the launcher (AppWidgetManager, widget broadcasts, clicks) drives them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private AppStart run;

	/** The app has a session, as after its first start. */
	@Before
	public void start() throws Exception {
		run = new AppStart();
		run.launch(AppStart.launcher());
	}

	@After
	public void close() {
		run.close();
	}

	@Test
	public void singleArticleWidget() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(run.app));
		// The widget starts with its loading layout; the provider's later update replaces it.
		int id = widgets.createWidget(com.solvarex.appygeekchina.appwidget.v3.WidgetProvider.class, R.layout.widget_loading);
		configure(id, com.solvarex.appygeekchina.appwidget.v3.WidgetConfigurator.class, "China");
		assertTrue(AppStart.texts(widgets.getViewFor(id)).contains("Earthquake felt in the south-west, no damage reported"));

		// Clicking the content view fires its pending intent; once the started services have run,
		// the front activity must be NewsActivity showing that story.
		widgets.getViewFor(id).findViewById(R.id.content).performClick();
		Hosts.runServices(run);
		assertEquals(NewsActivity.class, run.activity.getClass());
		assertTrue(run.texts().contains("Earthquake felt in the south-west, no damage reported"));

		delete(id, com.solvarex.appygeekchina.appwidget.v3.WidgetProvider.class);
	}

	@Test
	public void listAndStackWidgets() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(run.app));
		int list = widgets.createWidget(WidgetListProvider.class, R.layout.widget_list_loading);
		int stack = widgets.createWidget(WidgetStackProvider.class, R.layout.widget_stack_loading);
		configure(list, WidgetListConfigurator.class, "Smartphones");
		configure(stack, WidgetStackConfigurator.class, "China");
		assertTrue(AppStart.texts(widgets.getViewFor(list)).contains("Smartphones"));
		assertTrue(widgets.getViewFor(stack).findViewById(R.id.stack) != null);

		// Mode 1 serves the stack; position 0 is the same first China story the single widget
		// shows.
		RemoteViewsService.RemoteViewsFactory items = adapter(stack, 1);
		assertTrue(texts(items, 0).contains("Earthquake felt in the south-west, no damage reported"));
		items = adapter(list, 0);
		assertTrue(texts(items, 1).contains("Five cameras compared in low light"));

		// The click carries what a list row would, with mode 0 as in adapter(list, 0) and the id
		// taken from the factory for position 1, so it matches the cameras row.
		Intent click = new Intent(run.app, WidgetService.class).setAction("widget.intent.action.ITEM_CLICK")
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, list).putExtra("widget.intent.extra.MODE", 0)
			.putExtra("widget.intent.extra.ITEM_TYPE", 1).putExtra("widget.intent.extra.ITEM_POSITION", 1)
			.putExtra("widget.intent.extra.ITEM_ID", items.getItemId(1));
		run.app.startService(click);
		Hosts.runServices(run);
		assertTrue(run.texts().contains("Five cameras compared in low light"));

		delete(list, WidgetListProvider.class);
		delete(stack, WidgetStackProvider.class);
	}

	/** The launcher opens the widget's configure activity; the user picks the topic. */
	private void configure(int id, Class<?> configurator, String topic) throws Exception {
		run.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(run.app, configurator).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		ListView topics = null;
		// Polls up to 20 times for the topic dialog, with a run.follow() after each miss; if it
		// never appears, topics stays null and getCount throws, failing the test.
		for (int i = 0; i < 20 && topics == null; i++) {
			topics = run.dialog() instanceof AlertDialog ? ((AlertDialog) run.dialog()).getListView() : null;
			if (topics == null) {
				run.follow();
			}
		}
		// Every row equal to topic is clicked; if none matches, nothing is clicked and the later
		// assertions fail.
		for (int i = 0; i < topics.getCount(); i++) {
			if (topic.equals(topics.getItemAtPosition(i))) {
				shadowOf(topics).performItemClick(i);
			}
		}
		Hosts.runServices(run);
	}

	/** The launcher binds the widget's RemoteViewsService, as its collection view does. */
	private RemoteViewsService.RemoteViewsFactory adapter(int id, int mode) {
		Intent intent = new Intent(run.app, WidgetAdapter.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("widget.intent.extra.MODE", mode);
		RemoteViewsService.RemoteViewsFactory factory = new WidgetAdapter() {
			{
				// The service is not built by Robolectric, so the anonymous subclass attaches the
				// app context itself; attachBaseContext is protected and callable only from a
				// subclass.
				attachBaseContext(run.app);
			}
		}.onGetViewFactory(intent);
		// onCreate and then onDataSetChanged, as a collection host calls them, load the items
		// before getViewAt is used.
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	private List<String> texts(RemoteViewsService.RemoteViewsFactory factory, int position) {
		RemoteViews views = factory.getViewAt(position);
		// The RemoteViews are inflated with no parent, and their texts are collected.
		return AppStart.texts(views.apply(run.app, null));
	}

	private void delete(int id, Class<? extends AppWidgetProvider> provider) throws Exception {
		// setClass aims the broadcast at the given provider only.
		run.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(run.app, provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		run.follow();
		Hosts.runServices(run);
		assertEquals(0, WidgetConfig.getInt(run.app, id, "tagId", 0));
	}
}
