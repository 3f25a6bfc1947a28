/*
 * Reports app usage to Localytics. Activity lifecycle callbacks open and close the session, and
 * the UI hooks build Event objects. An event either commits at once or is pushed as the single
 * pending event in m_event. Later hooks can then change its attributes through validateKey, and
 * the event is sent when the next push, screen change or activity stop commits it. Every SDK call
 * is gated on m_initialized, which becomes true only when the production app key string is
 * non-empty. Lambda attributes are computed at commit, so they see durations and screen state from
 * that moment.
 */
package com.solvarex.appygeekchina.stats;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.ext.location.LocationManager;
import android.ext.net.NetworkUtils;
import android.ext.text.StringUtils;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.localytics.android.Localytics;
import com.localytics.android.ReferralReceiver;
import com.localytics.android.helpers.PushHelper;
import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.FlowActivity;
import com.solvarex.appygeekchina.HomeActivity;
import com.solvarex.appygeekchina.NewsActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.accounts.CompletionManager;
import com.solvarex.appygeekchina.adapters.FlowAdapter;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.cms.Region;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.notifs.Notifications;
import com.solvarex.appygeekchina.tagnav.TagNav;
import com.solvarex.appygeekchina.tasks.FlowTask;
import com.solvarex.appygeekchina.test.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Has no instance members; every field below is static and shared by all callers.
 */
public final class StatsV3 {

	// Local

	private static class Event
	{
		/**
		 * Sent to Localytics as the event name; it is also half of the identity that push uses to
		 * decide whether an event is a repeat.
		 */
		private String m_name;
		/**
		 * A TreeMap, so the attributes stay sorted by key in both the upload map and the log line.
		 * Values are never null because setAttribute turns null into "NA", so a null lookup means
		 * the key was never set.
		 */
		private Map<String, String> m_attrs;
		/**
		 * Attributes whose values are computed at commit time instead of when the event is built.
		 */
		private Map<String, Lambda> m_lambdas;
		/**
		 * Set at construction or by setStartTime, and read by getDuration and so by every timing
		 * attribute.
		 */
		private long m_start;
		/**
		 * Used for screen tagging and by the lambdas. It is compared by identity in equals and in
		 * onStopActivity.
		 */
		private Context m_context;
		/**
		 * Lets events with the same name and context stay distinct, for example two articles with
		 * different news ids.
		 */
		private String m_tag;

		public Event(String name)
		{
			this(name, null, null);
		}

		/**
		 * A null context falls back to the current activity, then through ensureContext to the
		 * application. A null tag becomes "", so equals can call m_tag.equals without a null
		 * check.
		 */
		public Event(String name, Context context, String tag)
		{
			m_name = name;
			m_attrs = new TreeMap<>();
			m_lambdas = new HashMap<>();
			m_start = System.currentTimeMillis();
			m_context = ensureContext(context == null ? m_activity : context);
			m_tag = tag == null ? "" : tag;
		}

		public String getName()
		{
			return m_name;
		}

		public Context getContext()
		{
			return m_context;
		}

		public Event setStartTime(long time)
		{
			m_start = time;
			return this;
		}

		/**
		 * The elapsed milliseconds are cast to int, so the figure is meaningful only below
		 * Integer.MAX_VALUE ms, about 24.8 days.
		 */
		public int getDuration()
		{
			return (int)(System.currentTimeMillis() - m_start);
		}

		/**
		 * Tags the screen right away while the event is being built, not at commit. Callers set
		 * "Previous Screen" before this call because tagScreen overwrites m_screen.
		 */
		public Event setScreen(String name)
		{
			tagScreen(m_context, name);
			return this;
		}

		/**
		 * An empty string is logged and treated like null. Both are stored as "NA", which keeps
		 * the map free of nulls.
		 */
		public Event setAttribute(String key, String value)
		{
			if (("").equals(value))
			{
				Log.w("Localytics", "Attribute '" + key + "' is empty");

				value = null;
			}

			m_attrs.put(key, value == null ? "NA" : value);
			return this;
		}

		public Event setAttribute(String key, int value)
		{
			// Stored as a decimal string; getIntAttribute parses it back for counters.
			setAttribute(key, "" + value);
			return this;
		}

		public Event setAttribute(String key, boolean value)
		{
			// Booleans are stored as "Yes" or "No".
			setAttribute(key, value ? "Yes" : "No");
			return this;
		}

		/**
		 * The key is a format pattern numbered from 1. For example, "Topic ID%s" with three values
		 * gives "Topic ID1", "Topic ID2" and "Topic ID3", and a null entry becomes "NA".
		 */
		public Event setAttributes(String key, String[] values)
		{
			int i = 0;
			for (String value : values)
				setAttribute(String.format(key, ++i), value);
			return this;
		}

		public String getAttribute(String key)
		{
			return m_attrs.get(key);
		}

		/**
		 * Integer.parseInt throws NumberFormatException on "NA" or on a missing key. Counters must
		 * therefore start with a numeric value, such as the 0 that onOpenFlow sets.
		 */
		public int getIntAttribute(String key)
		{
			return Integer.parseInt(getAttribute(key));
		}

		/**
		 * A second call with the same key replaces the earlier lambda.
		 */
		public Event setAttributeOnCommit(String key, Lambda l)
		{
			m_lambdas.put(key, l);
			return this;
		}

		public Event removeAttribute(String key)
		{
			m_attrs.remove(key);
			return this;
		}

		/**
		 * _patch_push must run first, because it reads the outgoing event from m_event before
		 * StatsV3.push commits and replaces it.
		 */
		public void push()
		{
			_patch_push(this);

			StatsV3.push(this);
		}

		/**
		 * Each lambda is evaluated against this event. The "CLV Increment" key is not stored as an
		 * attribute; its Integer becomes the increment passed to tagEvent. Other values are
		 * converted by their runtime type, and a null value goes through the String branch and
		 * ends up as "NA".
		 */
		public void commit()
		{
			int increment = 0;
			for (String key : m_lambdas.keySet())
			{
				Object value = m_lambdas.get(key).getValue(this);
				if (key.equals("CLV Increment"))
					increment = (Integer)value;
				else if (value instanceof Integer)
					setAttribute(key, (int)value);
				else if (value instanceof Boolean)
					setAttribute(key, (boolean)value);
				else
					setAttribute(key, (String)value);
			}

			// Runs after the lambdas, so an attribute it removes cannot be added back before
			// upload.
			_patch_commit(this);

			tagEvent(m_context, m_name, m_attrs, increment);
		}

