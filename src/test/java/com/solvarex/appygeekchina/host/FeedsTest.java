/*
 * Calls the app's two launcher feed entry points the way their hosts do. For the left page, a
 * local provider registered under the host's authority collects the rows the app's bound service
 * writes, and the service's callback count is checked against them; installing a launcher package
 * then turns the page off. For BlinkFeed, the plugin's annotation names the provider classes,
 * inject builds each one and fills its context field, and the filter and timeline calls run off
 * the main thread through Hosts.binderCall. The Before method starts the app from the launcher for
 * every test.
 */
package com.solvarex.appygeekchina.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.galdador.android.leftpage.common.IDataProviderFetch;
import com.galdador.android.leftpage.common.IDataProviderFetchResult;
import com.galdador.leftpage.DataProviderService;
import com.galdador.leftpage.Leftpage;
import com.htc.blinkfeed.annotation.BlinkFeedPlugin;
import com.htc.blinkfeed.annotation.Inject;
import com.htc.blinkfeed.plugin.NRPlugin;
import com.htc.blinkfeed.plugin.NRTimelineProvider;
import com.htc.blinkfeed.provider.FilterProvider;
import com.solvarex.appygeekchina.AppStart;
import com.solvarex.appygeekchina.cms.News;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The phone makers' launcher feeds, called as their hosts call them. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
	private AppStart run;

	@Before
	public void start() throws Exception {
		run = new AppStart();
		run.launch(AppStart.launcher());
	}

	@After
	public void close() {
		run.close();
	}

	/** The Acer launcher's left-page storage, which the app's service fills. */
	public static class LeftPageStorage extends ContentProvider {
		/**
		 * Static, so rows outlive a single test; acerLeftPage clears it before registering the
		 * provider.
		 */
		static final List<ContentValues> ROWS = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public int bulkInsert(Uri uri, ContentValues[] values) {
			// Keeps every row written and reports the count written, which is what the callback's
			// DataUpdateCount is compared with.
			ROWS.addAll(List.of(values));
			return values.length;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void acerLeftPage() throws Exception {
		LeftPageStorage.ROWS.clear();
		// Registered under the authority the app's service writes to, so its bulk inserts land in
		// ROWS.
		Robolectric.setupContentProvider(LeftPageStorage.class, "com.galdador.android.leftpage.provider");
		// Creates the service, binds it and turns the returned binder into the AIDL interface, as
		// a host does after binding.
		IDataProviderFetch service = IDataProviderFetch.Stub.asInterface(Robolectric.buildService(DataProviderService.class, new Intent()).create().get().onBind(new Intent()));
		// A one-slot array lets the anonymous callback hand its result back to the test.
		Bundle[] result = new Bundle[1];
		service.invokeDataFetch(new Bundle(), new IDataProviderFetchResult.Stub() {
			@Override
			public void completeDataFetch(boolean success, ComponentName component, Bundle data) {
				result[0] = data;
			}
		});
		// Lets the app finish the work the fetch started before the rows are read.
		run.follow();
		List<String> titles = new ArrayList<>();
		for (ContentValues row : LeftPageStorage.ROWS) {
			titles.add(row.getAsString("Title"));
		}
		assertTrue(titles.contains("Earthquake felt in the south-west, no damage reported"));
		// The count the service reports must equal the rows it wrote.
		assertEquals(LeftPageStorage.ROWS.size(), result[0].getInt("DataUpdateCount"));
		// a launcher without the left page leaves it off
		PackageInfo launcher = new PackageInfo();
		launcher.packageName = "com.galdador.android.home";
		shadowOf(run.app.getPackageManager()).installPackage(launcher);
		// With this launcher package installed, Leftpage.isEnabled must report the page off.
		assertFalse(Leftpage.isEnabled(run.app));
	}

	@Test
	public void htcBlinkFeed() throws Exception {
		// the BlinkFeed host reads the plugin's annotation, makes its providers and injects their context
		BlinkFeedPlugin plugin = NRPlugin.class.getAnnotation(BlinkFeedPlugin.class);
		// The filter provider's class comes from the plugin annotation, as the host would read it.
		FilterProvider filters = inject(plugin.filterProvider());
		NRTimelineProvider timeline = (NRTimelineProvider) inject(plugin.timelineProvider());
		// Four filters are expected.
		assertEquals(4, (int) Hosts.binderCall(() -> filters.listFilters(null).size())); // the favourite topics
		List<String> titles = new ArrayList<>();
		// Asks the timeline for two news items with this key; the titles must come back in this
		// order.
		for (News news : Hosts.binderCall(() -> timeline.getNews("2001;China;1", 2))) {
			titles.add(news.title);
		}
		assertEquals(List.of("Earthquake felt in the south-west, no damage reported", "New subway line cuts commute by half"), titles);
	}

	/**
	 * Builds the provider with its public no-argument constructor, then sets each public field
	 * annotated Inject with the name context to the app; getFields covers inherited public fields
	 * too, and other fields are left untouched.
	 */
	private <T> T inject(Class<T> provider) throws Exception {
		T instance = provider.getConstructor().newInstance();
		for (Field field : provider.getFields()) {
			if (field.isAnnotationPresent(Inject.class) && "context".equals(field.getAnnotation(Inject.class).name())) {
				field.set(instance, run.app);
			}
		}
		return instance;
	}
}
