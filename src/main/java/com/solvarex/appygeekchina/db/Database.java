/*
 * Persists favorite tags, saved news, per-news integer flags and a provider filter as files in app
 * storage, and keeps a fixed set of negative-id tags whose enabled flag and layout live in shared
 * preferences. Every load opens its file through openFileInput, which can rename a region-suffixed
 * backup back into place when the file is missing. Every save rewrites the whole file, or, when
 * given null, renames the current file aside as that backup. The file methods are synchronized on
 * the class, log any exception, and loads then return an empty result.
 */
package com.solvarex.appygeekchina.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.io.FileUtils;
import android.ext.preference.Preferences;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.util.SparseIntArray;

import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.SplashActivity;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Parser;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.cms.Writer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public final class Database {

	/**
	 * Only FileNotFoundException triggers a restore; if no backup can be restored, the original
	 * exception is rethrown so callers treat it as no saved data.
	 */
	private static InputStream openFileInput(Context context, String name) throws IOException {
		// Fall back to the region backup when the file is missing

		InputStream in;
		try {
			in = FileUtils.openSyncedFileInput(context, name);
		} catch (FileNotFoundException e) {
			if (!restoreFile(context, name)) throw e;

			in = FileUtils.openSyncedFileInput(context, name);
		}
		return in;
	}

	private static OutputStream openFileOutput(Context context, String name) throws IOException {
		return FileUtils.openSyncedFileOutput(context, name, 0);
	}

	/**
	 * For example, "favorites.xml" in region 3 becomes "favorites.xml.3"; a region id of zero or
	 * below gives null, which disables backup and restore.
	 */
	private static String getBackupName(Context context, String name) {
		int regionId = API.getRegionId();
		return regionId > 0 ? name + '.' + regionId : null;
	}

	/**
	 * Returns false when there is no region or no source file; any other rename failure propagates
	 * as IOException to the caller's catch.
	 */
	private static boolean backupFile(Context context, String name) throws IOException {
		try {
			String backupName = getBackupName(context, name);
			if (backupName == null) return false;
			renameFile(context, name, backupName);
			return true;
		} catch (FileNotFoundException e) {
			return false;
		}
	}

	private static boolean restoreFile(Context context, String name) throws IOException {
		try {
			String backupName = getBackupName(context, name);
			if (backupName == null) return false;
			renameFile(context, backupName, name);
			return true;
		} catch (FileNotFoundException e) {
			return false;
		}
	}

	/**
	 * The destination is deleted first so an older backup is replaced; a missing source throws
	 * FileNotFoundException, which backupFile and restoreFile turn into false.
	 */
	private static void renameFile(Context context, String src, String dst) throws IOException {
		File srcFile = context.getFileStreamPath(src);
		File dstFile = context.getFileStreamPath(dst);

		if (!srcFile.exists()) throw new FileNotFoundException(srcFile.getPath());

		dstFile.delete();
		boolean ok = srcFile.renameTo(dstFile);
		if (!ok) throw new IOException("Could not rename " + srcFile.getPath() + " as " + dstFile.getPath());
	}

	/**
	 * This order sets both the order of loadFakeFavorites results and the default positions; -1002
	 * is absent, so getKey(int) rejects it.
	 */
	private static final int[] FAKE_IDS = { -1014, -1015, -1005, -1000, -1017, -1006, -1018, -1008,
			-1009, -1020, -1022, -1023, -1001, -1026, -1003, -1016, };

	/**
	 * The listed ids map to their FAKE_IDS index minus 1000, e.g. -1005 at index 2 gives -998 and
	 * -1000 at index 3 gives -997. -1014, -1015, -1003 and -1016 fall to the default of 0.
	 */
	private static int getDefaultPosition(Context context, int id) {
		switch (id) {
		case -1002:
			return 9999;

		case -1026:
			return 9998;

		case -1023:
		case -1022:
		case -1020:
		case -1018:
		case -1017:
		case -1009:
		case -1008:
		case -1006:
		case -1005:
		case -1001:
		case -1000:
			// Negative positions, ordered as in FAKE_IDS
			int index = IntArray.indexOf(FAKE_IDS, id);
			return index - 1000;

		default:
			return 0;
		}
	}

	/**
	 * Used when no enabled flag is stored: -1006 and -1001 depend on the install version (below
	 * 500 and 400), and other ids are on exactly when their default position is negative.
	 */
	private static boolean isDefaultFakeFavorite(Context context, int id) {
		switch (id) {
		case -1026:
			return true;
		case -1018:
			return false;
		case -1006:
			return SplashActivity.getInstallVersion(context) < 500;
		case -1001:
			return SplashActivity.getInstallVersion(context) < 400;
		default:
			return getDefaultPosition(context, id) < 0;
		}
	}

	/**
	 * Shared across regions, unlike getKey, which appends the current region id.
	 */
	private static String getGlobalKey(Tag tag, String name) {
		return API.getTagId(tag.id) + "." + name;
	}

	private static String getKey(Tag tag, String name) {
		return API.getTagId(tag.id) + "." + name + "." + API.getRegionId();
	}

	/**
	 * Reads the "notifs" preferences; position stays -1 until one is saved, _position gets the
	 * computed default, and topIdx always restarts at 0 because it is not stored.
	 */
	public static Tag loadFakeFavorite(Context context, int id) {
		Tag t = Tag.makeTag(context, id, null, 0, null);
		SharedPreferences prefs = Preferences.getSharedPreferences(context, "notifs");

		t.position = prefs.getInt(getKey(t, "position"), -1);
		t._position = getDefaultPosition(context, t.id);

		t.width = prefs.getInt(getKey(t, "width"), -1);
		t.height = prefs.getInt(getKey(t, "height"), -1);
		t.topIdx = 0;
		t.lastIdx = prefs.getInt(getGlobalKey(t, "lastIdx"), 0);

		return t;
	}

	/**
	 * Writes the same keys loadFakeFavorite reads; apply() commits asynchronously, and topIdx and
	 * _position are not saved.
	 */
	public static void saveFakeFavorite(Context context, Tag tag) {
		SharedPreferences.Editor prefs = Preferences.getSharedPreferences(context, "notifs").edit();

		prefs.putInt(getKey(tag, "position"), tag.position);

		prefs.putInt(getKey(tag, "width"), tag.width);
		prefs.putInt(getKey(tag, "height"), tag.height);
		prefs.putInt(getGlobalKey(tag, "lastIdx"), tag.lastIdx);

		prefs.apply();
	}

	/**
	 * The enabled flag lives in the default preferences, not "notifs", per region, e.g.
	 * "-1005.enabled.3" for region 3.
	 */
	private static String getKey(int id) {
		if (IntArray.indexOf(FAKE_IDS, id) == -1) throw new RuntimeException(
				"Implementation error");

		return id + ".enabled" + '.' + API.getRegionId();
	}

	public static void setFakeFavorite(Context context, int id, boolean enable) {
		SharedPreferences.Editor prefs = Preferences.getSharedPreferences(context).edit();
		prefs.putBoolean(getKey(id), enable);
		prefs.apply();
	}

	public static boolean isFakeFavorite(Context context, int id) {
		Tag tag = Tag.makeTag(context, id, null, 0, null);

		// Only favoritable tags known to the current region can be enabled
		if (!tag.isFavoritable() || API.getTagId(id) == 0) return false;

		SharedPreferences prefs = Preferences.getSharedPreferences(context);
		// With no stored flag, the default from isDefaultFakeFavorite applies.
		boolean pref = prefs.getBoolean(getKey(id), isDefaultFakeFavorite(context, id));
		return pref;
	}

	/**
	 * Results follow FAKE_IDS order, and each enabled tag is loaded from preferences.
	 */
	public synchronized static ArrayList<Tag> loadFakeFavorites(Context context) {
		ArrayList<Tag> favorites = new ArrayList<Tag>();

		for (int id : FAKE_IDS)
			if (isFakeFavorite(context, id)) {
				Tag t = loadFakeFavorite(context, id);
				favorites.add(t);
			}

		return favorites;
	}

	public synchronized static ArrayList<Tag> loadFavorites(Context context) {
		try {
			// Try to open and parse the file
			InputStream in;
			try {
				in = openFileInput(context, "favorites.xml");
			} catch (FileNotFoundException ignored) {
				// No saved data, let's get them from API

				if (!Config.isOnUiThread()) {
					ArrayList<Tag> list = API.getHome(context, null, 3, false);
					// remove fake favorites
					for (int i = list.size() - 1; i >= 0; --i) {
						Tag t = list.get(i);
						if (t.isFake()) list.remove(t);
					}

					// Make sure the next time we open data from file
					saveFavorites(context, list);

					return list;
				} else
					Log.w("Skipping API.getHome() call to avoid ANR");

				// On the UI thread nothing is saved, so a later call off the UI thread will still
				// fetch from the API.
				return new ArrayList<Tag>();
			}
			try {
				ArrayList<Tag> list = Parser.parseTags(in, null);
				// Walking backwards keeps removals from shifting elements that have not been
				// visited yet.
				for (int i = list.size() - 1; i >= 0; --i) {
					Tag t = list.get(i);
					// Fake tags found in the file become enabled flags and are dropped from the
					// result; the file itself is not rewritten here.
					if (t.isFake()) /* remove fake favorites and set their properties */
					{
						list.remove(t);
						setFakeFavorite(context, t.id, true);
					}
				}
				return list;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Parse or API failures end here and produce an empty list.
			Log.e(e);
		}

		return new ArrayList<Tag>();
	}

	public synchronized static void saveFavorites(Context context, ArrayList<Tag> favorites) {
		try {
			if (favorites == null) { // a null list moves the file aside as the region backup
				backupFile(context, "favorites.xml");
				return;
			}

			// The file is fully overwritten with the given list.
			OutputStream out = openFileOutput(context, "favorites.xml");
			try {
				Writer.writeTags(out, favorites);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	public synchronized static ArrayList<News> loadNews(Context context) {
		try {
			// Try to open and parse the file
			InputStream in;
			try {
				in = openFileInput(context, "saved-news.xml");
			} catch (FileNotFoundException ignored) {
				// With neither the file nor a backup present, there are simply no saved news.
				return new ArrayList<News>();
			}
			try {
				return Parser.parseFlow(in, null);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(e);
		}

		return new ArrayList<News>();
	}

	public synchronized static void saveNews(Context context, ArrayList<News> savedNews) {
		try {
			if (savedNews == null) { // a null list moves the file aside as the region backup
				backupFile(context, "saved-news.xml");
				return;
			}

			OutputStream out = openFileOutput(context, "saved-news.xml");
			try {
				Writer.writeFlow(out, savedNews);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	public synchronized static SparseIntArray loadNewsFlags(Context context) {
		try {
			// Try to open and parse the file
			SparseIntArray arr = new SparseIntArray();

			InputStream in;
			try {
				in = openFileInput(context, "news.props");
			} catch (FileNotFoundException ignored) {
				return arr;
			}
			try {
				// Each line has the form "key=value" with decimal ints, as written by
				// saveNewsFlags.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));

				for (;;) {
					String line = reader.readLine();
					if (line == null) break;

					// A line without '=' gives -1, so substring throws and the whole result is
					// discarded in favor of an empty array.
					int pos = line.indexOf('=');

					int key = Integer.parseInt(line.substring(0, pos));
					int value = Integer.parseInt(line.substring(pos + 1));

					arr.put(key, value);
				}
			} finally {
				in.close();
			}

			return arr;
		} catch (Exception e) {
			Log.e(e);
		}

		return new SparseIntArray();
	}

	public synchronized static void saveNewsFlags(Context context, SparseIntArray arr, int maxSize) {
		try {
			if (arr == null) { // a null array moves the file aside as the region backup
				backupFile(context, "news.props");
				return;
			}

			// Write at most maxSize entries, starting from the highest keys
			OutputStream out = openFileOutput(context, "news.props");
			try {

				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
				// SparseIntArray keeps keys ascending, so walking from the end keeps the largest
				// keys; e.g. 5 entries with maxSize 3 gives left 2 and writes indices 4, 3, 2. A
				// maxSize of 0 or below writes nothing.
				int arrSize = arr.size();
				int left = Math.max(arrSize - maxSize, 0);
				for (int i = arrSize - 1; i >= left; i--) {
					writer.write(arr.keyAt(i) + "=" + arr.valueAt(i));
					writer.newLine();
				}
				// Needed because only the underlying stream is closed; without it, characters
				// still buffered in the writer would be lost.
				writer.flush();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	public synchronized static ArrayList<Provider> loadFilter(Context context) {
		try {
			// Try to open and parse the file
			InputStream in;
			try {
				in = openFileInput(context, "filter.xml");
			} catch (FileNotFoundException ignored) {

				// Same fallback as loadFavorites: off the UI thread the list is fetched and saved
				// so the next load reads the file.
				if (!Config.isOnUiThread()) {
					ArrayList<Provider> list = API.getProviders(context, false);

					// Make sure the next time we open data from file
					saveFilter(context, list);

					return list;
				} else
					Log.w("Skipping API.getProviders() call to avoid ANR");

				return new ArrayList<Provider>();
			}
			try {
				return Parser.parseProviders(in, true);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(e);
		}

		return new ArrayList<Provider>();
	}

	public synchronized static void saveFilter(Context context, ArrayList<Provider> filter) {
		try {
			if (filter == null) { // a null list moves the file aside as the region backup
				backupFile(context, "filter.xml");
				return;
			}

			// The file is fully overwritten with the given providers.
			OutputStream out = openFileOutput(context, "filter.xml");
			try {
				Writer.writeProviders(out, filter);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

}