		/**
		 * This overloads rather than overrides Object.equals, so only callers with an Event-typed
		 * argument use it. The context is matched by reference.
		 */
		public boolean equals(Event e)
		{
			return m_name.equals(e.m_name) && m_context == e.m_context && m_tag.equals(e.m_tag);
		}
	}

	/**
	 * Called once per key during commit, with the event being committed.
	 */
	private interface Lambda
	{
		public Object getValue(Event e);
	}

	// Declaration

	private static Application m_context = null;
	/**
	 * The activity currently holding the session. It is null before the first resume with a user
	 * id, and again after the session closes.
	 */
	private static Activity m_activity = null;
	/**
	 * The single pending event that the attribute hooks update. It is null when nothing is
	 * pending.
	 */
	private static Event m_event;
	/**
	 * Counts activities between onStart and onStop; zero means none are started.
	 */
	private static int m_count = 0;
	private static boolean m_initialized = false;
	/**
	 * Set after the first updateCustomDimensions and never reset here, so ensureCustomDimensions
	 * does its work only once per process.
	 */
	private static boolean m_customDimensions = false;
	private static boolean m_profileAttributes = false;
	/**
	 * The last screen sent to Localytics. It is updated only when the SDK is initialized, so
	 * without the SDK every "Previous Screen" stays null and is stored as "NA".
	 */
	private static String m_screen = null;

	public static Activity getCurrentActivity()
	{
		return m_activity;
	}

	// Global

	public static void onCreateApplication(Application context)
	{
		// Stored even when the key is empty, so ensureContext always has an application context to
		// fall back on.
		m_context = context;

		if (!context.getString(R.string.localytics_app_key_prod).isEmpty())
		{
			// Guards against integrating and registering for pushes twice if this runs again.
			if (!m_initialized)
			{
				Localytics.integrate(context.getApplicationContext());
				Localytics.setLoggingEnabled(false);
				Localytics.setSessionTimeoutInterval(300L);

				// Register for pushes

				PushHelper.registerPush(context, context.getString(R.string.gcm_sender_id));

				m_initialized = true;
			}
		}
	}

	public static void onCreateActivity(Activity context)
	{
		// Creation is handled exactly like a resume.
		onResumeActivity(context);
	}

	public static void onStartActivity(Activity context)
	{
		// Paired with the decrement in onStopActivity.
		m_count++;
	}

	public static void onPauseActivity(Activity context)
	{
		clearInAppMessageDisplayActivity();
	}

	public static void onResumeActivity(Activity context)
	{
		// With no user id, no session opens and m_activity is left as it was.
		if (API.getUserId() == null)
			Log.w("Localytics", "Skipping openSession() call to avoid anonymous user");
		else
		{
			openSession(context);

			// Assigned after openSession, whose log line uses the old value to tell an opening
			// from a reopening.
			m_activity = context;

			setInAppMessageDisplayActivity(context);
		}
	}

	public static void onStopActivity(Activity context)
	{
		// A pending event built on this activity is committed once the activity finishes, rather
		// than waiting for the next push.
		if (((m_event != null) && (m_event.getContext() == context)))
		{
			if (context.isFinishing())
				commit();
		}

		m_count--;
		// With the last started activity stopped, the pending event is flushed before the session
		// closes, so it is uploaded in the same session.
		if (m_count == 0)
		{
			commit();

			closeSession(context);

			m_activity = null;
		}
	}

	public static void onDestroyActivity(Activity context)
	{
		// Closes only if the stop path has not already cleared m_activity while the count is zero.
		if ((m_count == 0) && (m_activity != null))
		{
			commit();

			closeSession(context);

			m_activity = null;
		}
	}

	// Session

	private static void setInAppMessageDisplayActivity(Activity context)
	{
		if (m_initialized)
		{
			// Passes the launching intent to the SDK, which handles it when it comes from a push
			// notification.
			Localytics.handlePushNotificationOpened(context.getIntent());

			// Only these three screens may show in-app messages. The cast assumes each of them is
			// a FragmentActivity.
			if ((context instanceof HomeActivity) || (context instanceof FlowActivity) || (context instanceof NewsActivity))
				Localytics.setInAppMessageDisplayActivity((FragmentActivity)context);
			else
				Localytics.clearInAppMessageDisplayActivity();
		}
	}

	private static void clearInAppMessageDisplayActivity()
	{
		if (m_initialized)
		{
			Localytics.dismissCurrentInAppMessage();
			Localytics.clearInAppMessageDisplayActivity();
		}
	}

	private static void openSession(Context context)
	{
		Log.d("Localytics", (m_activity == null) ? "Opening session" : "Reopening session");

		// Runs even without the SDK; setCustomDimension then does nothing, but the flag is still
		// set.
		ensureCustomDimensions(context);

		if (m_initialized)
		{
			Localytics.openSession();
			Localytics.upload();
		}
	}

	/**
	 * Unlike ensureCustomDimensions, this pushes identity, dimensions, profile attributes and
	 * location again on every call.
	 */
	private static void updateSession(Context context)
	{
		if (m_initialized)
		{
			if (API.getUserId() != null)
				Localytics.setCustomerId(API.getUserId());
			else
				Log.w("Localytics", "Opening session with anonymous user");

			Account account = AccountManager.getAccount(context);
			if (account != null)
			{
				Localytics.setCustomerFullName(account.name());
				Localytics.setCustomerEmail(account.email);
			}

			updateCustomDimensions(context, account);

			updateProfileAttributes(context, account);

			Location location = LocationManager.getLocation(context);
			if (location != null)
				Localytics.setLocation(location);
		}
	}

	/**
	 * May still return null if onCreateApplication has not run.
	 */
	private static Context ensureContext(Context context)
	{
		if (context == null)
		{
			Log.w("Localytics", "Session is not opened");

			context = m_context;
		}
		return context;
	}

	private static void closeSession(Context context)
	{
		Log.d("Localytics", "Closing session");

		ensureCustomDimensions(context);

		if (m_initialized)
		{
			Localytics.closeSession();
			Localytics.upload();
		}
	}

	// Dimension

