/*
 * Static client for the news, account and social services that the app talks to over HTTP. It
 * first works out a global service URL and a package id, fetches the region configuration from
 * that URL and then a user session, and keeps the results in three places: static fields, a
 * "config" shared-preferences file and a synced config.xml holding regions, links, adverts, events
 * and edito labels. Nearly every public call starts with ensureConfig. That reloads the cached
 * configuration while its stored global URL and package id still match, and otherwise blocks on
 * getConfig and getSession. Each request is then built as a query string (plus an optional POST
 * body), sent, checked for an XML content type, used to reset the clock offset and parsed; without
 * a network, feed reads fall back to Cache. Write calls that need no answer run on a
 * SimpleAsyncTask, and only once a user id is known.
 */
package com.solvarex.appygeekchina.cms;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.ext.graphics.BitmapFactory;
import android.ext.io.FileUtils;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.HttpUtils;
import android.ext.net.NetworkError;
import android.ext.net.NetworkUtils;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.ArrayMap;
import android.ext.util.IntArray;
import android.ext.util.LocaleUtils;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.galdador.leftpage.Leftpage;
import com.facebook.android.helpers.FbClient;
import com.facebook.android.helpers.FbUtils;
import com.google.market.Tracker;
import com.htc.blinkfeed.Blinkfeed;
import com.huawei.Huawei;
import com.intel.lovell.Lovell;
import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.advert.AdvertTest;
import com.solvarex.appygeekchina.friends.Friend;
import com.solvarex.appygeekchina.offline.Offline;
import com.solvarex.appygeekchina.tagnav.Database;
import com.solvarex.appygeekchina.tagnav.Profile;
import com.solvarex.appygeekchina.tagnav.TagNav;
import com.samsung.Rainbow;
import com.telmera.Wiko;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class API
{
	/**
	 * Sent as the "Version" parameter on every request and returned by getApiVersion.
	 */
	private static final int VERSION = 602;

	/**
	 * Set by initConfig on every config check, from the "cms_url" preference or a default. Every
	 * other service URL comes from the server's config or session answer.
	 */
	private static String GLOBAL_SERVICE_URL;
	/**
	 * Null until loadConfig or getConfig runs. A request built while it is null gets a base that
	 * starts with the text "null".
	 */
	private static String USER_SERVICE_URL;
	private static String NEWS_SERVICE_URL;
	private static String CONNECT_SERVICE_URL;
	private static String SOCIAL_SERVICE_URL;
	private static String TRACKING_SERVICE_URL;
	private static String IMAGE_SERVICE_URL;
	private static String BACKGROUND_SERVICE_URL;

	private static String APP_VERSION;
	private static String PACKAGE_ID;
	/**
	 * A null REGION_ID is the flag ensureConfig uses to decide the configuration still has to be
	 * loaded or fetched.
	 */
	private static String REGION_ID;
	private static String REGION_CODE;
	private static String REGION_LOCALE;
	/**
	 * A null USER_ID means no session yet. ensureConfig then calls getSession, and the
	 * asynchronous write helpers do nothing.
	 */
	private static String USER_ID;

	/**
	 * loadConfig clears and refills these lists in place. getSession swaps in new list objects
	 * instead, so a list a caller got earlier stops changing after a session refresh.
	 */
	private static ArrayList<Region> REGIONS = new ArrayList<>();
	private static ArrayList<Link> LINKS = new ArrayList<>();
	private static ArrayList<Advert> ADVERTS = new ArrayList<>();
	private static ArrayList<Event> EVENTS = new ArrayList<>();
	/**
	 * Edito type mapped to a server-provided label. getEditoLabel prefers these over its resource
	 * labels.
	 */
	private static SparseArray<String> EDITOS = new SparseArray<>();
	/**
	 * Maps client-side fake tag ids such as -1000 or -1009 to server tag ids. A value of 0 marks
	 * that feed as disabled, and getItems then returns an empty list for it.
	 */
	private static SparseIntArray TAGS = new SparseIntArray();
	/**
	 * Gallery tag ids. loadConfig replaces them from preferences, getSession merges server ids
	 * into them, and setGalleryTagId adds or removes one id.
	 */
	private static int[] GALLERIES = new int[0];
	private static Properties SETTINGS = new Properties();

	// Notice: Cached here to avoid re-computing each time
	private static ArrayList<Provider> PROVIDERS = new ArrayList<>();

	/**
	 * Server time minus device time in milliseconds, as of the last response's Date header.
	 */
	private static long m_delta = 0L;
	/**
	 * Last Locale parsed from REGION_LOCALE. getLocale compares its string form to skip
	 * re-parsing.
	 */
	private static Locale m_locale = null;

	/**
	 * Built from resources by getMoods and dropped whenever the default locale differs from
	 * LOCALE.
	 */
	private static ArrayList<Mood> MOODS = null;
	private static Locale LOCALE = null;
	private static Mood DEFAULT_MOOD = null;

	// Data sync
	private static int DATA_VERSION = 0;

	/**
	 * Image widths and heights the image service accepts. round snaps requested sizes to the
	 * nearest entry. Both are empty until a configuration is loaded.
	 */
	private static int[] IMAGE_WIDTHS = new int[]{};
	private static int[] IMAGE_HEIGHTS = new int[]{};

	private API()
	{
	}

	/**
	 * Runs ensureConfig without blocking. When the cached config doesn't match or no user id is
	 * stored, the IllegalStateException is swallowed, so the caller still has to run getConfig and
	 * getSession. Any other failure is only logged.
	 */
	public static void initialize(final Context context)
	{
		try
		{
			ensureConfig(context, true, true, false);
		}
		catch (IllegalStateException e)
		{
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}

	public static int getApiVersion()
	{
		return VERSION;
	}

	public static String getAppVersion()
	{
		return APP_VERSION;
	}

	public static int getPackageId()
	{
		// Integer.parseInt throws NumberFormatException if the stored id is not numeric. A null id
		// gives 0.
		return PACKAGE_ID != null ? Integer.parseInt(PACKAGE_ID) : 0;
	}

	public static int getRegionId()
	{
		return REGION_ID != null ? Integer.parseInt(REGION_ID) : 0;
	}

	public static String getRegionName()
	{
		// Null both before a region id is loaded and when REGIONS has no entry with that id.
		final Region region = REGION_ID != null ? getRegion(getRegionId()) : null;
		return region != null ? region.name : null;
	}

	public static String getRegionCode()
	{
		return REGION_CODE;
	}

	public static String getUserId()
	{
		return USER_ID;
	}

	public static int getTagId(int tagId)
	{
		// Fake ids go through TAGS, and an unmapped fake id gives 0. Real ids pass through
		// unchanged. Example: -1009 returns the VideoNewsTagId loaded from config.
		return Tag.isFake(tagId) ? TAGS.get(tagId, 0) : tagId;
	}

	/**
	 * Reverses getTagId. indexOfValue returns the first match in ascending key order. loadConfig
	 * and getSession copy the video id to both -1024 and -1009, and -1024 sorts first, so that
	 * case is sent back to -1009. When -1009 was zeroed by the Rainbow remap, it goes to -1022
	 * instead. A match on -1010 leaves the server id as is. A value not in TAGS is returned
	 * unchanged, while 0 maps to the first disabled fake key.
	 */
	public static int getClientTagId(int tagId)
	{
		// Map fake tag id to client id
		final int idx = TAGS.indexOfValue(tagId);
		if (idx != -1)
		{
			final int key = TAGS.keyAt(idx);
			if (key == -1024)
			{
				tagId = getTagId(-1009) != 0 ? -1009 : -1022;
			}
			else if (key != -1010)
			{
				tagId = key;
			}
		}
		return tagId;
	}

	public static String getString(String name)
	{
		return SETTINGS.getProperty(name, "");
	}

	public static int getInt(String name)
	{
		// Throws NumberFormatException if the stored setting is not an integer.
		return Integer.parseInt(SETTINGS.getProperty(name, "0"));
	}

	public static String getUrl(String name)
	{
		return SETTINGS.getProperty(name, "http://");
	}

	private static int[] parseInts(String s)
	{
		return IntArray.parse(s, ",");
	}

	private static String toString(final int[] a)
	{
		return IntArray.toString(a, ",");
	}

	private static SharedPreferences getSharedPreferences(final Context context, final String name)
	{
		return Preferences.getSharedPreferences(context, name);
	}

	/**
	 * Reads an int preference and falls back to Integer.parseInt when the stored value is not an
	 * int. A non-numeric string then throws NumberFormatException.
	 */
	private static int getInt(final SharedPreferences prefs, final String key, final int defValue)
	{
		int i;
		try
		{
			i = prefs.getInt(key, defValue);
		}
		catch (final ClassCastException e)
		{
			// Value may have been stored as a string
			i = Integer.parseInt(prefs.getString(key, "" + defValue));
		}
		return i;
	}

	private static int[] getInts(final SharedPreferences prefs, final String key)
	{
		return parseInts(prefs.getString(key, ""));
	}

	/**
	 * A missing key yields defValue through a string round trip. A non-numeric value throws
	 * NumberFormatException.
	 */
	private static int getInt(final Properties p, final String key, final int defValue)
	{
		return Integer.parseInt(p.getProperty(key, "" + defValue));
	}

	private static int[] getInts(final Properties p, final String key)
	{
		return parseInts(p.getProperty(key, ""));
	}

	// --

	private static synchronized void initConfig(final Context context)
	{
		// Global service (Default root)
		final boolean PREPROD = Preferences.getSharedPreferences(context).getBoolean("preprod", false);
		// The "cms_url" preference always wins. The "preprod" flag only picks which default
		// applies when it is unset.
		GLOBAL_SERVICE_URL = Preferences.getSharedPreferences(context).getString("cms_url", PREPROD ? "http://preprod.service.example" : "http://www.service.example");

		// Package id (Default id)
		PACKAGE_ID = context.getString(Config.isTablet(context) ? R.string.package_id_tablet : R.string.package_id);

		// Vendor-specific package ids; later checks override earlier ones

		// Lovell
		final String customerId = Lovell.getCustomerId(context);
		if (customerId != null)
		{
			PACKAGE_ID = "" + Lovell.getPackageId(context);
		}

		// Acer
		final boolean leftpage = Leftpage.isEnabled(context);
		if (leftpage)
		{
			PACKAGE_ID = "" + Leftpage.getPackageId(context);
		}

		// HTC
		final boolean blinkfeed = Blinkfeed.isEnabled(context);
		if (blinkfeed)
		{
			PACKAGE_ID = "" + Blinkfeed.getPackageId(context);
		}

		// Samsung
		final boolean rainbow = Rainbow.isRainbow(context);
		if (rainbow)
		{
			PACKAGE_ID = "" + Rainbow.getPackageId(context);
		}

		// Huawei
		final boolean huawei = Huawei.isPreload(context);
		if (huawei)
		{
			PACKAGE_ID = "" + Huawei.getPackageId(context);
		}

		// Wiko
		final boolean wiko = Wiko.isEnabled(context);
		if (wiko)
		{
			PACKAGE_ID = "" + Wiko.getPackageId(context);
		}
	}

	/**
	 * Recomputes the current global URL and package id, then compares them with the values stored
	 * by the last getConfig. A change in either (for example toggling "preprod", or a vendor flag
	 * turning on) gives false and forces a new getConfig. Missing stored values never match.
	 */
	private static synchronized boolean validateConfig(final Context context, final SharedPreferences prefs)
	{
		boolean MATCH = false;
		initConfig(context);

		final String gs_url = prefs.getString("GlobalService", null);
		if (GLOBAL_SERVICE_URL.equals(gs_url))
		{
			final String package_id = prefs.getString("PackageId", null);
			if (PACKAGE_ID.equals(package_id)) MATCH = true;
		}
		return MATCH;
	}

	/**
	 * Rebuilds every static field from the "config" preferences and config.xml without touching
	 * the network. The preference keys here are the app-side names that getSession writes, for
	 * example "DownloadUrl", not the server's "UrlDownloadAPK". A key renamed in one method has to
	 * be renamed in the other.
	 */
	private static synchronized void loadConfig(final Context context, final SharedPreferences prefs)
	{
		USER_SERVICE_URL = prefs.getString("UserService", null);
		NEWS_SERVICE_URL = prefs.getString("NewsService", null);
		CONNECT_SERVICE_URL = prefs.getString("ConnectService", null);
		SOCIAL_SERVICE_URL = prefs.getString("SocialService", null);
		TRACKING_SERVICE_URL = prefs.getString("TrackingService", null);
		IMAGE_SERVICE_URL = prefs.getString("ImageService", null);
		BACKGROUND_SERVICE_URL = prefs.getString("BackgroundService", null);

		APP_VERSION = prefs.getString("CurrentVersion", null);
		REGION_ID = prefs.getString("RegionId", null);
		REGION_CODE = prefs.getString("RegionCode", null);
		REGION_LOCALE = prefs.getString("Locale", null);
		USER_ID = prefs.getString("UserId", null);

		// Cleared in place before parsing, so a missing or broken config.xml leaves these
		// collections empty rather than holding stale entries.
		REGIONS.clear();
		LINKS.clear();
		ADVERTS.clear();
		EVENTS.clear();
		EDITOS.clear();
		try
		{
			// No config.xml exists until getSession has written one, so FileNotFoundException is
			// ignored and the lists stay empty.
			final InputStream in = FileUtils.openSyncedFileInput(context, "config.xml");
			try
			{
				Parser.parseConfig(in, REGIONS, LINKS, ADVERTS, EVENTS, EDITOS);
			}
			finally
			{
				in.close();
			}
		}
		catch (final FileNotFoundException e)
		{
		}
		catch (final Exception e)
		{
			Log.e(e);
		}

		// Feeds
		TAGS.clear();
		// The non-zero defaults (-53, -105, -106, -104, -396) apply only when the preference is
		// missing. They point those fake feeds at fixed ids instead of disabling them.
		TAGS.put(-1000, getInt(prefs, "LatestNewsTagId", 0));
		TAGS.put(-1001, getInt(prefs, "AllMyNewsTagId", -53));
		TAGS.put(-1003, getInt(prefs, "BreakingNewsTagId", 0));
		TAGS.put(-1005, getInt(prefs, "EditorialNewsTagId", 0));
		TAGS.put(-1006, getInt(prefs, "MostMoodedNewsTagId", 0));
		TAGS.put(-1008, getInt(prefs, "GalleryNewsTagId", 0));
		TAGS.put(-1009, getInt(prefs, "VideoNewsTagId", 0));
		// -1024 starts as a copy of the video tag id. It is zeroed further down when the
		// VideoNews2 flag is off.
		TAGS.put(-1024, TAGS.get(-1009));
		TAGS.put(-1010, getInt(prefs, "AddTagId", 0));
		TAGS.put(-1014, getInt(prefs, "OneFeedNewsTagId", -105));
		TAGS.put(-1015, getInt(prefs, "DigestNewsTagId", -106));
		TAGS.put(-1016, getInt(prefs, "ProfileNewsTagId", -104));
		TAGS.put(-1017, getInt(prefs, "TrendingNewsTagId", 0));
		// -1019 maps to itself rather than to a server id. It is zeroed when trending topics are
		// off.
		TAGS.put(-1019, -1019);
		TAGS.put(-1018, getInt(prefs, "MostCommentedNewsTagId", 0));
		TAGS.put(-1026, getInt(prefs, "SocialNewsTagId", -396));
		Tag.SURVEYS = getInt(prefs, "SurveysNewsTagId", 0);
		Tag.FAQ = getInt(prefs, "FaqNewsTagId", 0);

		// Samsung
		final int StartupNewsTagId = getInt(prefs, "StartupNewsTagId", 0);
		// For Rainbow builds, the trending id moves to -1020 and the video id to -1022, -1019 is
		// redirected to -1021, and -1023 takes the startup tag. Example: TrendingNewsTagId 77
		// leaves -1020 → 77 and -1017 → 0.
		if (Rainbow.isRainbow(context))
		{
			TAGS.put(-1020, TAGS.get(-1017));
			TAGS.put(-1017, 0);
			TAGS.put(-1019, -1021);
			TAGS.put(-1022, TAGS.get(-1009));
			TAGS.put(-1009, 0);
			TAGS.put(-1023, StartupNewsTagId);
		}

		// getSession stored these flags as 1 or 0, the inverse of the server's "Disabled" values,
		// so 0 here means the feature is off.
		final boolean VideoNews2 = getInt(prefs, "VideoNews2", 0) != 0;
		final boolean TrendingTopics = getInt(prefs, "TrendingTopics", 0) != 0;

		if (!VideoNews2) TAGS.put(-1024, 0);
		// Zeroing both -1019 and -1021 disables trending whether or not the Rainbow remap ran.
		if (!TrendingTopics)
		{
			TAGS.put(-1019, 0);
			TAGS.put(-1021, 0);
		}

		// Galleries
		GALLERIES = getInts(prefs, "GalleryTagIds");

		// Settings
		SETTINGS.clear();
		SETTINGS.setProperty("featured", prefs.getString("AddTagMessage", ""));
		SETTINGS.setProperty("download", prefs.getString("DownloadUrl", "http://"));
		SETTINGS.setProperty("promo", prefs.getString("PromotionEndDate", "1970-01-01"));

		SETTINGS.setProperty("survey", prefs.getString("ExpertSurveyUrl", ""));
		SETTINGS.setProperty("survey_redirect", prefs.getString("ExpertSurveyRedirectUrl", ""));
		SETTINGS.setProperty("feedback", prefs.getString("FeedbackUrl", "http://"));
		SETTINGS.setProperty("contact", prefs.getString("ContactEmail", "mailto:"));
		SETTINGS.setProperty("contact2", prefs.getString("ContactEmailTech", "mailto:"));
		SETTINGS.setProperty("cgu", prefs.getString("CguUrl", "http://"));

		SETTINGS.setProperty("facebook", prefs.getString("FacebookAppId", ""));
		SETTINGS.setProperty("facebook_secret", prefs.getString("FacebookAppSecret", ""));
		SETTINGS.setProperty("facebook_comments", prefs.getString("FacebookCommentsUrl", "http://"));
		SETTINGS.setProperty("facebook_applink", prefs.getString("FacebookAppInviteUrl", ""));
		SETTINGS.setProperty("twitter_key", prefs.getString("TwitterConsumerKey", ""));
		SETTINGS.setProperty("twitter_secret", prefs.getString("TwitterConsumerSecret", ""));

		SETTINGS.setProperty("wechat", prefs.getString("WeChatAppKey", ""));
		SETTINGS.setProperty("weibo", prefs.getString("WeiboAppKey", ""));

		SETTINGS.setProperty("invalid_token", prefs.getString("RefreshTokenInvalid", "0"));
		SETTINGS.setProperty("session_timeout", prefs.getString("SessionTimeout", "1200000"));
		SETTINGS.setProperty("premium_sessions", prefs.getString("PremiumSessions", "3"));

		SETTINGS.setProperty("interstitial_capping", prefs.getString("SkipInterstitial", "0"));
		SETTINGS.setProperty("preroll_capping", prefs.getString("SkipPreroll", "0"));
		SETTINGS.setProperty("facebook_capping", prefs.getString("MaxInterstitial_46", "0"));
		SETTINGS.setProperty("melsadex_capping", prefs.getString("MaxInline", "0"));

		SETTINGS.setProperty("rss", prefs.getString("RSSEnabled", "0"));
		SETTINGS.setProperty("push", prefs.getString("PushEnabled", "0"));

		SETTINGS.setProperty("content_version", prefs.getString("ContentVersion", "0"));
		SETTINGS.setProperty("buffer_size", prefs.getString("ActivitiesBufferSize", "1"));

		SETTINGS.setProperty("no_experts", prefs.getString("ExpertsDisabled", "0"));

		// Provider(s)
		PROVIDERS.clear();

		// Widths / Heights
		IMAGE_WIDTHS = getInts(prefs, "ImageWidths");
		IMAGE_HEIGHTS = getInts(prefs, "ImageHeights");
	}

	/**
	 * Runs under the class lock, so blocking network calls made here hold every other synchronized
	 * caller until they finish. In non-blocking mode a missing config or user id throws
	 * IllegalStateException. In blocking mode it calls getConfig and then getSession("recover").
	 * getSession passes checkUser false back into this method, which stops the recursion.
	 */
	private static synchronized void ensureConfig(final Context context, final boolean checkConfig, final boolean checkUser, final boolean allowBlocking) throws Exception
	{
		if (checkConfig && REGION_ID == null)
		{
			final SharedPreferences prefs = getSharedPreferences(context, "config");
			final boolean MATCH = validateConfig(context, prefs);

			if (MATCH)
			{
				// The cached config still belongs to this URL and package, so it is loaded
				// offline.
				loadConfig(context, prefs);
			}
			else
			{
				if (!allowBlocking) throw new IllegalStateException("Missing configuration. Call getConfig() first");
				// Only service URLs and the region id come back from getConfig. Links, adverts,
				// tags and settings are filled by the following getSession call.
				getConfig(context, 0);
			}
		}

		if (checkUser && USER_ID == null)
		{
			if (!allowBlocking) throw new IllegalStateException("Missing user ID. Call getSession() first");
			getSession(context, "recover");
		}
	}

	/**
	 * Blocking check of both config and user id, used before nearly every request.
	 */
	private static synchronized void ensureConfig(final Context context) throws Exception
	{
		ensureConfig(context, true, true, true);
	}

	// --

	private static StringBuffer getUrl(final String baseUrl, final String path)
	{
		final String s = path + "?";
		return new StringBuffer(baseUrl + s);
	}

	private static String getKey(final String key)
	{
		// Every parameter name goes through here and is returned unchanged.
		return key;
	}

	/**
	 * -1 is the sentinel for "leave out". getTemplate's missing article and an unknown MCC or MNC
	 * rely on this. Zero is still sent.
	 */
	private static void addParam(final StringBuffer url, final String key, final int value)
	{
		if (value != -1)
		{
			if (url.charAt(url.length() - 1) != '?') url.append('&');
			url.append(getKey(key)).append('=').append(value);
		}
	}

	/**
	 * Null or empty values are left out. Only the value is URI-encoded, so keys must already be
	 * URL-safe.
	 */
	private static void addParam(final StringBuffer url, final String key, final String value)
	{
		if (value != null && value.length() > 0)
		{
			if (url.charAt(url.length() - 1) != '?') url.append('&');
			url.append(getKey(key)).append('=').append(Uri.encode(value));
		}
	}

	/**
	 * Builds the POST body that HttpClient.doPost sends. Empty values are skipped and nothing is
	 * encoded here.
	 */
	private static void addParam(final Properties params, final String key, final String value)
	{
		if (value != null && value.length() > 0) params.setProperty(getKey(key), value);
	}

	private static void ensureContentType(final HttpConnection cnx, final String contentType) throws Exception
	{
		if (!match(cnx.getContentType(), contentType))
		{
			final IOException e = new IOException("Invalid content-type: " + cnx.getContentType());
			throw new NetworkError(7, e);
		}
	}

	private static boolean match(final String s, final String regexp)
	{
		return s != null ? s.matches(regexp) : false;
	}

	private static void setCurrentTimeMillis(final long date)
	{
		// A date of 0 resets the offset instead of producing a huge negative delta. Example: a
		// server 1500 ms ahead gives m_delta = 1500, which currentTimeMillis then adds.
		m_delta = date != 0L ? date - System.currentTimeMillis() : 0L;
	}

	public static long currentTimeMillis()
	{
		return System.currentTimeMillis() + m_delta;
	}

	private static int getSimOperatorMcc(final Context context)
	{
		final Configuration config = context.getResources().getConfiguration();
		// Configuration reports 0 when no MCC is known, so it becomes -1 and addParam leaves it
		// out.
		return config.mcc != 0 ? config.mcc : -1;
	}

	private static int getSimOperatorMnc(final Context context)
	{
		final Configuration config = context.getResources().getConfiguration();
		// 0 means undefined and becomes -1, which addParam leaves out. A real zero MNC is reported
		// as Configuration.MNC_ZERO and is sent as 0.
		return config.mnc != 0 ? (config.mnc != Configuration.MNC_ZERO ? config.mnc : 0) : -1;
	}

	private static String getSimCountryIso(final Context context)
	{
		final TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// May be an empty string without a SIM, and addParam then leaves out the "Country"
		// parameter.
		return manager.getSimCountryIso();
	}

	// --

	public static void getConfig(final Context context, final int regionId) throws Exception
	{
		// Refreshes GLOBAL_SERVICE_URL and PACKAGE_ID first. They are sent below and stored for
		// validateConfig.
		initConfig(context);

		StringBuffer url = getUrl(GLOBAL_SERVICE_URL, "/Config/GetConfig");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", regionId);
		addParam(url, "Language", Locale.getDefault().getLanguage());
		addParam(url, "Country", getSimCountryIso(context));
		if (REGION_ID != null)
		{
			addParam(url, "OldRegionId", REGION_ID);
			addParam(url, "OldUserId", USER_ID);
			addParam(url, "AccountId", ACCOUNT_ID(context));
		}

		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			// Null lists make parseConfig return only the key/value properties. Parsing happens
			// before the class lock is taken.
			final Properties p = Parser.parseConfig(cnx.getInputStream(), null, null, null, null, null);
			synchronized (API.class)
			{
				// Write/Reset cached configuration
				final SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();

				// Global service
				editor.putString("GlobalService", GLOBAL_SERVICE_URL);

				// Services and caching
				USER_SERVICE_URL = p.getProperty("UserService");
				editor.putString("UserService", USER_SERVICE_URL);
				NEWS_SERVICE_URL = p.getProperty("NewsService");
				editor.putString("NewsService", NEWS_SERVICE_URL);
				CONNECT_SERVICE_URL = p.getProperty("ConnectService");
				editor.putString("ConnectService", CONNECT_SERVICE_URL);
				SOCIAL_SERVICE_URL = p.getProperty("SocialService");
				editor.putString("SocialService", SOCIAL_SERVICE_URL);
				TRACKING_SERVICE_URL = p.getProperty("TrackingService");
				editor.putString("TrackingService", TRACKING_SERVICE_URL);
				IMAGE_SERVICE_URL = p.getProperty("ImageServiceCDN");
				editor.putString("ImageService", IMAGE_SERVICE_URL);
				BACKGROUND_SERVICE_URL = p.getProperty("BackgroundService");
				editor.putString("BackgroundService", BACKGROUND_SERVICE_URL);

				// Switching region: clear local data
				if (REGION_ID != null)
				{
					Cache.clear(context);
					BaseActivity.clearFavorites(context);
					BaseActivity.clearSavedNews(context);
					BaseActivity.clearNewsFlags(context);
					BaseActivity.clearFilter(context);
				}

				// Region settings
				editor.putString("PackageId", PACKAGE_ID);
				// Example: getConfig(context, 0) on a first run takes the server's "RegionId",
				// while getConfig(context, 5) stores "5".
				REGION_ID = regionId != 0 ? "" + regionId : p.getProperty("RegionId");
				editor.putString("RegionId", REGION_ID);

				// apply writes asynchronously, but the static fields are already updated for this
				// process.
				editor.apply();
			}
		}
		finally
		{
			cnx.disconnect();
		}
	}

	/**
	 * Starts or refreshes the user session and loads everything else the configuration carries.
	 * Needs the base config but not a user id (checkUser false). A new user sends language, SIM
	 * country and install referer, and a known user sends its user and account ids. The source
	 * string is passed through to the server.
	 */
	public static void getSession(final Context context, final String source) throws Exception
	{
		ensureConfig(context, true, false, true);

		StringBuffer url = getUrl(USER_SERVICE_URL, "/Config/GetSession");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		if (USER_ID == null)
		{
			addParam(url, "Language", Locale.getDefault().getLanguage());
			addParam(url, "Country", getSimCountryIso(context));
			addParam(url, "Referer", Tracker.getReferer(context, null));
		}
		else
		{
			addParam(url, "UserId", USER_ID);
			addParam(url, "AccountId", ACCOUNT_ID(context));
		}
		addParam(url, "HandsetName", Build.MODEL);
		addParam(url, "OSVersion", "Android/" + Build.VERSION.RELEASE);
		addParam(url, "AppVersion", BaseActivity.getPackageInfo(context).versionName);
		addParam(url, "Source", source);

		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			final ArrayList<Region> newRegions = new ArrayList<Region>();
			final ArrayList<Link> newLinks = new ArrayList<Link>();
			final ArrayList<Advert> newAdverts = new ArrayList<Advert>();
			final ArrayList<Event> newEvents = new ArrayList<Event>();
			final SparseArray<String> newEditos = new SparseArray<String>();

			final InputStream in = cnx.getInputStream();
			// Parsing fills fresh collections outside the lock. The block below swaps them in, so
			// readers never see a half-filled list.
			final Properties p = Parser.parseConfig(in, newRegions, newLinks, newAdverts, newEvents, newEditos);
			synchronized (API.class)
			{
				// Write/Reset cached configuration
				final SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();

				// Services and caching
				USER_SERVICE_URL = p.getProperty("UserService", USER_SERVICE_URL);
				editor.putString("UserService", USER_SERVICE_URL);
				NEWS_SERVICE_URL = p.getProperty("NewsService", NEWS_SERVICE_URL);
				editor.putString("NewsService", NEWS_SERVICE_URL);
				CONNECT_SERVICE_URL = p.getProperty("ConnectService", CONNECT_SERVICE_URL);
				editor.putString("ConnectService", CONNECT_SERVICE_URL);
				SOCIAL_SERVICE_URL = p.getProperty("SocialService", SOCIAL_SERVICE_URL);
				editor.putString("SocialService", SOCIAL_SERVICE_URL);
				TRACKING_SERVICE_URL = p.getProperty("TrackingService", TRACKING_SERVICE_URL);
				editor.putString("TrackingService", TRACKING_SERVICE_URL);
				IMAGE_SERVICE_URL = p.getProperty("ImageServiceCDN", IMAGE_SERVICE_URL);
				editor.putString("ImageService", IMAGE_SERVICE_URL);
				BACKGROUND_SERVICE_URL = p.getProperty("BackgroundService", BACKGROUND_SERVICE_URL);
				editor.putString("BackgroundService", BACKGROUND_SERVICE_URL);

				APP_VERSION = p.getProperty("CurrentVersion");
				editor.putString("CurrentVersion", APP_VERSION);
				REGION_CODE = p.getProperty("RegionCode");
				editor.putString("RegionCode", REGION_CODE);
				REGION_LOCALE = p.getProperty("Locale");
				editor.putString("Locale", REGION_LOCALE);

				// An existing user id is never replaced by the server's.
				if (USER_ID == null)
				{
					USER_ID = p.getProperty("UserId");
					editor.putString("UserId", USER_ID);
				}

				// Regions, Links
				REGIONS = newRegions;
				LINKS = newLinks;

				// Adverts
				ADVERTS = newAdverts;

				// Events
				EVENTS = newEvents;

				// Editos
				EDITOS = newEditos;
				try
				{
					// Cache config on disk
					final OutputStream out = FileUtils.openSyncedFileOutput(context, "config.xml", 0);
					try
					{
						// Writes an empty Properties object with the lists, so config.xml holds
						// only regions, links, adverts, events and editos. Scalar settings live in
						// preferences, and loadConfig reads the two separately. A write failure is
						// only logged.
						Writer.writeConfig(out, new Properties(), REGIONS, LINKS, ADVERTS, EVENTS, EDITOS);
					}
					finally
					{
						out.close();
					}
				}
				catch (final Exception e)
				{
					Log.e(e);
				}

				// Feeds
				TAGS.clear();
				// Each mapping is stored under the preference key loadConfig reads, so the next
				// start rebuilds the same TAGS without a request.
				TAGS.put(-1000, getInt(p, "LatestNewsTagId", 0));
				editor.putInt("LatestNewsTagId", TAGS.get(-1000));
				TAGS.put(-1001, getInt(p, "AllMyNewsTagId", -53));
				editor.putInt("AllMyNewsTagId", TAGS.get(-1001));
				TAGS.put(-1003, getInt(p, "BreakingNewsTagId", 0));
				editor.putInt("BreakingNewsTagId", TAGS.get(-1003));
				TAGS.put(-1005, getInt(p, "EditorialNewsTagId", 0));
				editor.putInt("EditorialNewsTagId", TAGS.get(-1005));
				TAGS.put(-1006, getInt(p, "MostMoodedNewsTagId", 0));
				editor.putInt("MostMoodedNewsTagId", TAGS.get(-1006));
				TAGS.put(-1008, getInt(p, "GalleryNewsTagId", 0));
				editor.putInt("GalleryNewsTagId", TAGS.get(-1008));
				TAGS.put(-1009, getInt(p, "VideoNewsTagId", 0));
				editor.putInt("VideoNewsTagId", TAGS.get(-1009));
				TAGS.put(-1024, TAGS.get(-1009));
				TAGS.put(-1010, getInt(p, "AddTagId", 0));
				editor.putInt("AddTagId", TAGS.get(-1010));
				TAGS.put(-1014, getInt(p, "OneFeedNewsTagId", -105));
				editor.putInt("OneFeedNewsTagId", TAGS.get(-1014));
				TAGS.put(-1015, getInt(p, "DigestNewsTagId", -106));
				editor.putInt("DigestNewsTagId", TAGS.get(-1015));
				TAGS.put(-1016, getInt(p, "ProfileNewsTagId", -104));
				editor.putInt("ProfileNewsTagId", TAGS.get(-1016));
				TAGS.put(-1017, getInt(p, "TrendingNewsTagId", 0));
				editor.putInt("TrendingNewsTagId", TAGS.get(-1017));
				TAGS.put(-1019, -1019);
				TAGS.put(-1018, getInt(p, "MostCommentedNewsTagId", 0));
				editor.putInt("MostCommentedNewsTagId", TAGS.get(-1018));
				TAGS.put(-1026, getInt(p, "SocialNewsTagId", -396));
				editor.putInt("SocialNewsTagId", TAGS.get(-1026));
				Tag.SURVEYS = getInt(p, "SurveysNewsTagId", 0);
				Tag.FAQ = getInt(p, "FaqNewsTagId", 0);

				// Samsung
				final int StartupNewsTagId = getInt(p, "SamsungStartupTagId", 0);
				editor.putInt("StartupNewsTagId", StartupNewsTagId);

				if (Rainbow.isRainbow(context))
				{
					TAGS.put(-1020, TAGS.get(-1017));
					TAGS.put(-1017, 0);
					TAGS.put(-1019, -1021);
					TAGS.put(-1022, TAGS.get(-1009));
					TAGS.put(-1009, 0);
					TAGS.put(-1023, StartupNewsTagId);
				}

				// The server sends "Disabled" flags and they are stored inverted. Example:
				// VideoNewsMostViewedDisabled=1 stores VideoNews2=0 and zeroes -1024.
				final boolean VideoNews2 = getInt(p, "VideoNewsMostViewedDisabled", 0) != 1;
				editor.putInt("VideoNews2", VideoNews2 ? 1 : 0);
				final boolean TrendingTopics = getInt(p, "TrendingTopicsDisabled", 0) != 1;
				editor.putInt("TrendingTopics", TrendingTopics ? 1 : 0);

				if (!VideoNews2) TAGS.put(-1024, 0);
				if (!TrendingTopics)
				{
					TAGS.put(-1019, 0);
					TAGS.put(-1021, 0);
				}

				// Galleries
				GALLERIES = IntArray.merge(GALLERIES, getInts(p, "GalleryTagIds"));
				editor.putString("GalleryTagIds", toString(GALLERIES));

				// Settings
				SETTINGS.clear();
				// Server names are mapped to app-side setting names and stored under the
				// preference keys that loadConfig reads.
				SETTINGS.setProperty("featured", p.getProperty("AddTagMessage", ""));
				editor.putString("AddTagMessage", SETTINGS.getProperty("featured"));
				SETTINGS.setProperty("download", p.getProperty("UrlDownloadAPK", "http://"));
				editor.putString("DownloadUrl", SETTINGS.getProperty("download"));
				SETTINGS.setProperty("promo", p.getProperty("PromotionEndDate2", "1970-01-01"));
				editor.putString("PromotionEndDate", SETTINGS.getProperty("promo"));

				SETTINGS.setProperty("survey", p.getProperty("UrlExpertSurvey", ""));
				editor.putString("ExpertSurveyUrl", SETTINGS.getProperty("survey"));
				SETTINGS.setProperty("survey_redirect", p.getProperty("UrlExpertSurveyRedirect", ""));
				editor.putString("ExpertSurveyRedirectUrl", SETTINGS.getProperty("survey_redirect"));
				SETTINGS.setProperty("feedback", p.getProperty("UrlFeedback", "http://"));
				editor.putString("FeedbackUrl", SETTINGS.getProperty("feedback"));
				// The prefix is added here. Example: ContactEmail "help@x" becomes
				// "mailto:help@x", and a missing one becomes just "mailto:".
				SETTINGS.setProperty("contact", "mailto:" + p.getProperty("ContactEmail", ""));
				editor.putString("ContactEmail", SETTINGS.getProperty("contact"));
				SETTINGS.setProperty("contact2", "mailto:" + p.getProperty("ContactEmailTech", ""));
				editor.putString("ContactEmailTech", SETTINGS.getProperty("contact2"));
				SETTINGS.setProperty("cgu", p.getProperty("UrlCGU", "http://"));
				editor.putString("CguUrl", SETTINGS.getProperty("cgu"));

				SETTINGS.setProperty("facebook", p.getProperty("FacebookAppId", ""));
				editor.putString("FacebookAppId", SETTINGS.getProperty("facebook"));
				SETTINGS.setProperty("facebook_secret", p.getProperty("FacebookSecretiPhone", ""));
				editor.putString("FacebookAppSecret", SETTINGS.getProperty("facebook_secret"));
				SETTINGS.setProperty("facebook_comments", p.getProperty("FacebookCommentsUrl", "http://"));
				editor.putString("FacebookCommentsUrl", SETTINGS.getProperty("facebook_comments"));
				SETTINGS.setProperty("facebook_applink", p.getProperty("FacebookAppInviteUrl", ""));
				editor.putString("FacebookAppInviteUrl", SETTINGS.getProperty("facebook_applink"));
				SETTINGS.setProperty("twitter_key", p.getProperty("OAuthConsumerKey", ""));
				editor.putString("TwitterConsumerKey", SETTINGS.getProperty("twitter_key"));
				SETTINGS.setProperty("twitter_secret", p.getProperty("OAuthConsumerSecret", ""));
				editor.putString("TwitterConsumerSecret", SETTINGS.getProperty("twitter_secret"));

				SETTINGS.setProperty("wechat", p.getProperty("WeChatAppKey", ""));
				editor.putString("WeChatAppKey", SETTINGS.getProperty("wechat"));
				SETTINGS.setProperty("weibo", p.getProperty("WeiboAppKey", ""));
				editor.putString("WeiboAppKey", SETTINGS.getProperty("weibo"));

				SETTINGS.setProperty("invalid_token", p.getProperty("RefreshTokenInvalid", "0"));
				editor.putString("RefreshTokenInvalid", SETTINGS.getProperty("invalid_token"));
				SETTINGS.setProperty("session_timeout", p.getProperty("SessionTimeout", "1200000"));
				editor.putString("SessionTimeout", SETTINGS.getProperty("session_timeout"));
				SETTINGS.setProperty("premium_sessions", p.getProperty("PremiumSessions", "3"));
				editor.putString("PremiumSessions", SETTINGS.getProperty("premium_sessions"));

				SETTINGS.setProperty("interstitial_capping", p.getProperty("SkipInterstitial", "0"));
				editor.putString("SkipInterstitial", SETTINGS.getProperty("interstitial_capping"));
				SETTINGS.setProperty("preroll_capping", p.getProperty("SkipPreroll", "0"));
				editor.putString("SkipPreroll", SETTINGS.getProperty("preroll_capping"));
				SETTINGS.setProperty("facebook_capping", p.getProperty("MaxInterstitial_46", "0"));
				editor.putString("MaxInterstitial_46", SETTINGS.getProperty("facebook_capping"));
				SETTINGS.setProperty("melsadex_capping", p.getProperty("MaxInline", "0"));
				editor.putString("MaxInline", SETTINGS.getProperty("melsadex_capping"));

				SETTINGS.setProperty("rss", p.getProperty("RSSEnabled", "0"));
				editor.putString("RSSEnabled", SETTINGS.getProperty("rss"));
				// "push" takes its value from the server key "PullDisabled" and is stored as
				// "PushEnabled".
				SETTINGS.setProperty("push", p.getProperty("PullDisabled", "0"));
				editor.putString("PushEnabled", SETTINGS.getProperty("push"));

				SETTINGS.setProperty("content_version", p.getProperty("ContentVersion", "0"));
				editor.putString("ContentVersion", SETTINGS.getProperty("content_version"));
				SETTINGS.setProperty("buffer_size", p.getProperty("SetActivitiesBufferSizeNoRead", "1"));
				editor.putString("ActivitiesBufferSize", SETTINGS.getProperty("buffer_size"));

				SETTINGS.setProperty("no_experts", p.getProperty("HideFollowPeopleExpertTab", "0"));
				editor.putString("ExpertsDisabled", SETTINGS.getProperty("no_experts"));

				// Gear Interstitials
				for (final Enumeration<Object> e = p.keys(); e.hasMoreElements(); )
				{
					final String key = (String)e.nextElement();
					if (key.startsWith("GearInterstitial"))
					{
						final String value = p.getProperty(key, null);
						editor.putString(key, value);
					}
				}

				// Provider(s)
				PROVIDERS.clear();

				// Widths / Heights
				IMAGE_WIDTHS = getInts(p, "ImageWidths");
				editor.putString("ImageWidths", toString(IMAGE_WIDTHS));
				IMAGE_HEIGHTS = getInts(p, "ImageHeights");
				editor.putString("ImageHeights", toString(IMAGE_HEIGHTS));

				// Clean cache
				if (REGION_ID != null)
				{
					Cache.clean(context);
					getFavorites(context, false);
					getFilter(context);
				}
				editor.apply();
			}
		}
		finally
		{
			cnx.disconnect();
		}
	}

	// --

	private static String getTags(final ArrayList<Tag> tags, final boolean lastIdx, final boolean scan)
	{
		final StringBuffer buf = new StringBuffer();
		for (final Tag tag : tags)
		{
			if (scan && !tag.isAggregable()) continue;

			if (buf.length() > 0) buf.append(',');
			buf.append(getTagId(tag.id));
			if (lastIdx) buf.append("_" + (tag.lastIdx));
		}
		if (buf.length() == 0) buf.append(0);
		return buf.toString();
	}

	/**
	 * A null list leaves out the parameter. An empty list still sends "0".
	 */
	private static void addTags(final StringBuffer url, final String key, final ArrayList<Tag> tags, final boolean lastIdx, final boolean scan)
	{
		if (tags != null) addParam(url, key, getTags(tags, lastIdx, scan));
	}

	private static void addTags(final Properties params, final String key, final ArrayList<Tag> tags, final boolean lastIdx, final boolean scan)
	{
		if (tags != null) addParam(params, key, getTags(tags, lastIdx, scan));
	}

	// --

	private static String getFilter(final ArrayList<Provider> filter)
	{
		final StringBuffer buf = new StringBuffer();
		for (final Provider provider : filter)
		{
			if (!provider.filter) continue;

			if (buf.length() > 0) buf.append(',');
			buf.append(provider.id);
		}
		return buf.toString();
	}

	private static void addFilter(final StringBuffer url, final String key, final ArrayList<Provider> filter)
	{
		if (filter != null) addParam(url, key, getFilter(filter));
	}

	private static void addFilter(final Properties params, final String key, final ArrayList<Provider> filter)
	{
		if (filter != null) addParam(params, key, getFilter(filter));
	}

	// --

	private static void addProfile(final Properties params, final String key, final Profile p, final int nbRead) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		Database.save(out, p, nbRead, 0, 0);
		addData(params, key, out.toByteArray());
	}

	private static void addData(final Properties params, final String key, final byte[] data) throws IOException
	{
		addParam(params, key, Base64.encodeToString(data, Base64.NO_WRAP));
	}

	// --

	private static ArrayList<Tag> getFavorites(final Context context, final boolean includeFakeTags)
	{
		ArrayList<Tag> favorites;
		if (context instanceof BaseActivity) favorites = ((BaseActivity)context).getFavorites(includeFakeTags);
		else
		{
			favorites = com.solvarex.appygeekchina.db.Database.loadFavorites(context);
			if (includeFakeTags) favorites.addAll(0, com.solvarex.appygeekchina.db.Database.loadFakeFavorites(context));
		}
		return favorites;
	}

	/**
	 * An aggregate tag expands to the user's real favorites, fake ones excluded. Any other tag
	 * becomes a one-element list.
	 */
	private static ArrayList<Tag> getTags(final Context context, final Tag tag)
	{
		ArrayList<Tag> tags;
		if (tag.isAggregate())
		{
			// Aggregate mode
			tags = getFavorites(context, false);
		}
		else
		{
			// Simple mode
			tags = new ArrayList<Tag>();
			tags.add(tag);
		}
		return tags;
	}

	private static ArrayList<Provider> getFilter(final Context context)
	{
		return context instanceof BaseActivity
		? ((BaseActivity)context).getFilter()
		: com.solvarex.appygeekchina.db.Database.loadFilter(context);
	}

	// --

	public static ArrayList<Tag> filterTags(final Context context, ArrayList<Tag> tags) throws Exception
	{
		if (tags.size() != 0)
		{
			ensureConfig(context);

			StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/GetHTCLegacyTags");
			addParam(url, "Version", VERSION);
			addParam(url, "PackageId", PACKAGE_ID);
			addParam(url, "RegionId", REGION_ID);
			addTags(url, "Tags", tags, false, false);

			final HttpConnection cnx = HttpClient.doGet(context, url.toString());
			ensureContentType(cnx, ".*/xml.*");
			setCurrentTimeMillis(cnx.getDate());
			try
			{
				final ArrayList<Tag> results = Parser.parseTags(cnx.getInputStream(), null);
				for (final Tag tag : tags)
				{
					// Re-add internal tags
					if (getTagId(tag.id) < 0) results.add(tag);
				}
				tags = results;
			}
			finally
			{
				cnx.disconnect();
			}
		}
		return tags;
	}

	/**
	 * Merges server counters into the requested tags. A requested tag with lastIdx 0 has not been
	 * read yet, so its result gets newCount 0 and lastIdx = topIdx and shows nothing as new.
	 * Requested tags missing from the answer are re-added as fresh tags. Null tags resets the
	 * counters of every result.
	 */
	private static ArrayList<Tag> updateTags(final Context context, final ArrayList<Tag> tags, final ArrayList<Tag> results)
	{
		if (tags != null)
		{
			// Update count and current index
			for (final Tag tag : tags)
			{
				final int idx = results.indexOf(tag);
				if (idx != -1)
				{
					final Tag result = results.get(idx);
					if (tag.lastIdx == 0)
					{
						result.newCount = 0;
						result.lastIdx = result.topIdx;
					}
				}
				else
				{
					// Re-add internal tags
					final Tag result = Tag.makeTag(context, tag.id, tag.name, tag.regionId, null);
					results.add(result);
				}
			}
		}
		else
		{
			// Reset counters on all tags
			for (final Tag result : results)
			{
				result.newCount = 0;
				result.lastIdx = result.topIdx;
			}
		}
		return results;
	}

	// --

	public static ArrayList<Tag> getHome(final Context context, final ArrayList<Tag> tags, final int nbNews, final boolean counters) throws Exception
	{
		return getHome(context, tags, nbNews, counters, null);
	}

	/**
	 * A non-null empty list returns an empty result without config or network. A null list sends
	 * no tags or filter and takes the server's default home. Offline, the answer comes from Cache.
	 */
	public static ArrayList<Tag> getHome(final Context context, final ArrayList<Tag> tags, final int nbNews, final boolean counters, final String source) throws Exception
	{
		ArrayList<Tag> list;
		if (tags != null && tags.size() == 0)
		{
			list = new ArrayList<Tag>();
		}
		else
		{
			ensureConfig(context);

			if (!NetworkUtils.isConnected())
			{
				list = Cache.getHome(context, tags, nbNews, counters);
			}
			else
			{
				// A Service context uses the background service URL instead of the news service.
				StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetHome");
				addParam(url, "Version", VERSION);
				addParam(url, "PackageId", PACKAGE_ID);
				addParam(url, "RegionId", REGION_ID);

				final Properties params = new Properties();
				if (tags != null)
				{
					// Tags with their last read index and the provider filter go in the POST body
					// rather than the query string.
					addTags(params, "Tags", tags, true, false);
					addFilter(params, "Filter", getFilter(context));
				}

				addParam(url, "NbItems", nbNews);
				// NbArticles is 1 only when counters were requested.
				addParam(url, "NbArticles", counters ? 1 : 0);
				addParam(url, "Source", source);

				final HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
				ensureContentType(cnx, ".*/xml.*");
				setCurrentTimeMillis(cnx.getDate());
				try
				{
					list = updateTags(context, tags, Parser.parseTags(cnx.getInputStream(), null));
				}
				finally
				{
					cnx.disconnect();
				}
			}
		}
		return list;
	}

	/**
	 * pSize, when given, receives the total count the parser reports. The list is then cut from
	 * the end to size entries, so a size of 0 or less empties it.
	 */
	private static ArrayList<Item> parseItemList(final Context context, final InputStream in, final int[] pSize, final int size) throws Exception
	{
		final ArrayList<Item> items = Parser.parseItems(in, pSize);

		// Trim to the requested size
		while (items.size() > size) items.remove(items.size() - 1);

		return items;
	}

	public static ArrayList<Item> getItems(final Context context, final Tag tag, final int sort, final long startId, final int size, final boolean edito, final boolean social) throws Exception
	{
		return getItems(context, tag, sort, startId, size, edito, social, null);
	}

	/**
	 * Loads one page of a feed. The digest and social fake tags go to their own endpoints. Other
	 * tags need the config, and a tag mapped to 0 returns an empty page with count 0. Offline
	 * reads come from Cache. Online pages are posted, counted through pSize and saved to Cache
	 * after Items.filter.
	 */
	public static ArrayList<Item> getItems(final Context context, final Tag tag, int sort, final long startId, final int size, final boolean edito, final boolean social, final String source)
	throws Exception
	{
		ArrayList<Item> items;
		if (tag.id == -1015)
		{
			items = getDigest(context, tag, size, social, source);
		}
		else if (tag.id == -1026)
		{
			// For the social feed, startId is passed on as the activity timestamp.
			items = Items.getItems(getActivities(context, null, startId, size));
		}
		else
		{
			ensureConfig(context);
			if (getTagId(tag.id) == 0)
			{
				tag.count = 0;
				items = new ArrayList<Item>();
			}
			else
			{
				// Tag -1006 is asked for with sort 2 when sort 1 was given.
				if (tag.id == -1006 && sort == 1) sort = 2;

				if (!NetworkUtils.isConnected())
				{
					items = Items.asItems(Cache.getFlow(context, tag, sort, (int)startId, size, edito));
				}
				else
				{
					// Video tags only request videos
					if (tag.isVideos()) sort |= 0x100;

					// Profile feed uses the reading profile sort
					if (tag.id == -1016) sort = 3;

					StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetItems");
					addParam(url, "Version", VERSION);
					addParam(url, "PackageId", PACKAGE_ID);
					addParam(url, "RegionId", REGION_ID);
					addParam(url, "UserId", USER_ID);
					if (AccountManager.isConnected(context))
					{
						addParam(url, "AccountId", ACCOUNT_ID(context));
						addParam(url, "AccountKey", ACCOUNT_KEY(context));
					}

					final Properties params = new Properties();
					// Aggregate feeds post their favorite tags (aggregable only) and filter in the
					// body. A simple channel puts its single tag and filter in the query string.
					if (tag.isAggregate())
					{
						// My news
						addTags(params, "Tags", getTags(context, tag), false, true);
						addFilter(params, "Filter", getFilter(context));
					}
					else
					{
						// Simple channel
						addTags(url, "Tags", getTags(context, tag), false, false);
						addFilter(url, "Filter", getFilter(context));
					}

					// A negative sort asks for mood sorting. Example: -258, that is -(2 | 0x100),
					// sends SortBy 2, Mood 2 and VideoOnly 1. A positive 257 (1 | 0x100) sends
					// SortBy 1 and VideoOnly 1.
					if (sort < 0)
					{
						// Negative sort selects a mood
						addParam(url, "SortBy", 2);
						addParam(url, "Mood", -sort & ~0x100);
						addParam(url, "VideoOnly", (-sort & 0x100) != 0 ? 1 : 0);
					}
					else
					{
						addParam(url, "SortBy", sort & ~0x100);
						addParam(url, "VideoOnly", (sort & 0x100) != 0 ? 1 : 0);
					}

					// TagNav
					if (sort == 3)
					{
						final Profile profile = TagNav.getProfile(context);
						final int nbRead = TagNav.getNbRead(context);
						addProfile(params, "ReadingProfile", profile, nbRead);
					}
					// startId is cut to int. A value of -1 leaves out the bottom article and so
					// asks for the first page.
					addParam(url, "BottomArticleId", (int)startId);
					addParam(url, "PageSize", size);
					addParam(url, "OneFeed", (tag.id == -1014 || tag.id == -1009) ? 1 : 0);
					addParam(url, "Edito", edito ? 1 : 0);
					addParam(url, "Social", social ? 1 : 0);
					// Premium is sent only when the context is an activity that can tell.
					if (context instanceof BaseActivity) addParam(url, "Premium", ((BaseActivity)context).isPremium() ? 1 : 0);
					addParam(url, "Source", source);
					final HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
					ensureContentType(cnx, ".*/xml.*");
					setCurrentTimeMillis(cnx.getDate());
					try
					{
						final InputStream in = cnx.getInputStream();
						final int[] pSize = new int[1];
						items = parseItemList(context, in, pSize, size);
						// The count is the parser's total, not the size of the page that was cut.
						tag.count = pSize[0];
						Cache.saveFlow(context, tag, Items.filter(items));
					}
					finally
					{
						cnx.disconnect();
					}
				}
			}
		}
		return items;
	}

	public static ArrayList<News> getFlow(final Context context, final Tag tag, final int sort, final int startId, final int size, final boolean edito) throws Exception
	{
		return getFlow(context, tag, sort, startId, size, edito, null);
	}

	/**
	 * Reads the feed with social items off and converts the items to News.
	 */
	public static ArrayList<News> getFlow(final Context context, final Tag tag, final int sort, final int startId, final int size, final boolean edito, final String source)
	throws Exception
	{
		return Items.asFlow(getItems(context, tag, sort, startId, size, edito, false, source));
	}

	/**
	 * Digest feed built from the user's aggregable favorites and filter. The reading profile is
	 * added only when TagNav is enabled and trained. Unlike getItems, tag.count is the size of the
	 * page that was cut, and offline reads use sort 0 from the start of the cache.
	 */
	private static ArrayList<Item> getDigest(final Context context, final Tag tag, final int size, final boolean social, final String source) throws Exception
	{
		if (tag.id != -1015) throw new IllegalArgumentException();

		ArrayList<Item> items;
		ensureConfig(context);
		if (!NetworkUtils.isConnected())
		{
			items = Items.asItems(Cache.getFlow(context, tag, 0, 0, size, false));
		}
		else
		{
			final StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetDigest");
			addParam(url, "Version", VERSION);
			addParam(url, "PackageId", PACKAGE_ID);
			addParam(url, "RegionId", REGION_ID);
			addParam(url, "UserId", USER_ID);
			if (AccountManager.isConnected(context))
			{
				addParam(url, "AccountId", ACCOUNT_ID(context));
				addParam(url, "AccountKey", ACCOUNT_KEY(context));
			}

			final Properties params = new Properties();
			addTags(params, "Tags", getFavorites(context, false), false, true);
			addFilter(params, "Filter", getFilter(context));

			addParam(url, "Social", social ? 1 : 0);

			if (TagNav.isEnabled(context) && TagNav.isTrained(context))
			{
				final Profile profile = TagNav.getProfile(context);
				final int nbRead = TagNav.getNbRead(context);
				addProfile(params, "ReadingProfile", profile, nbRead);
			}
			addParam(url, "Source", source);

			final HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
			ensureContentType(cnx, ".*/xml.*");
			setCurrentTimeMillis(cnx.getDate());
			try
			{
				final InputStream in = cnx.getInputStream();
				items = parseItemList(context, in, null, size);
				tag.count = items.size();
				Cache.saveFlow(context, tag, Items.filter(items));
			}
			finally
			{
				cnx.disconnect();
			}
		}
		return items;
	}

	/**
	 * Returns the item with the given id, or the first item when newsId is 0. Null when nothing
	 * matches or the flow is empty.
	 */
	private static News parseNewsStream(final Context context, final InputStream in, final int newsId) throws Exception
	{
		final ArrayList<News> flow = Parser.parseFlow(in, null);
		for (final News result : flow)
		{
			if (result.id == newsId || newsId == 0) return result;
		}
		return null;
	}

	/**
	 * A tag or news id of 0 returns null without loading config. Otherwise it asks GetItems for
	 * that single article with editorial content, or reads it from Cache offline, and caches what
	 * came back.
	 */
	public static News getNews(final Context context, final Tag tag, final int newsId, final String source) throws Exception
	{
		News news;
		if (tag.id == 0 || newsId == 0)
		{
			news = null;
		}
		else
		{
			ensureConfig(context);
			if (!NetworkUtils.isConnected())
			{
				news = Cache.getNews(context, tag, newsId);
			}
			else
			{
				StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetItems");
				addParam(url, "Version", VERSION);
				addParam(url, "PackageId", PACKAGE_ID);
				addParam(url, "RegionId", REGION_ID);
				addParam(url, "Tags", "" + getTagId(tag.id));
				addParam(url, "ArticleId", newsId);
				addParam(url, "Edito", 1);
				addParam(url, "Source", source);
				final HttpConnection cnx = HttpClient.doGet(context, url.toString());
				ensureContentType(cnx, ".*/xml.*");
				setCurrentTimeMillis(cnx.getDate());
				try
				{
					final InputStream in = cnx.getInputStream();
					news = parseNewsStream(context, in, newsId);
					Cache.saveNews(context, tag, news);
				}
				finally
				{
					cnx.disconnect();
				}
			}
		}
		return news;
	}

	// --

	public static News parseNews(final Context context, final String data) throws Exception
	{
		final InputStream in = new StringBufferInputStream(data);
		return parseNewsStream(context, in, 0);
	}

	// --

	public static ArrayList<Tag> getTags(final Context context, final Tag tag, final int size) throws Exception
	{
		ArrayList<Tag> list;
		if (tag.id == 0)
		{
			list = new ArrayList<Tag>();
		}
		else
		{
			ensureConfig(context);
			StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/GetTags");
			addParam(url, "Version", VERSION);
			addParam(url, "PackageId", PACKAGE_ID);
			addParam(url, "RegionId", REGION_ID);
			addTags(url, "Tags", getTags(context, tag), false, tag.isAggregate());
			addFilter(url, "Filter", getFilter(context));
			addParam(url, "PageIndex", 0);
			addParam(url, "PageSize", size);

			final HttpConnection cnx = HttpClient.doGet(context, url.toString());
			ensureContentType(cnx, ".*/xml.*");
			setCurrentTimeMillis(cnx.getDate());
			try
			{
				list = Parser.parseTags(cnx.getInputStream(), null);
			}
			finally
			{
				cnx.disconnect();
			}
		}
		return list;
	}

	// --

	private static ArrayList<Comment> parseComments(final JSONArray data) throws Exception
	{
		final ArrayList<Comment> comments = new ArrayList<Comment>();
		for (int i = 0, l = data.length(); i < l; i++)
		{
			final JSONObject comment = data.getJSONObject(i);

			// 2 comments
			if (comments.size() < 2)
			{
				comments.add(Comment.makeComment(
						comment.getString("id")
						, comment.getJSONObject("from").getString("name")
						, FbUtils.getProfileIconUrl(comment.getJSONObject("from").getString("id"))
						, parseDate(comment.getString("created_time"))
						, comment.getString("message")));
			}
		}
		return comments;
	}

	/**
	 * Example: "2015-03-01T10:00:00+0000" gives the matching epoch milliseconds. A new formatter
	 * is built on every call, as SimpleDateFormat instances are not thread-safe.
	 */
	private static long parseDate(final String date) throws ParseException
	{
		// ISO 8601 date with numeric zone offset
		return (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")).parse(date).getTime();
	}

	// --

	public static void getComments(final BaseActivity context, final ArrayList<News> flow, final Runnable callback)
	{
		// Determine FB ids query (at most 50 ids)
		int i = 0;
		final StringBuffer ids = new StringBuffer();
		for (final News news : flow)
		{
			// Append ids comma separated
			if (ids.length() != 0) ids.append(',');
			ids.append(news.shareLink);

			// Stops after the 50th id. The later items are skipped in the listener because the
			// response has no object for them.
			if (++i == 50) break;
		}

		// Call FB
		final Bundle params = new Bundle();
		params.putString("ids", ids.toString());
		params.putString("fields", "og_object{comments},share");

		final FbClient client = new FbClient(getString("facebook"), getString("facebook_secret"));
		client.request(context, "/", params, "GET", null //
		, new FbClient.RequestListener()
		{
			@Override
			public void onComplete(final JSONObject response)
			{
				try
				{
					// Update comments
					for (final News news : flow)
					{
						// Items beyond the requested ids are not in the response
						if (response.optJSONObject(news.shareLink) == null) continue;
						final int nbComments = response.getJSONObject(news.shareLink).getJSONObject("share").getInt("comment_count");
						// With no comments, an empty list and 0 are stored so that stale comments
						// are cleared.
						if (nbComments > 0)
						{
							// 2 comments and count
							news.comments = parseComments(response.getJSONObject(news.shareLink).getJSONObject("og_object").getJSONObject("comments").getJSONArray("data"));
							news.nbComments = nbComments;
						}
						else
						{
							// No comments
							news.comments = new ArrayList<Comment>();
							news.nbComments = 0;
						}
					}

					// Done
					if (callback != null) callback.run();
				}
				catch (final Throwable e)
				{
					onError(e);
				}
			}

			@Override
			public void onError(final Throwable e)
			{
				Log.e(e);
			}

			@Override
			public void onCancel()
			{
			}
		});
	}

	// --

	private static void updateTags(final ArrayList<Tag> tags, final ArrayList<Tag> results)
	{
		for (final Tag tag : tags)
		{
			final int idx = results.indexOf(tag);
			if (idx != -1)
			{
				final Tag result = results.get(idx);
				tag.name = result.name;
				tag.regionId = result.regionId;
				tag.flow = result.flow;
			}
		}
	}

	/**
	 * Fills in names for the given tags in place. An empty list makes no request and needs no
	 * config.
	 */
	public static void getTagNames(final Context context, final ArrayList<Tag> tags) throws Exception
	{
		if (tags.size() != 0)
		{
			ensureConfig(context);
			StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/GetTagsNames");
			addParam(url, "Version", VERSION);
			addParam(url, "PackageId", PACKAGE_ID);
			addParam(url, "RegionId", REGION_ID);
			addTags(url, "Tags", tags, false, false);

			final HttpConnection cnx = HttpClient.doGet(context, url.toString());
			ensureContentType(cnx, ".*/xml.*");
			setCurrentTimeMillis(cnx.getDate());
			try
			{
				updateTags(tags, Parser.parseTags(cnx.getInputStream(), null));
			}
			finally
			{
				cnx.disconnect();
			}
		}
	}

	// --

	public static ArrayList<Tag> getTopTags(final Context context, final int type) throws Exception
	{
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Search/GetTopTags");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "TopType", type);
		addParam(url, "MCC", getSimOperatorMcc(context));
		addParam(url, "MNC", getSimOperatorMnc(context));
		addParam(url, "Source", "win8");

		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			return Parser.parseTags(cnx.getInputStream(), null);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	// --

	public static ArrayMap<String, ArrayList<Tag>> getCatalog(final Context context, final int regionId) throws Exception
	{
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Search/GetTopTags");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", regionId != 0 ? "" + regionId : REGION_ID);
		addParam(url, "TopType", 5);
		addParam(url, "Filter", regionId != getRegionId() ? 1 : 0);
		addParam(url, "MCC", getSimOperatorMcc(context));
		addParam(url, "MNC", getSimOperatorMnc(context));
		addParam(url, "Source", "win8");

		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			final InputStream in = cnx.getInputStream();
			return Parser.parseCatalog(in);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	// --

	public static ArrayList<Tag> searchTags(final Context context, final String text, final int size, final int regionId, final boolean preview, final boolean rss) throws Exception
	{
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Search/GetTags");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", regionId != 0 ? "" + regionId : REGION_ID);
		addParam(url, "TextSearch", text.length() > 512 ? text.substring(0, 512) : text); // Truncate long queries
		addParam(url, "PageIndex", 0);
		addParam(url, "PageSize", size);
		addParam(url, "TypeSearch", rss ? "rss" : null);
		addParam(url, "MCC", getSimOperatorMcc(context));
		addParam(url, "MNC", getSimOperatorMnc(context));
		addParam(url, "Source", "win8");

		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			return Parser.parseTags(cnx.getInputStream(), null);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	// --

	public static void addTag(final Context context, final Tag tag)
	{
		new SimpleAsyncTask()
		{
			@Override
			protected void doInBackground() throws Exception
			{
				if (USER_ID != null) addOrRemoveTag(context, "/Flow/SaveTag", tag);
			}
		}
		.execute();
	}

	public static void removeTag(final Context context, final Tag tag)
	{
		new SimpleAsyncTask()
		{
			@Override
			protected void doInBackground() throws Exception
			{
				if (USER_ID != null) addOrRemoveTag(context, "/Flow/RemoveTag", tag);
			}
		}
		.execute();
	}

	/**
	 * Sends the changed tag and the full favorite list, fake tags included, so the server can sync
	 * both. Offset is the raw zone offset in minutes without daylight saving: UTC+1 gives 3600000
	 * / 60000 = 60. The response is not read.
	 */
	private static void addOrRemoveTag(final Context context, final String path, final Tag tag) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(USER_SERVICE_URL, path);
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", ACCOUNT_ID(context));
		addParam(url, "TagId", "" + getTagId(tag.id));
		addTags(url, "Tags", getFavorites(context, true), false, false);
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	// --

	public static void updateFilter(final Context context, final ArrayList<Provider> filter)
	{
		new SimpleAsyncTask()
		{
			@Override
			protected void doInBackground() throws Exception
			{
				if (USER_ID != null) doUpdateFilter(context, filter);
			}
		}
		.execute();
	}

	private static void doUpdateFilter(final Context context, final ArrayList<Provider> filter) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(USER_SERVICE_URL, "/Flow/UpdateProviders");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", ACCOUNT_ID(context));
		addFilter(url, "Filter", filter);
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	// --

	public static void rateNews(final Context context, final News news, final int rate)
	{
		new SimpleAsyncTask()
		{
			@Override
			protected void doInBackground() throws Exception
			{
				if (USER_ID != null) rateOrUnrateNews(context, news, rate);
			}
		}
		.execute();
	}

	/**
	 * Sends the negated rate. Example: unrating mood 3 sends -3.
	 */
	public static void unrateNews(final Context context, final News news, final int rate)
	{
		new SimpleAsyncTask()
		{
			@Override
			protected void doInBackground() throws Exception
			{
				if (USER_ID != null) rateOrUnrateNews(context, news, -rate);
			}
		}
		.execute();
	}

	/**
	 * Mood goes through the String overload because the int one would drop -1, which an unrated
	 * mood 1 produces.
	 */
	private static void rateOrUnrateNews(final Context context, final News news, final int rate) throws Exception
	{
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/SetArticleRate");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", ACCOUNT_ID(context));
		addParam(url, "ArticleId", news.id);
		addParam(url, "Mood", "" + rate);
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	// --

	public static ArrayList<Region> getRegions(final Context context) throws Exception
	{
		ensureConfig(context);
		return REGIONS;
	}

	/**
	 * Linear search. Null when no region has that id or the list is not loaded.
	 */
	public static Region getRegion(final int regionId)
	{
		Region region;
		for (final Iterator<Region> iterator = REGIONS.iterator(); iterator.hasNext(); )
		{
			region = iterator.next();
			if (region.id == regionId) return region;
		}
		return null;
	}

	// --

	public static String getRegionCode(final int regionId)
	{
		String code;
		final Region region = getRegion(regionId);
		if (region != null)
		{
			code = region.code;
			if (code.length() != 2) code = region.locale.getLanguage().toUpperCase();
		}
		else
		{
			code = null;
		}
		return code;
	}

	// --

	public static Locale getLocale()
	{
		Locale locale;
		if (REGION_LOCALE == null)
		{
			locale = Locale.getDefault();
		}
		else
		{
			if (!REGION_LOCALE.equals("" + m_locale)) m_locale = LocaleUtils.parseLocale(REGION_LOCALE);
			locale = m_locale;
		}
		return locale;
	}

	/**
	 * The current region uses getLocale. Other regions use their own locale, or the device default
	 * when the region is unknown.
	 */
	public static Locale getLocale(final int regionId)
	{
		Locale locale;
		if (regionId == getRegionId())
		{
			locale = getLocale();
		}
		else
		{
			final Region region = getRegion(regionId);
			locale = region != null ? region.locale : Locale.getDefault();
		}
		return locale;
	}

	/**
	 * The article's locale wins when its language is not a prefix of the tag region's language.
	 * Example: an English article in a French region gives the English locale.
	 */
	public static Locale getLocale(final Tag tag, final News news)
	{
		Locale locale = getLocale(tag.regionId);
		if (news.locale != null)
		{
			final String l1 = locale.getLanguage();
			final String l2 = news.locale.getLanguage();
			if (!l1.startsWith(l2)) locale = news.locale;
		}
		return locale;
	}

	// --

	private static Link formatLink(final Context context, final Link link, final Tag tag)
	{
		final Link newLink = new Link();
		newLink.id = link.id;
		newLink.type = link.type;
		newLink.title = replace(link.title, "SEARCH_TERM", tag.name);
		newLink.desc = link.desc != null ? replace(link.desc, "SEARCH_TERM", tag.name) : null;
		newLink.url = replace(replace(link.url, "SEARCH_TERM", Uri.encode(tag.name)), "USER_ID", USER_ID);
		return newLink;
	}

	private static String replace(final String s, final String key, final String value)
	{
		return s.replace("##" + key + "##", value);
	}

	/**
	 * A null tag returns the shared LINKS list itself. A tag gives new, formatted copies.
	 */
	public static ArrayList<Link> getLinks(final Context context, final Tag tag)
	{
		ArrayList<Link> links;
		if (tag == null)
		{
			// Don't replace arguments
			links = LINKS;
		}
		else
		{
			// Replace arguments
			links = new ArrayList<Link>();
			for (final Link link : LINKS)
			{
				final Link newLink = formatLink(context, link, tag);
				links.add(newLink);
			}
		}
		return links;
	}

	// --

	public static ArrayList<Advert> getAdverts(final Context context, final String type)
	{
		return getAdverts(context, type, null);
	}

	public static ArrayList<Advert> getAdverts(final Context context, final String type, final Tag tag)
	{
		return filterAdverts(context, ADVERTS, type, tag);
	}

	public static ArrayList<Advert> filterAdverts(final Context context, final ArrayList<Advert> adverts, final String type)
	{
		return filterAdverts(context, adverts, type, null);
	}

	/**
	 * Test adverts from AdvertTest replace the configured ones when there are any. Otherwise
	 * adverts of the same type (case ignored) are kept when there is no tag, when the advert has
	 * tagId 0, or when it targets the tag's server id. For advert types 1 and 2, a placeholder
	 * with id -1 goes in front of a non-empty result.
	 */
	public static ArrayList<Advert> filterAdverts(final Context context, final ArrayList<Advert> adverts, final String type, final Tag tag)
	{
		// Test adverts take precedence
		final ArrayList<Advert> results = AdvertTest.getTestAdverts(context, type);
		if (results.size() <= 0)
		{
			for (final Advert advert : adverts)
			{
				if (type.equalsIgnoreCase(advert.type) && (tag == null || advert.tagId == 0 || getTagId(tag.id) == advert.tagId))
				{
					results.add(advert);
				}
			}
			if (results.size() > 0)
			{
				switch (Advert.getType(type))
				{
					case 1:
					case 2:
						results.add(0, Advert.makeAdvert(-1, type, null, null));
						break;
				}
			}
		}
		return results;
	}

	// --

	public static Event getEvent(final Tag tag)
	{
		Event event;
		for (final Iterator<Event> iterator = EVENTS.iterator(); iterator.hasNext(); )
		{
			event = iterator.next();
			if (event.tagId == tag.id) return event;

			Section section;
			for (final Iterator<Section> iterator1 = event.sections.iterator(); iterator1.hasNext(); )
			{
				section = iterator1.next();
				if (section.tagId == tag.id) return event;
			}
		}
		return null;
	}

	// --

	public static String getTagFlagIconUrl(final Tag tag)
	{
		if (tag.regionId != getRegionId())
		{
			final Region region = getRegion(tag.regionId);
			if (region != null) return region.iconUrl;
		}
		for (final Iterator<Event> iterator = EVENTS.iterator(); iterator.hasNext(); )
		{
			final Event event = iterator.next();
			if (event.tagId == tag.id) return event.iconUrl;
		}
		return null;
	}

	/**
	 * Tags from other regions get their region code appended. Example: "Sport" from a region coded
	 * DE becomes "Sport (DE)".
	 */
	public static String getTagInternationalName(final Tag tag)
	{
		return tag.regionId == getRegionId() ? tag.name : (tag.name + " (" + getRegionCode(tag.regionId) + ")");
	}

	// --

	public static String getEditoLabel(final Context context, final int editoType)
	{
		String s;
		if (editoType == 0)
		{
			s = null;
		}
		else
		{
			String label = EDITOS.get(editoType);
			if (label == null)
			{
				switch (editoType)
				{
					case -1:
						label = context.getString(R.string.edito_interest);
						break;

					case 2:
						label = context.getString(R.string.edito_manual_selection);
						break;

					case 3:
						label = context.getString(R.string.edito_breaking_news);
						break;

					case 4:
						label = context.getString(R.string.edito_most_mooded);
						break;

					case 5:
						label = context.getString(R.string.edito_top_story);
						break;

					case 6:
						label = context.getString(R.string.edito_best_photo);
						break;

					case 8:
						label = context.getString(R.string.edito_survey);
						break;

					case 9:
						label = context.getString(R.string.edito_sponsored);
						break;

					default:
						label = "EDITO_TYPE_" + editoType;
				}
			}
			s = label.toUpperCase();
		}
		return s;
	}

	// --

	public static void setGalleryTagId(final Context context, final int tagId, final boolean enabled)
	{
		synchronized (API.class)
		{
			final SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();
			GALLERIES = enabled ? IntArray.add(GALLERIES, tagId) : IntArray.remove(GALLERIES, tagId);
			editor.putString("GalleryTagIds", toString(GALLERIES));
			editor.apply();
		}
	}

	/**
	 * Returns the live array, not a copy.
	 */
	public static int[] getGalleryTagIds()
	{
		return GALLERIES;
	}

	// --

	private static ArrayList<Provider> getProviders2(final Context context, final boolean filter) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/GetProviders2");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addFilter(url, "Filter", filter ? getFilter(context) : null);
		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			return Parser.parseProviders(cnx.getInputStream(), false);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	/**
	 * Category requests are fetched every time with the user's filter. Otherwise non-category
	 * providers are cached in PROVIDERS until the next config load. An empty answer leaves the
	 * cache empty, so the next call asks again. Callers get the shared list.
	 */
	public static ArrayList<Provider> getProviders(final Context context, final boolean categories) throws Exception
	{
		ArrayList<Provider> providers2;
		if (categories)
		{
			providers2 = getProviders2(context, true);
		}
		else
		{
			// Notice: Non-category providers are cached
			if (PROVIDERS.size() > 0)
			{
				providers2 = PROVIDERS;
			}
			else
			{
				final ArrayList<Provider> providers = getProviders2(context, false);
				for (final Provider provider : providers)
				{
					if (!provider.isCategory()) PROVIDERS.add(provider);
				}
				providers2 = PROVIDERS;
			}
		}
		return providers2;
	}

	// --

	public static ArrayList<Mood> getMoods(final Context context)
	{
		if (!Locale.getDefault().equals(LOCALE))
		{
			MOODS = null;
			LOCALE = Locale.getDefault();
		}
		if (MOODS == null)
		{
			MOODS = new ArrayList<Mood>();
			final String[] IDS = context.getResources().getStringArray(R.array.mood_ids);
			final String[] NAMES = context.getResources().getStringArray(R.array.mood_names);
			final TypedArray ICONS = context.getResources().obtainTypedArray(R.array.mood_icons);
			for (int i = 0; i < NAMES.length; i++)
			{
				final Mood mood = new Mood();
				mood.id = IDS[i];
				mood.rate = i + 1;
				mood.name = NAMES[i];
				mood.icon = ((BitmapDrawable)ICONS.getDrawable(i)).getBitmap();
				MOODS.add(mood);
			}
			ICONS.recycle();
		}
		return MOODS;
	}

	/**
	 * Rate 3 returns the third mood. A rate above the number of moods throws
	 * IndexOutOfBoundsException. Rates of 0 or below share one lazily built default mood with rate
	 * 0.
	 */
	public static Mood getMood(final Context context, final int rate)
	{
		Mood mood;
		if (rate > 0)
		{
			mood = getMoods(context).get(rate - 1);
		}
		else
		{
			if (DEFAULT_MOOD == null)
			{
				final Drawable ICON = context.getResources().getDrawable(R.drawable.mood0);

				final Mood mood1 = new Mood();
				mood1.id = "default";
				mood1.rate = 0;
				mood1.name = "Default";
				mood1.icon = ((BitmapDrawable)ICON).getBitmap();
				DEFAULT_MOOD = mood1;
			}
			mood = DEFAULT_MOOD;
		}
		return mood;
	}

	// --

	private static String ACCOUNT_ID(final Context context)
	{
		return AccountManager.getAccountId(context);
	}

	/**
	 * Derived from the current account id and USER_ID, so it changes when either changes.
	 */
	private static String ACCOUNT_KEY(final Context context)
	{
		return AccountManager.getAccountKey(ACCOUNT_ID(context), USER_ID);
	}

	/**
	 * Starts from the server's account and puts back provider, uid and password, which are taken
	 * from the local copy. The "expert" debug preference forces the rank. Description and icon
	 * fall back to local values when the server sends none.
	 */
	private static Account parseAccountStream(final Context context, final InputStream in, final Account account, final boolean connect) throws Exception
	{
		final Account merged = Parser.parseAccount(in, connect);
		merged.provider = account.provider;
		merged.uid = account.uid;
		merged.password = account.password;

		// Debug preference forces the expert rank
		if (Preferences.getSharedPreferences(context).getBoolean("expert", false)) merged.rank = "expert";

		// Default merge of local data
		if (merged.description == null) merged.description = account.description;
		if (merged.icon == null) merged.icon = account.icon;

		return merged;
	}

	// --

	public static Account createAccount(final Context context, final Account account) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/Connect");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);

		// Account
		addParam(url, "ConnectionType", 0);
		addParam(url, "OAuthProvider", account.provider);
		addParam(url, "OAuthUID", account.uid);
		addParam(url, "FirstName", account.firstName);
		addParam(url, "LastName", account.lastName);
		addParam(url, "Email", account.email);
		addParam(url, "Description", account.description);
		addParam(url, "Picture", account.icon);

		// Preferences
		addParam(url, "EmailOptin", account.newsletter ? 1 : 0);
		addParam(url, "DailyDigest", account.digest ? 1 : 0);
		addParam(url, "ProfilePrivate", account.privacy);

		// Favorites and Filters
		addTags(url, "Tags", getFavorites(context, true), false, false);
		addFilter(url, "Filter", getFilter(context));
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);

		// TagNav
		final Properties params = new Properties();
		final Profile profile = TagNav.getProfile(context);
		final int nbRead = TagNav.getNbRead(context);
		addProfile(params, "ReadingProfile", profile, nbRead);
		addParam(params, "Password", account.password);
		addParam(url, "Views", TagNav.getNbRead(context));
		addParam(url, "Moods", TagNav.getNbRate(context));
		addParam(url, "Shares", TagNav.getNbShare(context));

		final HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			final InputStream in = cnx.getInputStream();
			return parseAccountStream(context, in, account, true);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	/**
	 * Signs in to an existing account (ConnectionType 1) with provider, uid and email in the query
	 * string and the password in the POST body. The user's favorites and filter are sent too.
	 */
	public static Account connectAccount(final Context context, final Account account) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/Connect");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);

		// Account
		addParam(url, "ConnectionType", 1);
		addParam(url, "OAuthProvider", account.provider);
		addParam(url, "OAuthUID", account.uid);
		addParam(url, "Email", account.email);
		final Properties params = new Properties();
		addParam(params, "Password", account.password);

		// Favorites and Filters
		addTags(url, "Tags", getFavorites(context, true), false, false);
		addFilter(url, "Filter", getFilter(context));
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);

		final HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			final InputStream in = cnx.getInputStream();
			return parseAccountStream(context, in, account, true);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	/**
	 * Reads an account profile, the caller's own when account is null. Target keys are derived
	 * from the target id and USER_ID. The result is not merged with local data.
	 */
	public static Account getAccount(final Context context, final Account account) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(SOCIAL_SERVICE_URL, "/Social/GetAccount");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		if (AccountManager.isConnected(context))
		{
			addParam(url, "AccountId", ACCOUNT_ID(context));
			addParam(url, "AccountKey", ACCOUNT_KEY(context));
		}
		if (account != null)
		{
			addParam(url, "TargetAccountId", account.id);
			addParam(url, "TargetAccountKey", AccountManager.getAccountKey(account.id, USER_ID));
		}

		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			return Parser.parseAccount(cnx.getInputStream(), false);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	/**
	 * Pushes profile fields and preferences. A null icon is sent as the text "null" rather than
	 * being left out. The parsed answer is discarded.
	 */
	public static void updateAccount(final Context context, final Account account) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/UpdateAccount");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);

		// Account
		addParam(url, "Action", "userinfo");
		addParam(url, "AccountId", account.id);
		addParam(url, "FirstName", account.firstName);
		addParam(url, "LastName", account.lastName);
		addParam(url, "Email", account.email);
		final Properties params = new Properties();
		addParam(params, "Password", account.password);
		addParam(url, "Description", account.description);
		addParam(url, "Picture", (account.icon != null) ? account.icon : "null");

		// Preferences
		addParam(url, "EmailOptin", account.newsletter ? 1 : 0);
		addParam(url, "DailyDigest", account.digest ? 1 : 0);
		addParam(url, "ProfilePrivate", account.privacy);

		// Favorites and Filters
		addTags(url, "Tags", getFavorites(context, true), false, false);
		addFilter(url, "Filter", getFilter(context));
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);

		final HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			Parser.parseAccount(cnx.getInputStream(), false);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	/**
	 * Links another OAuth identity to the account with the "addoauthprovider" action. The parsed
	 * answer is discarded.
	 */
	public static void updateAccount(final Context context, final Account account, final String id, final String provider) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/UpdateAccount");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);

		addParam(url, "Action", "addoauthprovider");
		addParam(url, "AccountId", account.id);
		addParam(url, "OAuthProvider", provider);
		addParam(url, "OAuthUID", id);

		final HttpConnection cnx = HttpClient.doGet(context, null, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			Parser.parseAccount(cnx.getInputStream(), false);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	// --

	public static Account syncAccount(final Context context, final Account account) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/GetStatus");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);

		// Favorites and Filters
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", account.id);
		addTags(url, "Tags", getFavorites(context, true), false, false);
		addFilter(url, "Filter", getFilter(context));
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);

		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			final InputStream in = cnx.getInputStream();
			return parseAccountStream(context, in, account, false);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	// --

	public static void disconnectAccount(final Context context, final Account account) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/Disconnect");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", account.id);

		HttpClient.doGet(context, url.toString()).disconnect();
	}

	// --

	public static String uploadImage(final Context context, final String fileName) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(SOCIAL_SERVICE_URL, "/Social/UploadPicture");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", ACCOUNT_ID(context));
		addParam(url, "AccountKey", ACCOUNT_KEY(context));

		final HttpConnection cnx = HttpClient.doPost(context, url.toString(), "image/jpeg", new FileInputStream(fileName));
		ensureContentType(cnx, "text/.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			final InputStream in = cnx.getInputStream();
			return HttpUtils.getContent(in, cnx.getContentType());
		}
		finally
		{
			cnx.disconnect();
		}
	}

	// --

	public static void resetPassword(final Context context, final String email) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/ForgotPassword");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "Email", email);
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	// --

	public static ArrayList<Account> getAccounts(final Context context, final int type, final Account account, final int ranking, final int size) throws Exception
	{
		ensureConfig(context);

		String path = null;
		switch (type)
		{
			case 0:
				path = "/Social/GetFollowings";
				break;
			case 1:
				path = "/Social/GetFollowers";
				break;
			case 2:
				path = "/Social/GetSuggested";
				break;
			case 3:
				path = "/Social/GetTopUsers";
				break;
			case 4:
				path = "/Social/GetExperts";
				break;
		}

		final StringBuffer url = getUrl(SOCIAL_SERVICE_URL, path);
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		if (AccountManager.isConnected(context))
		{
			addParam(url, "AccountId", ACCOUNT_ID(context));
			addParam(url, "AccountKey", ACCOUNT_KEY(context));
		}
		if (account != null)
		{
			addParam(url, "TargetAccountId", account.id);
			addParam(url, "TargetAccountKey", AccountManager.getAccountKey(account.id, USER_ID));
		}
		if (type == 3)
		{
			addParam(url, "BottomRanking", ranking);
			addParam(url, "PageSize", size);
		}
		else
		{
			addParam(url, "Limit", size);
		}

		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			final InputStream in = cnx.getInputStream();
			return Parser.parseAccounts(in);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	/**
	 * Searches accounts by text, cut to 512 characters, and returns the first page of size
	 * results.
	 */
	public static ArrayList<Account> searchAccounts(final Context context, final String text, final int size) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(SOCIAL_SERVICE_URL, "/Social/SearchAccounts");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "TextSearch", text.length() > 512 ? text.substring(0, 512) : text); // Truncate long queries
		addParam(url, "PageIndex", 0);
		addParam(url, "PageSize", size);

		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			final InputStream in = cnx.getInputStream();
			return Parser.parseAccounts(in);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	/**
	 * Background follow, made only once a user id exists.
	 */
	public static void addFollowing(final Context context, final Account account)
	{
		new SimpleAsyncTask()
		{
			@Override
			protected void doInBackground() throws Exception
			{
				if (USER_ID != null) addOrRemoveFollowing(context, "/Social/AddFollowed", account);
			}
		}
		.execute();
	}

	/**
	 * Background unfollow, made only once a user id exists.
	 */
	public static void removeFollowing(final Context context, final Account account)
	{
		new SimpleAsyncTask()
		{
			@Override
			protected void doInBackground() throws Exception
			{
				if (USER_ID != null) addOrRemoveFollowing(context, "/Social/RemoveFollowed", account);
			}
		}
		.execute();
	}

	private static void addOrRemoveFollowing(final Context context, final String path, final Account account) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(SOCIAL_SERVICE_URL, path);
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", ACCOUNT_ID(context));
		addParam(url, "FollowedAccountId", account.id);
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	/**
	 * Background like, made only once a user id exists. It always sends Like=1.
	 */
	public static void addLike(final Context context, final Account account)
	{
		new SimpleAsyncTask()
		{
			@Override
			protected void doInBackground() throws Exception
			{
				if (USER_ID != null) addOrRemoveLike(context, account, true);
			}
		}
		.execute();
	}

	private static void addOrRemoveLike(final Context context, final Account account, final boolean like) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(SOCIAL_SERVICE_URL, "/Social/Like");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		if (AccountManager.isConnected(context))
		{
			addParam(url, "AccountId", ACCOUNT_ID(context));
			addParam(url, "AccountKey", ACCOUNT_KEY(context));
		}
		if (account != null)
		{
			addParam(url, "TargetAccountId", account.id);
			addParam(url, "TargetAccountKey", AccountManager.getAccountKey(account.id, USER_ID));
		}
		addParam(url, "Like", like ? 1 : 0);
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	// --

	public static void requestExpertStatus(final Context context, final Account account) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(SOCIAL_SERVICE_URL, "/Social/RequestExpertStatus");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		if (AccountManager.isConnected(context))
		{
			addParam(url, "AccountId", ACCOUNT_ID(context));
			addParam(url, "AccountKey", ACCOUNT_KEY(context));
		}
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	// --

	public static ArrayList<Activity_> getActivities(final Context context, final Account account, final long timestamp, final int size) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(SOCIAL_SERVICE_URL, "/Social/GetActivities");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		if (AccountManager.isConnected(context))
		{
			addParam(url, "AccountId", ACCOUNT_ID(context));
			addParam(url, "AccountKey", ACCOUNT_KEY(context));
		}
		if (account != null)
		{
			addParam(url, "TargetAccountId", account.id);
			addParam(url, "TargetAccountKey", AccountManager.getAccountKey(account.id, USER_ID));
		}
		addParam(url, "BottomActivityTimestamp", timestamp > 0 ? "" + timestamp : null);
		addParam(url, "PageSize", size);

		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			final InputStream in = cnx.getInputStream();
			return Parser.parseActivities(in);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	/**
	 * Posts the activity strings as one newline-separated body. Epoch uses the device clock, not
	 * the server-corrected currentTimeMillis.
	 */
	public static void setActivities(final Context context, final ArrayList<String> activities) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(TRACKING_SERVICE_URL, "/Tracking/SetActivities");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", ACCOUNT_ID(context));
		addParam(url, "Epoch", "" + System.currentTimeMillis());

		final StringBuffer buf = new StringBuffer();
		for (final String s : activities) buf.append(s).append("\n");

		final Properties params = new Properties();
		params.setProperty("Activities", buf.toString());

		// Response is ignored
		HttpClient.doPost(context, url.toString(), params).disconnect();
	}

	/**
	 * Posts a single activity, in its toString form, for deletion.
	 */
	public static void removeActivity(final Context context, final Activity_ activity) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(TRACKING_SERVICE_URL, "/Tracking/DeleteActivities");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", ACCOUNT_ID(context));
		addParam(url, "Epoch", "" + System.currentTimeMillis());

		final Properties params = new Properties();
		params.setProperty("Activities", activity.toString());

		// Response is ignored
		HttpClient.doPost(context, url.toString(), params).disconnect();
	}

	// --

	public static void setContacts(final Context context, final String provider, final ArrayList<Friend> friends) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/SetContacts");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", ACCOUNT_ID(context));
		addParam(url, "OAuthProvider", provider);

		final JSONArray friendsArray = new JSONArray();
		for (final Friend friend : friends)
		{
			final JSONObject friendJson = new JSONObject();
			friendJson.put("id", friend.uid != null ? friend.uid : friend.email);
			friendJson.put("f", friend.firstName);
			friendJson.put("l", friend.lastName);
			friendJson.put("p", friend.icon);
			friendJson.put("pn", friend.phoneNumber);
			friendsArray.put(friendJson);
		}

		// Response is ignored
		HttpClient.doPost(context, url.toString(), "application/json", friendsArray.toString()).disconnect();
	}

	/**
	 * Sends an invite to one contact id. The response is not read.
	 */
	public static void sendInvite(final Context context, final String contactId) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(SOCIAL_SERVICE_URL, "/Social/SendInvite");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		if (AccountManager.isConnected(context))
		{
			addParam(url, "AccountId", ACCOUNT_ID(context));
			addParam(url, "AccountKey", ACCOUNT_KEY(context));
		}
		addParam(url, "ContactId", contactId);
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	// --

	public static void updateProfile(final Context context)
	{
		new SimpleAsyncTask()
		{
			@Override
			protected void doInBackground() throws Exception
			{
				if (USER_ID != null) doUpdateProfile(context);
			}
		}
		.execute();
	}

	/**
	 * Posts the reading profile with the "readingprofile" action and the read count as Views. The
	 * parsed answer is discarded.
	 */
	private static void doUpdateProfile(final Context context) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/UpdateAccount");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);

		// Account
		addParam(url, "Action", "readingprofile");
		addParam(url, "AccountId", ACCOUNT_ID(context));

		// Data
		final Properties params = new Properties();
		final Profile profile = TagNav.getProfile(context);
		final int nbRead = TagNav.getNbRead(context);
		addProfile(params, "ReadingProfile", profile, nbRead);
		addParam(url, "Views", TagNav.getNbRead(context));

		final HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			Parser.parseAccount(cnx.getInputStream(), false);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	// --

	public static void setData(final Context context, final byte[] data) throws Exception
	{
		ensureConfig(context);
		final StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/UpdateAccount");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", 1);
		addParam(url, "RegionId", 1);
		addParam(url, "UserId", "00000000-0000-0000-0000-000000000000");

		// Account
		addParam(url, "AccountId", 1190557);

		// Data
		final Properties params = new Properties();
		addData(params, "ReadingProfile", data);

		addParam(url, "Views", DATA_VERSION + 1);

		final HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			Parser.parseAccount(cnx.getInputStream(), false);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	// --

	public static byte[] getData(final Context context) throws Exception
	{
		ensureConfig(context);
		StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/GetStatus");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", 1);
		addParam(url, "RegionId", 1);
		addParam(url, "UserId", "00000000-0000-0000-0000-000000000000");

		// Account
		addParam(url, "AccountId", 1190557);

		final HttpConnection cnx = HttpClient.doGet(context, null, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			final Account account = Parser.parseAccount(cnx.getInputStream(), false);
			DATA_VERSION = account.nbRead;
			return account.profileData;
		}
		finally
		{
			cnx.disconnect();
		}
	}

	// --

	public static Properties getTemplate(final Context context, final int type, final News news) throws Exception
	{
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Share/GetTemplate");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", ACCOUNT_ID(context));

		addParam(url, "ShareType", (type == 8 || type == 10 || type == 16) ? 5 : type);
		addParam(url, "ArticleId", news != null ? news.id : -1);

		final HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, ".*/xml.*");
		setCurrentTimeMillis(cnx.getDate());
		try
		{
			final InputStream in = cnx.getInputStream();
			return Parser.parseTemplate(in);
		}
		finally
		{
			cnx.disconnect();
		}
	}

	// --

	public static String getProviderIconUrl(final Context context, final News news, final int size)
	{
		return getProviderIconUrl(context, news.provIcon, news.provId, news.advertId, size);
	}

	public static String getProviderIconUrl(final Context context, final int provId, final int size)
	{
		return getProviderIconUrl(context, null, provId, 0, size);
	}

	public static String getProviderIconUrl(final Context context, final String url, final int provId, final int advertId, final int size)
	{
		try
		{
			ensureConfig(context);
		}
		catch (final Exception e)
		{
		}
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final int i = (int)((size * metrics.density) + 0.5f);
		final String imageUrl;
		if (url != null) // Provider logo
		{
			// Flags 14 (2 | 4 | 8) skip the sampling and size rounding and pick the "p" format and
			// the "c" value for "a".
			imageUrl = getImageUrl(context, url, i, i, 14);
		}
		else // Provider icon
		{
			final StringBuffer query = getUrl(IMAGE_SERVICE_URL, "/icon.img");
			// An advert id, when set, takes precedence over the provider id.
			if (advertId != 0)
			{
				addParam(query, "t", "advertiser");
				addParam(query, "id", advertId);
			}
			else
			{
				addParam(query, "t", "provider");
				addParam(query, "id", provId);
			}
			addParam(query, "w", i);
			addParam(query, "h", i);
			imageUrl = query.toString();
		}
		return imageUrl;
	}

	// --

	public static Bitmap getProviderIcon(final Context context, final News news, final int size)
	{
		return getProviderIcon(context, news.provIcon, news.provId, news.advertId, size);
	}

	public static Bitmap getProviderIcon(final Context context, final int provId, final int size)
	{
		return getProviderIcon(context, null, provId, 0, size);
	}

	/**
	 * Decodes the bitmap from the URL built by getProviderIconUrl.
	 */
	private static Bitmap getProviderIcon(final Context context, final String url, final int provId, final int advertId, final int size)
	{
		return BitmapFactory.decodeUrl(context, getProviderIconUrl(context, url, provId, advertId, size), true);
	}

	// --

	public static String getImageUrl(final Context context, String url, int width, int height, final int flags)
	{
		String s = null;
		try
		{
			ensureConfig(context);
		}
		catch (final Exception e)
		{
		}
		if (url != null)
		{
			if (!url.startsWith("http"))
			{
				// Notice: Not a remote image
				s = url;
			}
			else
			{
				// Calculate reduced dimensions
				if ((flags & 8) == 0)
				{
					// A non-zero "sample_size" preference overrides the value BitmapFactory
					// computes.
					final int sampleSize = Integer.parseInt(Preferences.getSharedPreferences(context).getString("sample_size", "0"));
					final int inSampleSize = sampleSize != 0 ? sampleSize : BitmapFactory.getSampleSize(context);
					if (inSampleSize > 1)
					{
						if (width != -1) width /= inSampleSize;
						if (height != -1) height /= inSampleSize;
					}
				}

				// URL fix
				if (url.startsWith("https://")) url = "http://" + url.substring(8);

				if ((flags & 8) == 0)
				{
					// Adjust dimensions on servers widths/heights
					final int max = BitmapFactory.getMaximumSize(null);
					if (width != -1) width = round(width, IMAGE_WIDTHS, max);
					if (height != -1) height = round(height, IMAGE_HEIGHTS, max);
				}

				final StringBuffer query = getUrl(IMAGE_SERVICE_URL, "/i.img");
				addParam(query, "u", url);
				// With flag 0x10, a .gif url is requested without size, format or "a" parameters.
				if ((flags & 0x10) == 0 || !url.endsWith(".gif"))
				{
					addParam(query, "w", width);
					addParam(query, "h", height);
					addParam(query, "f", (flags & 4) != 0 ? "p" : "j");
					// Flag 2 wins over flag 1: it sends "c", flag 1 alone sends "f", and neither
					// sends "a".
					addParam(query, "a", (flags & 2) != 0 ? "c" : (flags & 1) != 0 ? "f" : "a");
				}
				// Flag 0x20 adds an "alt" URL built by the same method at the preferred offline
				// size with flags 0.
				if ((flags & 0x20) != 0)
				{
					// Alternative URL at the preferred offline size
					final int size = Offline.getPreferredImageSize(context);
					addParam(query, "alt", getImageUrl(context, url, size, size, 0));
				}
				s = query.toString();
			}
		}
		return s;
	}

	/**
	 * Decodes the bitmap from the URL built by getImageUrl.
	 */
	public static Bitmap getImage(final Context context, final String url, final int width, final int height, final int flags)
	{
		return BitmapFactory.decodeUrl(context, getImageUrl(context, url, width, height, flags), true);
	}

	/**
	 * Returns the listed size closest to size, keeping the earlier one on a tie, capped at max. A
	 * size at or above max returns max, and an empty list keeps size. Example: {320, 640, 1024}
	 * with 400 and max 2048 gives differences 80, 240, 624, so 320.
	 */
	private static int round(final int size, final int[] SIZES, final int max)
	{
		if (size < max)
		{
			int bestSize = size;
			int bestDiff = Integer.MAX_VALUE;
			for (int i = 0; i < SIZES.length; i++)
			{
				final int d = Math.abs(SIZES[i] - size);
				if (d < bestDiff)
				{
					bestDiff = d;
					bestSize = SIZES[i];
				}
			}
			return Math.min(bestSize, max);
		}
		return max;
	}

	// --

	public static void setAuthCode(final Context context, final String authCode) throws Exception
	{
		ensureConfig(context);
		StringBuffer url = getUrl(USER_SERVICE_URL, "/Config/SetAuthCode");
		addParam(url, "Version", VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);

		final Properties params = new Properties();
		params.setProperty("AuthCode", authCode);

		HttpClient.doPost(context, url.toString(), params).disconnect();
	}

	// --

	public static boolean isRefreshTokenValid(final Context context)
	{
		// Valid while the "invalid_token" setting is 0, which is also its value before any
		// configuration is loaded.
		return getInt("invalid_token") == 0;
	}
}
