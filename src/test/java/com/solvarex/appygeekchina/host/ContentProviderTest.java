/*
 * Queries, inserts and deletes topics, and reads articles and search results through the app's
 * content provider, the way another app's ContentResolver does. Each resolver call goes through
 * Hosts.binderCall, so it runs on a separate thread and not on the main one, and column drains a
 * cursor into one column's values and closes it. The test first checks the reads, then inserts a
 * topic and deletes two with one call, checking the topic list after each write.
 */
package com.solvarex.appygeekchina.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.solvarex.appygeekchina.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The partner data API (content.RemoteContentProvider), as another app queries it through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {
	/**
	 * The provider's authority; each query appends a path such as /topics or /articles/2011.
	 */
	private static final String CONTENT = "content://com.solvarex.appygeekchina.content";
	private AppStart run;

	@After
	public void close() {
		run.close();
	}

	@Test
	public void topicsArticlesSearchAndFavourites() throws Exception {
		// A plain AppStart launched once from the launcher, not the home setup the screen tests
		// use.
		run = new AppStart();
		run.launch(AppStart.launcher());
		ContentResolver resolver = run.app.getContentResolver();
		assertTrue(column(query(resolver, Uri.parse(CONTENT + "/topics"), null, null, null, null), "Name").contains("China"));
		// The size parameter caps the list at two rows, which must be the topic's first two
		// articles in this order.
		List<String> titles = column(query(resolver, Uri.parse(CONTENT + "/articles/2011?size=2"), null, null, null, null), "Title");
		assertEquals(List.of("Phone makers promise seven years of updates", "Five cameras compared in low light"), titles);
		// A partial query, Econ, must still find the Economy topic.
		assertTrue(column(query(resolver, Uri.parse(CONTENT + "/search?q=Econ"), null, null, null, null), "Name").contains("Economy"));

		ContentValues economy = new ContentValues();
		economy.put("Id", 2003);
		economy.put("Name", "Economy");
		Hosts.binderCall(() -> resolver.insert(Uri.parse(CONTENT + "/topics"), economy));
		assertTrue(column(query(resolver, Uri.parse(CONTENT + "/topics"), null, null, null, null), "Name").contains("Economy"));
		// Both ids go in a single selection argument, so one delete must remove Economy (2003) and
		// China (2001).
		Hosts.binderCall(() -> resolver.delete(Uri.parse(CONTENT + "/topics"), null, new String[] { "(2003,2001)" }));
		List<String> topics = column(query(resolver, Uri.parse(CONTENT + "/topics"), null, null, null, null), "Name");
		assertFalse(topics.contains("Economy") || topics.contains("China"));
	}

	/**
	 * Wraps ContentResolver.query in binderCall so the provider is entered off the main thread.
	 */
	private static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] args, String order) throws Exception {
		return Hosts.binderCall(() -> resolver.query(uri, projection, selection, args, order));
	}

	/**
	 * Reads the named column of every row; an empty cursor gives an empty list, and a missing
	 * column makes getColumnIndexOrThrow throw IllegalArgumentException. The cursor is closed
	 * before returning, so it is used up.
	 */
	private static List<String> column(Cursor cursor, String name) {
		List<String> values = new ArrayList<>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
		}
		cursor.close();
		return values;
	}
}