	private static void updateCustomDimensions(Context context, Account account)
	{
		Log.d("Localytics", "Updating custom dimensions");

		// Each dimension is addressed by index, and index 5 is never set here. The key argument is
		// not sent.
		setCustomDimension(0, "Edition", (API.getRegionCode() != null) ? API.getRegionCode() : "NA");
		setCustomDimension(1, "Registration Status", (account != null) ? (account.expert() ? "Expert" : "Registered") : "Unregistered");
		setCustomDimension(2, "Ad Free Offer", BaseActivity.isSubscribed(context) ? "Subscribed" : "Not Subscribed");
		setCustomDimension(3, "Breaking News", isBreakingNewsEnabled(context) ? "Enabled" : "Disabled");
		// The silent-hours window is reported in GMT, as built by getSilentHours.
		setCustomDimension(4, "Silent Hours (GMT)", isSilentHoursEnabled(context) ? getSilentHours(context) : "NA");
		setCustomDimension(6, "News Profile", TagNav.isTrained(context) ? "Trained" : "Not Trained");
		setCustomDimension(7, "Package ID", "" + API.getPackageId());
		setCustomDimension(8, "Device Type", !Config.isTablet(context) ? "Smartphone" : "Tablet");
		setCustomDimension(9, "A/B Testing", Test.getName(Test.getType(context)));

		m_customDimensions = true;
	}

	private static void setCustomDimension(int index, String key, String value)
	{
		if (m_initialized)
			Localytics.setCustomDimension(index, value);
	}

	// Attribute

	public static void ensureCustomDimensions(Context context)
	{
		// The account is looked up only on the first call. After that the dimensions already sent
		// are kept until updateSession refreshes them.
		if (!m_customDimensions)
		{
			Account account = AccountManager.getAccount(context);
			updateCustomDimensions(context, account);
		}
	}

	private static void updateProfileAttributes(Context context, Account account)
	{
		Log.d("Localytics", "Updating profile attributes");

		setProfileAttribute("Account ID", (account != null) ? account.id : "NA");
		setProfileAttribute("Breaking News", isBreakingNewsEnabled(context) ? "Enabled" : "Disabled");
		setProfileAttribute("Daily Digest", (account != null) ? (account.digest ? "Subscribed" : "Not Subscribed") : "NA");
		setProfileAttribute("News Digest Notification", isNewsDigestEnabled(context) ? "Enabled" : "Disabled");
		setProfileAttribute("Topics Notifications", isCustomNewsEnabled(context) ? "Enabled" : "Disabled");
		setProfileAttribute("Installation", Config.isPreload(context) ? "Preloaded" : "Downloaded");
		setProfileAttribute("Push Enabled (dev)", PushHelper.isPushEnabled(context) ? "Enabled" : "Disabled");
		setProfileAttribute("Expert", (account != null) && account.expert() ? "Yes" : "No");
		setProfileAttribute("Privacy Status", (account != null) ? (account.private_() ? "Private" : "Public") : "NA");
		// "Yes" only when completion is exactly 100.
		setProfileAttribute("Profile Completed", CompletionManager.getCompletion(context) == 100 ? "Yes" : "No");

		m_profileAttributes = true;
	}

	private static void setProfileAttribute(String key, String value)
	{
		if (m_initialized)
			Localytics.setProfileAttribute(key, value);
	}

	// Event

	private static void tagScreen(Context context, String name)
	{
		// A screen tagged before any session exists opens one. If the context is an Activity, it
		// becomes the session activity.
		if (m_activity == null)
		{
			openSession(context);

			if (context instanceof Activity)
				m_activity = (Activity)context;
		}

		// A repeat of the last screen is marked in the log, but the screen is still tagged below.
		Log.d("Localytics", "Tagging screen '" + name + "' " + (name.equals(m_screen) ? "(skipped)" : ""));

		if (m_initialized)
		{
			m_screen = name;

			Localytics.tagScreen(name);
		}
	}

	private static void tagEvent(Context context, String name, Map<String, String> attributes, int increment)
	{
		// Makes sure the dimensions have been sent at least once before the first event goes out.
		ensureCustomDimensions(context);

        Log.d("Localytics", "Tagging event '" + name + "' (+" + increment + ") " + attributes);

		if (m_initialized)
			Localytics.tagEvent(name, attributes, increment);
	}

	public static void onTracker(Context context, Intent intent)
	{
		if (m_initialized)
		{
			Log.d("Localytics", "Tracking install");

			// Forwards the install broadcast to the Localytics referral receiver, and only when
			// the SDK is initialized.
			BroadcastReceiver receiver = new ReferralReceiver();
			receiver.onReceive(context, intent);
		}
	}

	// Mechanism

	private static void push(Event e)
	{
		// A new event equal to the pending one (same name, context reference and tag) is dropped,
		// and the pending event keeps its attributes and start time. For example, reopening the
		// same article in the same activity does not restart "Time In Article". The new event's
		// setScreen has already tagged the screen by then.
		if (!((m_event != null) && m_event.equals(e)))
		{
			commit();

			m_event = e;
		}
	}

	private static void updateSession()
	{
		Context context = ensureContext(m_activity);

		updateSession(context);
	}

	/**
	 * A plain screen change ends the pending event, so it commits before the new screen is tagged.
	 */
	private static void setScreen(String name)
	{
		commit();

		Context context = ensureContext(m_activity);

		tagScreen(context, name);
	}

	/**
	 * An attribute can be updated only if the pending event already holds that key. For example,
	 * onOpenComments while "Topic Viewed" is pending only logs a warning, because that event has
	 * no "Comments Viewed" key.
	 */
	private static boolean validateKey(String key)
	{
		boolean valid = false;

		if (m_event == null)
			Log.w("Localytics", "Cannot update attribute '" + key + "' (no event)");
		else if (m_event.getAttribute(key) == null)
			Log.w("Localytics", "Cannot update attribute '" + key + "' (wrong event '" + m_event.getName() + "')");
		else
			valid = true;

		return valid;
	}

	private static void setAttribute(String key, String value)
	{
		if (validateKey(key))
			m_event.setAttribute(key, value);
	}

	private static void setAttribute(String key, int value)
	{
		setAttribute(key, "" + value);
	}

	private static void setAttribute(String key, boolean value)
	{
		setAttribute(key, value ? "Yes" : "No");
	}

	private static void addAttribute(String key, int value)
	{
		if (validateKey(key))
		{
			// Counts up from the event's starting value. For example, "Number Of Pages Viewed"
			// goes 0, then 1, then 2 over two onFlowPage calls.
			int sum = value + m_event.getIntAttribute(key);

			m_event.setAttribute(key, sum);
		}
	}

	private static void commit()
	{
		if (m_event != null)
		{
			m_event.commit();
			// Cleared so that later commits or stops do not send the same event again.
			m_event = null;
		}
	}

