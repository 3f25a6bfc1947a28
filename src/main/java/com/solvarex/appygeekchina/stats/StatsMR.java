/*
 * Buffers user activity records (shares, comments, saves, ratings, favourite tags) as lines in a
 * local file, but only while an account is connected. It keeps a running count in the "tracking"
 * shared preferences and uploads the batch through API.setActivities when the count reaches the
 * buffer_size setting, and also whenever the application starts or goes to the background.
 * onCreateApplication must run first, because it stores the context that every other method reads.
 * Each file read, append and delete is a synchronized static method, and each push or flush runs
 * in its own background task.
 */
package com.solvarex.appygeekchina.stats;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.io.FileUtils;
import android.ext.net.HttpClient;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.Log;

import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public final class StatsMR {

	/**
	 * Application context stored by onCreateApplication; every other method reads it, so that call
	 * must come before any of them.
	 */
	private static Context m_context;

	// Session
	public static void onCreateApplication(Application context) {
		m_context = context;
		flush();
	}

	public static void onApplicationBackground(Context context) {
		flush();
	}

	// Activity

	private static void onActivity(String type, String params) {
		// Each record is "time|type|params", for example "<millis>|sav|a=42&s=1"; nothing is
		// buffered while no account is connected.
		if (AccountManager.isConnected(m_context))
			push(System.currentTimeMillis() + "|" + type + "|" + params);
	}

	// Page requests

	public static void onReadNews(News news, Tag tag) {
	}

	// Social

	public static void onShareNews(News news, String appName) {
		if (!appName.equals("MR Recommend")) // not sharing application
			onActivity("sha", "a=" + news.id + "&m=" + appName);
	}

	public static void onCommentNews(News news) {
		onActivity("com", "a=" + news.id);
	}

	// Actions

	public static void onSaveNews(News news) {
		onActivity("sav", "a=" + news.id + "&s=1");
	}

	public static void onDeleteNews(News news) {
		// Deleting uses the same "sav" type as saving and is told apart only by s=0.
		onActivity("sav", "a=" + news.id + "&s=0");
	}

	public static void onRateNews(News news, int rate) {
		// Surveys are logged as "sur" with the rate as r; other news as "moo" with the rate as m.
		if (!news.isSurvey())
			onActivity("moo", "a=" + news.id + "&m=" + rate);
		else
			onActivity("sur", "a=" + news.id + "&r=" + rate);
	}

	public static void onUnrateNews(News news, int rate) {
		// The negated rate goes through onRateNews, so unrating 3 records m=-3 (or r=-3 for a
		// survey).
		onRateNews(news, -rate);
	}

	public static void onAddFavorite(Tag tag) {
		onActivity("tag", "t=" + API.getTagId(tag.id) + "&s=1");
	}

	public static void onRemoveFavorite(Tag tag) {
		onActivity("tag", "t=" + API.getTagId(tag.id) + "&s=0");
	}

	// Tracker URL

	public static void onTrackerUrl(final String url) {
		// Null URLs are ignored; the GET runs in a background task, its response is never read,
		// and the connection is closed at once.
		if (url != null)
			new SimpleAsyncTask() {

				@Override
				protected void doInBackground() throws Exception {
					Log.d("Tracking " + url);
					HttpClient.doGet(null, url).disconnect();
				}

			}.execute();
	}

	// Push and save activities

	private static void push(final String activity) {
		new SimpleAsyncTask() {

			@Override
			protected void doInBackground() throws Exception {
				// The count comes from preferences, not from the file's line count; once the
				// incremented value reaches buffer_size, a separate flush task starts.
				int size = getNbActivities();

				// Write
				writeActivity(activity);

				// Increment
				size++;

				// Save size
				setNbActivities(size);

				// Flush
				if (size >= API.getInt("buffer_size"))
					flush();
			}

		}.execute();
	}

	private static void flush() {
		new SimpleAsyncTask() {

			@Override
			protected void doInBackground() throws Exception {
				int size = getNbActivities();

				// The file is deleted and the count reset only after setActivities returns, so an
				// exception from it leaves both in place for the next flush.
				if (size > 0) {
					ArrayList<String> activities = readActivities();
					Log.d("Sending " + activities.size() + " activities");
					API.setActivities(m_context, activities);
					clearActivities();

					setNbActivities(0);
				}
			}

		}.execute();
	}

	private static void setNbActivities(int nb) {
		SharedPreferences pref = Preferences.getSharedPreferences(m_context,
				"tracking");
		// apply() commits to memory at once and writes to disk asynchronously.
		pref.edit().putInt("size", nb).apply();
	}

	private static int getNbActivities() {
		SharedPreferences pref = Preferences.getSharedPreferences(m_context,
				"tracking");
		return pref.getInt("size", 0);
	}

	/**
	 * Synchronized like the read and the append, so within this class a delete cannot run while
	 * the file is being read or appended.
	 */
	private synchronized static void clearActivities() {
		m_context.deleteFile("tracking.db");
	}

	private synchronized static ArrayList<String> readActivities() {
		ArrayList<String> activities = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(FileUtils.openSyncedFileInput(
							m_context, "tracking.db")));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					activities.add(line);
				}
			} finally {
				br.close();
			}
		} catch (FileNotFoundException e) { // Ok
		} catch (IOException e) {
			Log.e(e);
		}
		return activities;
	}

	private synchronized static void writeActivity(String activity) {
		try {
			OutputStream out = FileUtils.openSyncedFileOutput(m_context,
					"tracking.db", Context.MODE_APPEND);
			try {
				out.write((activity + "\n").getBytes());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(e);
		}
	}

}