	// Sync

	public static void onOpenSession(final Context context, long startTime, String source)
	{
		updateSession(context);

		boolean background = false;
		// A background resume is reported with method "Launcher" and "Resume" set to Yes.
		if (source.equals("background"))
		{
			source = "launcher";

			background = true;
		}

		new Event("App Launch", context, null)
				.setStartTime(startTime)
				.setScreen(StringUtils.camelize(source))
				.setAttribute("Method", StringUtils.camelize(source))
				.setAttributeOnCommit("Landing Screen", new Lambda()
				{
					@Override
					public Object getValue(Event e)
					{
						// Read at commit time, so this holds the last screen tagged before the
						// launch event was replaced.
						return m_screen;
					}
				})
				.setAttribute("Resume", background)
				.setAttribute("Time To Launch", getLaunchTimeRange((int)(System.currentTimeMillis() - startTime)))
				.setAttribute("Network", NetworkUtils.getNetworkName(true))
				.setAttribute("Orientation", Config.isLandscape(context) ? "Landscape" : "Portrait")
				.setAttribute("Interstitial Ad Requested", false)
				.setAttribute("Interstitial Ad Displayed", false)
				.setAttribute("Interstitial Ad Network Name", null)
				.setAttribute("Interstitial Ad Fallback Time", getLaunchTimeRange(0))
				.push();
	}

	public static void onCloseSession()
	{
	}

	public static void onOpenNavigationDrawer(boolean toggle)
	{
		// Committed at once, so the pending event is left alone.
		new Event("Menu Viewed")
				.setAttribute("Current Screen", m_screen)
				.setAttribute("Method", toggle ? "Button Pressed" : "Screen Pan")
				.commit();
	}

	public static void onOpenHome()
	{
		// The cast requires the current activity to be a BaseActivity. The interstitial keys set
		// here are copied into a following "Topic Viewed" by _patch_push and stripped from this
		// event by _patch_commit.
		new Event("Home Viewed")
				.setAttribute("Previous Screen", m_screen)
				.setScreen("Home")
				.setAttribute("Number Of Topics", getTopicsRange(((BaseActivity)m_activity).getFavorites(true).size()))
				.setAttribute("Interstitial Ad Requested", false)
				.setAttribute("Interstitial Ad Displayed", false)
				.setAttribute("Interstitial Ad Network Name", null)
				.push();
	}

	public static void onOpenFlow(final Tag tag, int type)
	{
		// The tag joins the topic id and sort type, so reopening the same topic with the same sort
		// in the same activity keeps the pending event. The screen name comes from the tag id and
		// its RSS flag.
		new Event("Topic Viewed", null, tag.id + "-" + type)
				.setAttribute("Previous Screen", m_screen)
				.setScreen((tag.id == -1014) ? "One Feed" : ((tag.id == -1015) ? "My News Digest" : (!tag.isRSS() ? "Topic Feed" : "RSS Feed")))
				.setAttribute("Type", getTagType(tag))
				.setAttribute("Topic", Stats.name(tag))
				.setAttribute("Topic ID", API.getTagId(tag.id))
				.setAttribute("Favorite", ((BaseActivity)m_activity).isFavorite(tag))
				.setAttribute("Sort By", getFilterType(type))
				.setAttributeOnCommit("Time In Feed", new Lambda()
				{
					@Override
					public Object getValue(Event e)
					{
						return getFlowTimeRange(e.getDuration());
					}
				})
				.setAttribute("Notification State", ((BaseActivity)m_activity).hasNotifications(tag))
				.setAttribute("Notification Activated", false)
				.setAttribute("Number Of Pages Viewed", 0)
				.setAttributeOnCommit("Number Of Headlines Viewed", new Lambda()
				{
					@Override
					public Object getValue(Event e)
					{
						// Reads the flow adapter of the event's own activity at commit, and
						// returns 0 when that context is not a FlowActivity.
						return getNbItemsViewed(e.m_context);
					}
				})
				.setAttributeOnCommit("Max Headlines Viewed", new Lambda()
				{
					@Override
					public Object getValue(Event e)
					{
						return getMaxItemsViewed(e.m_context);
					}
				})
				.setAttribute("Banner Ad Requested", false)
				.setAttribute("Banner Ad Displayed", false)
				.setAttribute("Banner Ad Network Name", null)
				.setAttribute("Medrec Ad Requested", false)
				.setAttribute("Medrec Ad Displayed", false)
				.setAttribute("Medrec Ad Network Name", null)
				.setAttribute("Native Ad #1 Requested", false)
				.setAttribute("Native Ad #1 Displayed", false)
				.setAttribute("Native Ad #1 Network Name", null)
				.setAttribute("Native Ad #2 Requested", false)
				.setAttribute("Native Ad #2 Displayed", false)
				.setAttribute("Native Ad #2 Network Name", null)
				.setAttribute("Native Ad #3 Requested", false)
				.setAttribute("Native Ad #3 Displayed", false)
				.setAttribute("Native Ad #3 Network Name", null)
				.setAttribute("Native Ad #4 Requested", false)
				.setAttribute("Native Ad #4 Displayed", false)
				.setAttribute("Native Ad #4 Network Name", null)
				.setAttribute("Interstitial Ad Requested", false)
				.setAttribute("Interstitial Ad Displayed", false)
				.setAttribute("Interstitial Ad Network Name", null)
				.setAttribute("Number Of Clicks On Show More", 0)
				.push();
	}

	public static void onOpenNews(final News news, final Tag tag)
	{
		// "Read" and "CLV Increment" both use the same 3000 ms threshold and are evaluated at
		// commit. Up to five topic ids other than the current tag fill "Topic ID1" to "Topic ID5",
		// and unused slots are stored as "NA".
		new Event("Article Viewed", null, "" + news.id)
				.setAttribute("Previous Screen", m_screen)
				.setScreen("Article")
				.setAttribute("Article ID", news.id)
				.setAttribute("Article Title", news.title)
				.setAttribute("Content Provider", news.provName)
				.setAttribute("Content Provider ID", news.provId)
				.setAttribute("Type", getNewsType(news, tag))
				.setAttributeOnCommit("Time In Article", new Lambda()
				{
					@Override
					public Object getValue(Event e)
					{
						return getNewsTimeRange(e.getDuration());
					}
				})
				.setAttributeOnCommit("Read", new Lambda()
				{
					@Override
					public Object getValue(Event e)
					{
						return e.getDuration() >= 3000;
					}
				})
				.setAttribute("Topic", Stats.name(tag))
				.setAttribute("Topic ID", API.getTagId(tag.id))
				.setAttributes("Topic ID%s", getTagIds(news.tags, tag, 5))
				.setAttribute("Edito Type", API.getEditoLabel(m_activity, news.editoType))
				.setAttribute("Mooded", null)
				.setAttribute("Shared", false)
				.setAttribute("Commented", false)
				.setAttribute("Saved", false)
				.setAttribute("Font Size", getFontSize(((BaseActivity)m_activity).getFontSize()))
				.setAttribute("Content Provider Blocked", false)
				.setAttribute("Night Mode", ((BaseActivity)m_activity).isNightMode())
				.setAttribute("Display Intext Links", ((BaseActivity)m_activity).hasLinks())
				.setAttribute("Photo Zoomed", false)
				.setAttribute("Tag Cloud Viewed", false)
				.setAttribute("Comments Viewed", false)
				.setAttribute("Video Viewed", false)
				.setAttribute("Video Completed", false)
				.setAttribute("Banner Ad Requested", false)
				.setAttribute("Banner Ad Displayed", false)
				.setAttribute("Banner Ad Network Name", null)
				.setAttribute("Affiliation Ad Requested", false)
				.setAttribute("Affiliation Ad Displayed", false)
				.setAttribute("Affiliation Ad Network Name", null)
				.setAttribute("Has Video", news.isVideo())
				.setAttribute("Has Activities", news.hasActivities())
				.setAttribute("Has Recommendations", news.isRecommended())
				.setAttribute("Read On The Web", false)
				.setAttribute("Survey Answered", false)
				.setAttributeOnCommit("CLV Increment", new Lambda()  // Increment = 1 if read for at least 3s, else 0
				{
					@Override
					public Object getValue(Event e)
					{
						return e.getDuration() >= 3000 ? 1 : 0;
					}
				})
				.push();
	}

	public static void onOpenSlideShow()
	{
		// Commits the pending article event before tagging the slideshow.
		setScreen("Slideshow");
	}

	public static void onOpenVideo(News news, Tag tag, int index, boolean fullscreen)
	{
		// Marks the pending event, normally "Article Viewed", before any new event could replace
		// it.
		setAttribute("Video Viewed", true);

		if (!fullscreen)
		{
			// An inline video is a one-shot event and leaves the article event pending.
			new Event("Video Viewed", null, news.id + "-" + index)
					.setAttribute("Current Screen", m_screen)
					.setAttribute("Article ID", news.id)
					.setAttribute("Topic", Stats.name(tag))
					.setAttribute("Topic ID", API.getTagId(tag.id))
					.setAttribute("Content Provider", news.provName)
					.setAttribute("Content Provider ID", news.provId)
					.setAttribute("Type", getVideoType(news))
					.commit();
		}
		else
		{
			// A fullscreen video is pushed, which commits the article event. The tag includes the
			// playlist index, so each item counts separately. The stored index is 1-based, so the
			// first item is "1".
			new Event("Video Viewed", null, news.id + "-" + index)
					.setAttribute("Previous Screen", m_screen)
					.setScreen("Video")
					.setAttribute("Article ID", news.id)
					.setAttribute("Topic", Stats.name(tag))
					.setAttribute("Topic ID", API.getTagId(tag.id))
					.setAttribute("Content Provider", news.provName)
					.setAttribute("Content Provider ID", news.provId)
					.setAttribute("Type", getVideoType(news))
					.setAttribute("Mooded", null)
					.setAttribute("Shared", false)
					.setAttribute("Saved", false)
					.setAttribute("Play List Index", index + 1)
					.setAttribute("Completed", false)
					.setAttributeOnCommit("Orientation", new Lambda()
					{
						@Override
						public Object getValue(Event e)
						{
							return Config.isLandscape(e.m_context) ? "Landscape" : "Portrait";
						}
					})
					.setAttribute("Interstitial Ad Requested", false)
					.setAttribute("Interstitial Ad Displayed", false)
					.setAttribute("Interstitial Ad Network Name", null)
					.push();
		}
	}

	public static void onOpenCloud(Tag tag, int cloud)
	{
		// Must come before the push below, because that push commits the event this flag is meant
		// for.
		setAttribute("Tag Cloud Viewed", true);

		new Event("Tag Cloud Viewed")
				.setAttribute("Previous Screen", m_screen)
				.setScreen("Tag Cloud")
				.setAttribute("Topic Selected", false)  // True if at least 1 topic selected from this page
				.setAttribute("Cloud Type", getCloudType(cloud))
				.push();
	}

	public static void onOpenSearch(boolean catalog)
	{
		// Placeholders that onSearchResults and onSearchSelection fill in later. getTopicsRange(0)
		// gives "000".
		new Event("Search")
				.setAttribute("Previous Screen", m_screen)
				.setScreen(catalog ? "Catalog" : "Search")
				.setAttribute("Search Term", null)
				.setAttribute("Topic", null)
				.setAttribute("Topic ID", null)
				.setAttribute("Licensed Content Results Returned", getTopicsRange(0))
				.setAttribute("RSS Results Returned", getTopicsRange(0))
				.setAttribute("Selection Type", null)
				.push();
	}

	public static void onOpenCatalog()
	{
		setScreen("Catalog");
	}

	public static void onOpenSubscription()
	{
		new Event("Subscription Page Viewed")
				.setAttribute("Previous Screen", m_screen)
				.setScreen("Ad Free Offer")
				.push();
	}

	public static void onOpenAccount(String mode, Account account, int index)
	{
		// A mode not listed here records nothing.
		switch (mode)
		{
			case "account":
				setScreen("Account");
				break;
			case "profile":
				new Event("Profile Viewed")
						.setAttribute("Previous Screen", m_screen)
						.setScreen("Profile")
						.setAttribute("Account ID", account.id)
						.setAttribute("Account Name", account.name())
						.setAttribute("Is Mine", account.id.equals(AccountManager.getAccountId(m_context)) ? "Yes" : "No")
						.setAttribute("Status", account.expert() ? "Expert" : "Citizen")
						.setAttribute("Starred", false)
						.setAttribute("Reported", false)
						.push();
				break;
			case "follow-people":
				// The index must be 0, 1 or 2; any other value throws
				// ArrayIndexOutOfBoundsException.
				String prop[] = { "Experts", "Rank", "Friends" };
				new Event("Follow People Viewed", null, "" + index)
						.setAttribute("Previous Screen", m_screen)
						.setScreen("Follow People")
						.setAttribute("Section", prop[index])
						.push();
				break;
			case "what-is-an-expert":
				new Event("What Is An Expert Viewed")
						.setAttribute("Previous Screen", m_screen)
						.setScreen("What Is An Expert")
						.setAttribute("Applied", false)
						.push();
				break;
			case "complete-profile":
				new Event("Complete Your Profile Viewed")
						.setAttribute("Previous Screen", m_screen)
						.setScreen("Complete Your Profile")
						.push();
				break;
		}
	}

	public static void onOpenSettings(String mode)
	{
		switch (mode)
		{
			case "general":
				setScreen("Settings");
				break;
			case "providers":
				setScreen("Content Providers");
				break;
			case "editions":
				setScreen("Editions");
				break;
			// Delegates so that this page gets its own pushed event rather than a bare screen tag.
			case "subscription":
				onOpenSubscription();
				break;
			case "help":
				setScreen("Help");
				break;
			default:
				setScreen("Settings");
				break;
		}
	}

	public static void onOpenComments()
	{
		setAttribute("Comments Viewed", true);
	}

	public static void onOpenDialog(String name, String source)
	{
		new Event("Popup Viewed")
				.setAttribute("Current Screen", m_screen)
				.setAttribute("Type", StringUtils.capitalize(name))
				.setAttribute("Result", source)
				.commit();
	}

	public static void onOpenWizard(int scenario, boolean reentry)
	{
		// Scenario 1 is labelled "A" and any other value "B". Page and topic counts start at 1 and
		// 0, and onCloseWizard sets the final values.
		new Event("Onboarding")
				.setAttribute("Previous Screen", m_screen)
				.setScreen("Onboarding")
				.setAttribute("Number Of Pages Viewed", 1)
				.setAttribute("Number Of Topics Selected", 0)
				.setAttribute("Returning", reentry)
				.setAttribute("Ending", null)
				.setAttribute("Scenario", scenario == 1 ? "A" : "B")
				.push();
	}

	public static void onOpenLauncher(Context context)
	{
		// The explicit context lets this event be built even when no activity holds the session.
		new Event("Minus1 Viewed", context, null)
				.setScreen("Minus1")
				.push();
	}

	public static void onOpenSection(final Tag section, final Tag news)
	{
		// The key exists only on "Topic Viewed", so a click under any other event only logs a
		// warning.
		addAttribute("Number Of Clicks On Show More", 1);
	}

	public static void onFlowPage(Tag tag)
	{
		addAttribute("Number Of Pages Viewed", 1);
	}

	public static void onSearchResults(String text, ArrayList<Tag> tags)
	{
		int nbLicensed = 0, nbRSS = 0;

		// Null entries are skipped. For example, 3 licensed topics and 12 RSS topics give
		// "001-005" and "011-015".
		for (Tag tag : tags)
			if (tag != null)
				if (tag.isRSS())
					nbRSS++;
				else
					nbLicensed++;

		setAttribute("Search Term", text);
		setAttribute("Licensed Content Results Returned", getTopicsRange(nbLicensed));
		setAttribute("RSS Results Returned", getTopicsRange(nbRSS));
	}

	public static void onSearchSelection(Tag tag)
	{
		setAttribute("Topic", Stats.name(tag));
		setAttribute("Topic ID", API.getTagId(tag.id));
		setAttribute("Selection Type", getTagType(tag));
	}

	public static void onCloudSelection(Tag tag)
	{
		setAttribute("Topic Selected", true);
	}

	public static void onAddFavorite(Tag tag)
	{
		onSetFavorite(tag, true);
	}

	public static void onRemoveFavorite(Tag tag)
	{
		onSetFavorite(tag, false);
	}

	private static void onSetFavorite(Tag tag, boolean added)
	{
		// Refreshes the session data before the one-shot event is sent.
		updateSession();

		new Event("Topic Selection")
				.setAttribute("Current Screen", m_screen)
				.setAttribute("Topic Action", added ? "Added" : "Removed")
				.setAttribute("Type", getTagType(tag))
				.setAttribute("Topic", Stats.name(tag))
				.setAttribute("Topic ID", API.getTagId(tag.id))
				.commit();
	}

	public static void onZoomNews(News news)
	{
		setAttribute("Photo Zoomed", true);
	}

	public static void onVideoCompleted(News news, boolean fullscreen)
	{
		// An inline video's completion goes on the article event, and a fullscreen one on the
		// pending "Video Viewed" event.
		if (!fullscreen)
			setAttribute("Video Completed", true);
		else
			setAttribute("Completed", true);
	}

	public static void onShareNews(News news, String service)
	{
		setAttribute("Shared", true);

		new Event("Share")
				.setAttribute("Current Screen", m_screen)
				.setAttribute("Method", service)
				.setAttribute("Article ID", news.id)
				.setAttribute("Content Provider", news.provName)
				.setAttribute("Content Provider ID", news.provId)
				.setAttribute("Has Activities", news.hasActivities())
				.commit();
	}

	public static void onRateNews(News news, int like)
	{
		// A survey records only whether it was answered, not the mood.
		if (!news.isSurvey())
			setAttribute("Mooded", Stats.name(like));
		else
			setAttribute("Survey Answered", true);
	}

	public static void onUnrateNews(News news, int like)
	{
		if (!news.isSurvey())
			setAttribute("Mooded", null);
		else
			setAttribute("Survey Answered", false);
	}

	public static void onCommentNews(News news)
	{
		setAttribute("Commented", true);
	}

	public static void onSaveNews(News news)
	{
		setAttribute("Saved", true);
	}

	public static void onDeleteNews(News news)
	{
		setAttribute("Saved", false);
	}

	public static void onOpenLink(News news)
	{
		setAttribute("Read On The Web", true);
	}

	public static void onSubscribe(String source)
	{
		updateSession();

		new Event("Subscription Button Clicked")
				.setAttribute("Current Screen", m_screen)
				.commit();

		// Only an "OK" source produces the second event.
		if (source.equals("OK"))
			new Event("Subscription Successful")
					.setAttribute("Current Screen", m_screen)
					.commit();
	}

	public static void onActivateNotification(Tag tag)
	{
		onSetNotification(tag, true);
	}

	public static void onDesactivateNotification(Tag tag)
	{
		onSetNotification(tag, false);
	}

	private static void onSetNotification(Tag tag, boolean activated)
	{
		updateSession();

		// Applies only while "Topic Viewed" is pending, since no other event defines this key.
		setAttribute("Notification Activated", activated);
	}

	public static void onSelectProvider(Provider provider)
	{
		onSetProvider(provider, true);
	}

	public static void onUnselectProvider(Provider provider)
	{
		onSetProvider(provider, false);
	}

	private static void onSetProvider(Provider provider, boolean selected)
	{
		updateSession();

		// Inverted because the article attribute records blocking, not selection.
		setAttribute("Content Provider Blocked", !selected);

		new Event("Content Provider Selection")
				.setAttribute("Current Screen", m_screen)
				.setAttribute("Action", selected ? "Selected" : "Unselected")
				.setAttribute("Content Provider", provider.name)
				.setAttribute("Content Provider ID", provider.id)
				.commit();
	}

	public static void onCreateAccount(String type)
	{
		updateSession();

		new Event("Registration")
				.setAttribute("Previous Screen", m_screen)
				.setAttribute("Method", getAccountType(type))
				.commit();
	}

	public static void onConnectAccount(String type)
	{
		updateSession();

		new Event("Sign In")
				.setAttribute("Previous Screen", m_screen)
				.setAttribute("Method", getAccountType(type))
				.commit();
	}

	public static void onAddFollowing(Account account)
	{
		onSetFollowing(account, true);
	}

	public static void onRemoveFollowing(Account account)
	{
		onSetFollowing(account, false);
	}

	private static void onSetFollowing(Account account, boolean added)
	{
		new Event("Follow People")
				.setAttribute("Current Screen", m_screen)
				.setAttribute("Action", (added) ? "Follow" : "Unfollow")
				.setAttribute("Account ID", account.id)
				.setAttribute("Account Name", account.name())
				.commit();
	}

	public static void onSendFriends(String method)
	{
		new Event("Send Friends")
				.setAttribute("Current Screen", m_screen)
				.setAttribute("Method", method)
				.commit();
	}

	public static void onInviteFriends(String method)
	{
		new Event("Invite Friends")
				.setAttribute("Current Screen", m_screen)
				.setAttribute("Method", method)
				.commit();
	}

	public static void onStarUser(Account account)
	{
		setAttribute("Starred", true);
	}

	public static void onReportUser(Account account)
	{
		setAttribute("Reported", true);
	}

	public static void onRequestExpertStatus()
	{
		setAttribute("Applied", true);
	}

	public static void onChangeEdition(Region oldRegion, Region newRegion)
	{
		updateSession();

		new Event("Change Edition")
				.setAttribute("Current Screen", m_screen)
				.setAttribute("Old Edition ID", oldRegion.id)
				.setAttribute("Old Edition Name", oldRegion.name)
				.setAttribute("Edition ID", newRegion.id)
				.setAttribute("Edition Name", newRegion.name)
				.commit();
	}

	public static void onCloseWizard(int page, int topics, String ending)
	{
		setAttribute("Number Of Pages Viewed", page);
		setAttribute("Number Of Topics Selected", topics);
		setAttribute("Ending", ending);
	}

	public static void onAdvertRequest(Advert advert, int nativeAdType, boolean available, String network, int fallbackTime)
	{
		// Native ads build the key from nativeAdType, so 2 gives "Native Ad #2 Requested". Only
		// numbers 1 to 4 match keys that onOpenFlow creates; any other number fails validateKey.
		switch (Advert.getType(advert.type))
		{
			case 1:  // Banner
				setAttribute("Banner Ad Requested", true);
				setAttribute("Banner Ad Displayed", available);
				setAttribute("Banner Ad Network Name", network);
                break;
			case 2:  // Medrec
				setAttribute("Medrec Ad Requested", true);
				setAttribute("Medrec Ad Displayed", available);
				setAttribute("Medrec Ad Network Name", network);
                break;
            case 128:  // Native
				setAttribute("Native Ad #" + nativeAdType + " Requested", true);
				setAttribute("Native Ad #" + nativeAdType + " Displayed", available);
				setAttribute("Native Ad #" + nativeAdType + " Network Name", network);
                break;
			case 0:  // Interstitial
				setAttribute("Interstitial Ad Requested", true);
				setAttribute("Interstitial Ad Displayed", available);
				setAttribute("Interstitial Ad Network Name", network);

				// On the launch event, the launch time is measured again at this point, replacing
				// the value set when the session opened.
				if ((m_event != null) && m_event.getName().equals("App Launch"))
				{
					setAttribute("Time To Launch", getLaunchTimeRange(m_event.getDuration()));
					setAttribute("Interstitial Ad Fallback Time", getLaunchTimeRange(fallbackTime));
				}
                break;
            case 512:  // Affiliation
				setAttribute("Affiliation Ad Requested", true);
				setAttribute("Affiliation Ad Displayed", available);
				setAttribute("Affiliation Ad Network Name", network);
                break;
        }
	}

	// Helper

	private static void _patch_push(Event e)
	{
		// Carries the interstitial result from an outgoing "Home Viewed" event to the "Topic
		// Viewed" event that replaces it. Stored "NA" values are copied as "NA".
		if ((m_event != null) && m_event.getName().equals("Home Viewed") && e.getName().equals("Topic Viewed"))
		{
			e.setAttribute("Interstitial Ad Requested", m_event.getAttribute("Interstitial Ad Requested"));
			e.setAttribute("Interstitial Ad Displayed", m_event.getAttribute("Interstitial Ad Displayed"));
			e.setAttribute("Interstitial Ad Network Name", m_event.getAttribute("Interstitial Ad Network Name"));
		}
	}

	private static void _patch_commit(Event e)
	{
		// "Home Viewed" is uploaded without the interstitial keys; their values survive only
		// through _patch_push.
		if (e.getName().equals("Home Viewed"))
		{
			e.removeAttribute("Interstitial Ad Requested");
			e.removeAttribute("Interstitial Ad Displayed");
			e.removeAttribute("Interstitial Ad Network Name");
		}
	}

	private static int getNbItemsViewed(Context context)
	{
		// Returns 0 when the context is not a FlowActivity or has no flow.
		FlowTask flow = context instanceof FlowActivity ? ((FlowActivity)context).m_flow : null;

		return (flow != null) ? ((FlowAdapter)flow.getAdapter()).getNbItemsViewed() : 0;
	}

	private static int getMaxItemsViewed(Context context)
	{
		FlowTask flow = context instanceof FlowActivity ? ((FlowActivity)context).m_flow : null;

		return (flow != null) ? ((FlowAdapter)flow.getAdapter()).getMaxItemsViewed() : 0;
	}

	/**
	 * Always returns an array of length max. It is filled from the front with API.getTagId of each
	 * tag whose id differs from the excluded one, and later slots stay null. For example, ids 10,
	 * 7 and 12 with 7 excluded and max 5 fill two slots and leave three null.
	 */
	private static String[] getTagIds(ArrayList<Tag> tags, Tag excludedTag, int max)
	{
		String array[] = new String[max];
		int i = 0;
		for (int n = tags.size(), k = 0; (i < n) && (k < max); i++)
		{
			Tag tag = tags.get(i);
			if (tag.id != excludedTag.id)
				array[k++] = "" + API.getTagId(tag.id);
		}
		return array;
	}

	/**
	 * Input is minutes of the day, wrapped by at most one day. For example, -60 becomes 1380,
	 * which gives "23:00:00", and 1500 becomes 60, which gives "01:00:00".
	 */
	private static String formatTime(int t)
	{
		if (t < 0)
			t += 24 * 60;
		else if (t >= 24 * 60)
			t -= 24 * 60;
		return String.format("%02d:%02d:00", t / 60, t % 60);
	}

	// Stats

	private static boolean isNewsDigestEnabled(Context context)
	{
		// -1015 is the same id that onOpenFlow labels "My News Digest".
		return Notifications.isNotificationsEnabled(context, -1015);
	}

	private static boolean isBreakingNewsEnabled(Context context)
	{
		return Notifications.isNotificationsEnabled(context, -1003);
	}

	private static boolean isCustomNewsEnabled(Context context)
	{
		return Notifications.isNotificationsEnabled(context, 0);
	}

	private static boolean isSilentHoursEnabled(Context context)
	{
		return Notifications.isSilentHoursEnabled(context);
	}

	private static String getSilentHours(Context context)
	{
		// The stored values are hours, converted to minutes here.
		int start = Notifications.getSilentHoursStart(context) * 60;
		int end = Notifications.getSilentHoursEnd(context) * 60;

		// getOffset gives the milliseconds local time is ahead of UTC at this moment, so its
		// negation in minutes shifts local to GMT. In UTC+2, 22h to 7h becomes 1320 - 120 and 420
		// - 120, which gives "20:00:00 - 05:00:00".
		int timeZone = -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		start += timeZone;
		end += timeZone;

		return formatTime(start) + " - " + formatTime(end);
	}

	// Type

	private static String getNewsType(News news, Tag tag)
	{
		// Checked in priority order: a photos tag wins over survey, then sponsored, then RSS, then
		// whether the news has a link.
		return tag.isPhotos() ? "Image Only" : (news.isSurvey() ? "Survey" : (news.isSponsored() ? "Sponsored" : (news.isRSS() ? "RSS" : (news.link != null ? "Licensed With Link" : "Licensed Without Link"))));
	}

	private static String getVideoType(News news)
	{
		// For a video, only the first media entry is checked, so it must exist.
		return news.isVideo() ? ((news.medias.get(0).contentType.equals("you") ? "YouTube" : "Normal")) : "Normal";
	}

	private static String getTagType(Tag tag)
	{
		return tag.isRSS() ? "RSS" : "Licensed";
	}

	private static String getFilterType(int type)
	{
		// Any type not listed falls back to "Mood", the same as 2.
		return type == 1 ? "Date" : ((type == 2) ? "Mood" : ((type == 257) ? "Videos" : ((type == 3) ? "Recommended" : "Mood")));
	}

	private static String getCloudType(int shape)
	{
		// An unknown shape gives null, stored as "NA".
		String type;
		switch (shape)
		{
			case 0:
				type = "Flat";
				break;
			case 1:
				type = "Sphere";
				break;
			case 2:
				type = "Barrel";
				break;
			default:
				type = null;
				break;
		}
		return type;
	}

	private static String getAccountType(String mode)
	{
		// Any mode not listed passes through unchanged as the method name.
		return mode.equals("MR") ? "Email" : (mode.equals("Facebook") ? "Facebook" : mode.equals("Twitter") ? "Twitter" : mode.equals("Google") ? "Google+" : mode.equals("Weibo") ? "Sina Weibo" : mode);
	}

	private static String getFontSize(int size)
	{
		// Only the sizes 14 to 22 in steps of 2 have labels; any other size gives null and is
		// stored as "NA".
		String value;
		switch (size)
		{
			case 14:
				value = "Tiny";
				break;
			case 16:
				value = "Small";
				break;
			case 18:
				value = "Medium";
				break;
			case 20:
				value = "Large";
				break;
			case 22:
				value = "Huge";
				break;
			default:
				value = null;
				break;
		}
		return value;
	}

	// Range

	private static String getLaunchTimeRange(int time)
	{
		// Whole seconds padded to three digits: 4500 ms gives "004", 25000 ms gives "025", and
		// 60000 ms or more gives "060+".
		return (time < 10000) ? ("00" + (time / 1000)) : ((time < 60000) ? ("0" + (time / 1000)) : "060+");
	}

	private static String getNewsTimeRange(int time)
	{
		// For example, 4500 ms falls in "003-009" and 200000 ms in "180+".
		return (time < 1000) ? "000" : ((time < 3000) ? "001-002" : ((time < 10000) ? "003-009" : ((time < 30000) ? "010-029" : ((time < 60000) ? "030-059" : ((time < 180000) ? "060-179" : "180+")))));
	}

	private static String getFlowTimeRange(int time)
	{
		// For example, 95000 ms falls in "090-119".
		return (time < 1000) ? "000" : ((time < 10000) ? "001-009" : ((time < 20000) ? "010-019" : ((time < 30000) ? "020-029" : ((time < 40000) ? "030-039" : ((time < 50000) ? "040-049" : ((time < 60000) ? "050-059" : ((time < 90000) ? "060-089" : ((time < 120000) ? "090-119" : "120+"))))))));
	}

	private static String getTopicsRange(int value)
	{
		// Upper bounds are inclusive, so 5 gives "001-005" and 12 gives "011-015".
		return (value == 0) ? "000" : ((value <= 5) ? "001-005" : ((value <= 10) ? "006-010" : ((value <= 15) ? "011-015" : ((value <= 20) ? "016-020" : ((value <= 30) ? "021-030" : ((value <= 40) ? "031-040" : ((value <= 50) ? "041-050" : ((value <= 99) ? "051-099" : "100+"))))))));
	}
}
