/*
 * Builds and runs the share chooser for a news item or for the app itself, depending on a type
 * index of 0 or 1. _queryIntentActivities merges the app's own share components with every
 * installed ACTION_SEND handler, maps each to a share type, drops types that have no template for
 * the current Chinese locale, settles clashes between items of equal type, and sorts them by past
 * usage, then locale default order, then display name. The sorted list is cached in static arrays
 * per type. startActivity fills a copy of the prototype intent from a server template on a task,
 * launches it, bumps the usage count in the "stats" preferences and clears the cache so the next
 * query re-sorts.
 */
package com.solvarex.appygeekchina.social;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.text.Html;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.net.Uri;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.RecommendActivity;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;

public class ShareProvider {

	/**
	 * Prototype plain-text ACTION_SEND intent; it is used both to discover share targets and,
	 * cloned, as the base of each launched intent, so it must never be changed in place.
	 */
	private static final Intent SHARE_INTENT;
	static {
		SHARE_INTENT = new Intent(Intent.ACTION_SEND);
		SHARE_INTENT.setType("text/plain");
	}

	/**
	 * Two cache slots, one per share type index, so m_type must be 0 or 1 or the array access
	 * throws; shared by all instances of this class.
	 */
	private static final ArrayList<ResolveInfo>[] CACHE = new ArrayList[2];
	private static final String[] KEY = new String[2];
	
	private Context m_context;
	/**
	 * 0 means the chooser shares a news item; any other value shares the application, as decided
	 * in getShareType(int, int).
	 */
	private int m_type;

	public ShareProvider(Context context, int type) {
		m_context = context;
		m_type = type;
	}

	/* Share Settings */

	private boolean isChinese() {
		return BaseActivity.isChinese();
	}
	
	private boolean isChinese(boolean simplified) {
		return simplified ? BaseActivity.isSimplifiedChinese() : BaseActivity.isTraditionalChinese();
	}

	private boolean hasRecommend() {
		Account account = AccountManager.getAccount(m_context);
		return account != null && account.expert();
	}

	private boolean hasFacebook() {
		return !API.getString("facebook").equals("");
	}

	private boolean hasTwitter() {
		return !API.getString("twitter_key").equals("");
	}

	private boolean hasWeChat() {
		return !API.getString("wechat").equals("") && isInstalled("com.tencent.mm");
	}

	private boolean hasWeibo() {
		return !API.getString("weibo").equals("") && isInstalled("com.sina.weibo") && !isInstalled("com.sina.weibog3");
	}

	/* Resolves Intent Activities */

	public synchronized ArrayList<ResolveInfo> queryIntentActivities() {
		/* Init Cache Key */
		String key = Locale.getDefault() + "|" + API.getRegionId() + "|" + hasRecommend();

		/* Cache Miss */
		if (CACHE[m_type] == null || !key.equals(KEY[m_type])) {
			// The cache key joins locale, region id and whether the account is an expert, because
			// each of these changes which items pass hasRecommend or hasTemplate; a change in any
			// part forces a rebuild.
			Log.d("Querying share intents...");
			ArrayList<ResolveInfo> results = new ArrayList<ResolveInfo>();
			for (ActivityItem item : _queryIntentActivities()) {
				results.add(item.resolveInfo);
			}
			// Only the ResolveInfo is kept, so callers rebuild an ActivityItem from it in
			// startActivity.
			CACHE[m_type] = results;
			KEY[m_type] = key;
		}
		
		return CACHE[m_type];
	}
	
	/**
	 * Forces the next queryIntentActivities call for this type to re-query and re-sort.
	 */
	private synchronized void clearIntentActivities() {
		CACHE[m_type] = null;
		KEY[m_type] = null;
	}
	
	/**
	 * Built-in components are added first so that later installed apps with the same share type
	 * collide with them in the loop below.
	 */
	private ArrayList<ActivityItem> _queryIntentActivities() {
		ArrayList<ActivityItem> results = new ArrayList<ActivityItem>();
		
	    /* ActivityItem [Native Components]
	     * Recommend */	    
	    addItem(results, RecommendActivity.class, hasRecommend());  
	    
	    /* ActivityItem [Native Components]
	     * Facebook
	     * Twitter
	     * WeChat
	     * WeChat Moments */
	    addItem(results, FacebookActivity.class, hasFacebook());
	    addItem(results, TwitterActivity.class, hasTwitter());
	    addItem(results, WeChatActivity.class, hasWeChat());
	    // For news both WeChat components map to type 15, so both are listed; in app mode Moments
	    // maps to -1 and hasTemplate drops it.
	    addItem(results, WeChatActivity.Moments.class, hasWeChat());

	    /* ActivityItem [Native Components]
	     * Weibo */
	    addItem(results, WeiboActivity.class, hasWeibo());

	    /* ActivityItem [Native Applications] */
	    for (ResolveInfo resolveInfo : m_context.getPackageManager().queryIntentActivities(SHARE_INTENT, 0)) {
	    	// Unknown apps map to 5 when sharing news but to -1 when sharing the app, so in app
	    	// mode only recognised targets survive hasTemplate.
	    	ActivityItem item = new ActivityItem(resolveInfo);
	    	if (hasTemplate(item.shareType)) {
		    	/* ActivityItem [Potential Collision] */
	    		int index = results.indexOf(item);
		    	// indexOf matches on share type only; a policy other than -1 marks a component of
		    	// this app, and only then is the clash settled by policy instead of adding both.
		    	if (index != -1 && results.get(index).policy != -1) {
					switch (results.get(index).policy) {
					case 0: /* Use New */
						results.set(index, item);
						break;
					default: /* Keep Current */
						break;
					}
		    	}
		    	else {
					// Reached with no match, or when the existing match is an outside app with
					// policy -1, in which case both entries stay in the list.
					results.add(item);
		    	}
	    	}
	    }
	    
	    // Sorting needs the usage counts and locale tables at this moment, which is why the cache
	    // is cleared after every share.
	    Collections.sort(results, new ActivityComparator());
	    return results;
	}
	
	/**
	 * Orders items by descending usage count, then by the locale's default order, then by display
	 * name; an item with a positive count always comes before one without.
	 */
	private class ActivityComparator implements Comparator<ActivityItem> {
		
		private ResolveInfo.DisplayNameComparator m_comparator;
		
		public ActivityComparator() {
			m_comparator = new ResolveInfo.DisplayNameComparator(m_context.getPackageManager());
		}
		
		@Override
		public int compare(ActivityItem item1, ActivityItem item2) {
			// Stays -1 when item1 has a count and item2 has none, or item1 has a default position
			// and item2 has none, putting item1 first.
			int order = -1;
			int c1 = getUsageCount(item1);
			int c2 = getUsageCount(item2);
			
			/* Use Usage Counts */
			if (c1 > 0 && c2 > 0) {
				// Higher count first: counts 3 and 5 give 5 - 3 = 2, so item2 sorts ahead. Both
				// counts are positive, so the difference cannot overflow even with Recommend's
				// Integer.MAX_VALUE.
				order = c1 != c2 ? c2 - c1 : m_comparator.compare(item1.resolveInfo, item2.resolveInfo);
			}
			/* Check for Invalid Usage Count */
			else if (c1 <= 0) {
				if (c2 > 0) {
					order = 1;
				}
				else {
					/* Use Default Positions */
					int p1 = getDefaultPosition(item1);
					int p2 = getDefaultPosition(item2);
					/* Check for positions */
					if (p1 != -1 && p2 != -1) {
						// Lower table index first: in the default table Twitter at 2 and Email at
						// 3 give -1, so Twitter comes first.
						order = p1 - p2;
					}
					else if (p1 == -1) {
						// Items outside the default table go after those inside it; when both are
						// outside, display name decides.
						order = p2 != -1 ? 1 : m_comparator.compare(item1.resolveInfo, item2.resolveInfo);
					}
				}
			}
		
			return order;
		}
	}
	
	/**
	 * Disabled features are skipped before makeItem, which would throw if the component could not
	 * be resolved.
	 */
	private void addItem(ArrayList<ActivityItem> results, Class activityClass, boolean enabled) {
		if (enabled) {
			ActivityItem item = makeItem(activityClass);
			if (hasTemplate(item.shareType)) {
				results.add(item);
			}
		}
	}

	/**
	 * Any failure, including an empty template, is logged and turned into null, which updateIntent
	 * treats as a fallback to a plain link share.
	 */
	private Properties getTemplate(int shareType, News news, int index) {
		Properties template = null;
		try {
			template = API.getTemplate(m_context, shareType, news);
			if (template.size() == 0) {
				throw new Exception("Empty template received");
			}
			switch (shareType) {
			case 4:  /* Facebook */
			case 13: /* Weibo */
			case 15: /* WeChat */
				// index selects which media of the news item is attached; out of range leaves
				// Media unset.
				if (news.medias.size() > index) {
					template.setProperty("Media", news.medias.get(index).url);
				}
				break;
			}
		}
		catch (Exception e) {
			Log.e(e);
			template = null;
		}
		return template;
	}

	/**
	 * Types 6 and 7 are hidden in simplified Chinese, type 9 shows only there, types 11 and 14
	 * show in any Chinese locale, -1 never shows, and every other type shows.
	 */
	private boolean hasTemplate(int shareType) {
		boolean result = true;

		if (shareType == -1) {
			result = false;
		}
		else {
			switch (shareType) {
			case 6: /* Facebook */
				if (isChinese(true)) {
					result = false;
				}
				break;
			case 7: /* Twitter */
				if (isChinese(true)) {
					result = false;
				}
				break;
			case 9: /* Renren */
				result = isChinese(true);
				break;
			case 11: /* Weibo */
				result = isChinese();
				break;
			case 14: /* WeChat */
				result = isChinese();
				break;
			}
		}
		
		return result;
	}

	/**
	 * The switch reads template without null checks, so it relies on shareType having been reset
	 * to -1 when no template exists; -1 then falls to the default branch, and -2 never fetches
	 * one.
	 */
	private void updateIntent(Intent intent, ActivityItem item, News news, int index) {
		intent.setClassName(item.packageName, item.className);

		Properties template = null;
		if (item.shareType >= 0) {
			template = getTemplate(item.shareType, news, index);
			// Marks the item as a plain share so the link-only default branch is used.
			if (template == null) {
				item.shareType = -1;
			}
		}

		switch (item.shareType) {
		/* Applications */
		case 5:
			// Falls through on purpose so type 5 also gets the deep link text from the default
			// branch.
			intent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
			// Default
		default:
			// The source tag is the app name lowercased with spaces removed, for example "My
			// Notes" becomes "mynotes".
			String source = item.appName.toLowerCase().replace(" ", "");
			intent.putExtra(Intent.EXTRA_TEXT, news != null ? DeepLinkActivity.withSource(m_context, news.shareLink, source) : "");
			break;
		/* Email */
		case 1:
		case 2:
			intent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Description"));
			break;
		/* SMS/MMS */
		case 16:
			String message = template.getProperty("Title");
			intent.putExtra(Intent.EXTRA_TEXT, message  + " " + DeepLinkActivity.withSource(m_context, news.shareLink, "sms"));
			break;
		/* Recommend */
		case -2:
			// Recommend gets the News object itself rather than text.
			intent.putExtra("arg0", news);
			break;
		/* Facebook */
		case 4:
		case 6:
			intent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
			// The tagged deep link is preferred; the template link is used only when no news item
			// is given.
			intent.putExtra(Intent.EXTRA_TEXT, news != null ? DeepLinkActivity.withSource(m_context, news.shareLink, "facebook") : template.getProperty("Link"));
			intent.putExtra("social.intent.extra.CAPTION", template.getProperty("Provider"));
			intent.putExtra("social.intent.extra.DESCRIPTION", template.getProperty("Description"));
			intent.putExtra("social.intent.extra.MEDIA", template.getProperty("Media"));
			break;
		/* Twitter */
		case 3:
		case 7:
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Title"));
			break;
		/* Renren */
		case 9:
		case 12:
			String text = template.getProperty("Title");
			String link = template.getProperty("Link");
			intent.putExtra(Intent.EXTRA_TEXT, text + " " + link);
			break;
		/* Google+ */
		case 8:
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Title"));
			intent.putExtra("com.google.android.apps.plus.CONTENT_URL", DeepLinkActivity.withSource(m_context, news.shareLink, "googleplus"));
			break;
		/* Line */
		case 20:
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Title") + " " + template.getProperty("Link"));
			break;
		/* Weibo */
		case 11:
		case 13:
			intent.putExtra("social.intent.extra.TITLE", news != null ? news.title : "");
			intent.putExtra("social.intent.extra.DESCRIPTION", news != null ? Html.stripHtml(news.desc) : "");
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Title"));
			intent.putExtra("social.intent.extra.MEDIA", template.getProperty("Media"));
			intent.putExtra("social.intent.extra.LINK", news != null ? DeepLinkActivity.withSource(m_context, news.shareLink, "weibo") : "");
			break;
		/* WeChat */
		case 14:
		case 15:
			intent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
			intent.putExtra("social.intent.extra.DESCRIPTION", template.getProperty("Description"));
			intent.putExtra("social.intent.extra.MEDIA", template.getProperty("Media"));
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Link"));
			break;
		/* WhatsApp */
		case 10:
			String title = template.getProperty("Title");
			intent.putExtra(Intent.EXTRA_TEXT, title + " " + DeepLinkActivity.withSource(m_context, news.shareLink, "whatsapp"));
			break;
		}
	}

	/**
	 * The item is rebuilt from the ResolveInfo so its share type, policy and name reflect the
	 * current locale and type.
	 */
	public void startActivity(final BaseActivity activity, ResolveInfo resolveInfo, final News news, final int index, final boolean finish) {
		final ActivityItem item = new ActivityItem(resolveInfo);
		_startActivity(activity, item, news, index, finish);
		// Usage is recorded as soon as the task is started, so the count rises even if the launch
		// later fails.
		recordUsage(item);
		clearIntentActivities();
	}

	private void _startActivity(final BaseActivity activity, final ActivityItem item, final News news, final int index, final boolean finish) {
		// The dialog is shown in onPreExecute and dismissed in onPostExecute, bracketing the
		// template fetch.
		final ProgressDialog progress = activity.makeProgress(activity.getString(R.string.loading));

		new AsyncTask<Intent>(activity) {

			@Override
			protected void onPreExecute() {
				progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				// Cloned so that the extras and class name set by updateIntent never reach the
				// shared prototype.
				Intent intent = (Intent)SHARE_INTENT.clone();
				updateIntent(intent, item, news, index);
				publishProgress(intent);
			}

			@Override
			protected void onProgressUpdate(Intent intent) {
				if (news != null) {
					activity.shareNews(news);
					Stats.onShareNews(news, item.appName);
				}
				else {
					Stats.onShareApplication(item.appName);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				activity.startActivity(intent);
				if (finish) {
					activity.finish();
				}
			}
			
			@Override
			protected void onPostExecute() {
				progress.dismiss();
			}

		}.execute();
	}

	/* Discovery */

	private ResolveInfo getResolveInfo(ComponentName component) {
		try {
			ResolveInfo resolveInfo = new ResolveInfo();
			// Builds a ResolveInfo for one of this app's own components so it can be handled like
			// a queried app.
			resolveInfo.activityInfo = m_context.getPackageManager().getActivityInfo(component, 0);
			return resolveInfo;
		}
		catch (PackageManager.NameNotFoundException e) {
			// A declared component that cannot be found is treated as fatal rather than skipped.
			throw new RuntimeException(e);
		}
	}

	private ActivityItem makeItem(Class activityClass) {
		ComponentName component = new ComponentName(m_context, activityClass);
		ResolveInfo resolveInfo = getResolveInfo(component);
		return new ActivityItem(resolveInfo);
	}
	
	/**
	 * Lists the package name of every activity that can view the given URI scheme; used to
	 * recognise mail and SMS apps.
	 */
	private ArrayList<String> queryIntentActivities(String data) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		ArrayList<String> packageNames = new ArrayList<String>();
		for (ResolveInfo resolveInfo : m_context.getPackageManager().queryIntentActivities(intent, 0)) {
			packageNames.add(resolveInfo.activityInfo.applicationInfo.packageName);
		}
		return packageNames;
	}
	
	/**
	 * Filled lazily on first use and kept for the life of this instance.
	 */
	private ArrayList<String> MAILERS = null;
	private ArrayList<String> MESSENGERS = null;
	
	private boolean isMailer(ActivityItem item) {
		if (MAILERS == null) {
			MAILERS = queryIntentActivities("mailto:");
		}
		return MAILERS.contains(item.packageName);
	}
	
	private boolean isMessenger(ActivityItem item) {
		if (MESSENGERS == null) {
			MESSENGERS = queryIntentActivities("sms:");
		}
		return MESSENGERS.contains(item.packageName);
	}
		
	private boolean isApplication(ActivityItem item, String packageName) {
		return packageName.equals(item.packageName);
	}
	
	private boolean isComponent(ActivityItem item, Class clazz) {
		return clazz.getName().equals(item.className);
	}

	private boolean isInstalled(String packageName) {
		return BaseActivity.isInstalled(m_context, packageName);
	}
	
	/* Properties */

	private class ActivityItem {
		
		public ResolveInfo resolveInfo;
		
		public String packageName;
		public String className;
		public int shareType;
		public int policy;
		public String appName;
		
		public ActivityItem(ResolveInfo resolveInfo) {
			
			this.resolveInfo = resolveInfo;
		
			packageName = resolveInfo.activityInfo.applicationInfo.packageName;
			className = resolveInfo.activityInfo.name;
			shareType = getShareType(this);
			policy = getPolicy(this);
			
			/* Use Native Application Name */
			String appName = resolveInfo.activityInfo.applicationInfo.loadLabel(m_context.getPackageManager()).toString();
			
			/* Override with Friendly Names */
			this.appName = getAppName(this, appName);
		}
		
		@Override
		public boolean equals(Object o) {
			// Equality is by share type alone, which lets indexOf in _queryIntentActivities find
			// an earlier item of the same type whatever its package.
			return o instanceof ActivityItem ? shareType == ((ActivityItem)o).shareType : false;
		}
		
	}
	
	/**
	 * The first matching test wins, so mail apps are recognised before any named app and SMS apps
	 * only after all of them; each pair gives the news type first and the app type second.
	 */
	private int getShareType(ActivityItem item) {
		return
		
		isComponent(item, RecommendActivity.class) ? getShareType(-2, -1) :
		
		/* Email */
		isMailer(item) ? getShareType(2, 1) : 
		
		/* Facebook */
		isComponent(item, FacebookActivity.class) || isApplication(item, "com.facebook.katana") ? getShareType(4, 6) :
		
		/* Twitter */
		isComponent(item, TwitterActivity.class) || isApplication(item, "com.twitter.android") ? getShareType(3, 7) :

		/* Google+ */
		isApplication(item, "com.google.android.apps.plus") ? getShareType(8, -1) :

		/* RenRen */ 
		isApplication(item, "com.renren.xiaonei.android") || isApplication(item, "com.renren.mobile.android") || isApplication(item, "com.renren.mobile.apad") ? getShareType(12, 9) :
		
		/* WeChat */
		isComponent(item, WeChatActivity.class) || isApplication(item, "com.tencent.mm") ? getShareType(15, 14) :
		
		/* Moments */
		isComponent(item, WeChatActivity.Moments.class) ? getShareType(15, -1) :

		/* Weibo */
		isComponent(item, WeiboActivity.class) || isApplication(item, "com.sina.weibo") || isApplication(item, "com.sina.weibotab") || isApplication(item, "com.sina.weibo4en") ? getShareType(13, 11) :
		
		/* WhatsApp */
		isApplication(item, "com.whatsapp") ? getShareType(10, -1) :

		/* Line */
		isApplication(item, "jp.naver.line.android") ? getShareType(20, -1) :

		/* SMS/MMS */
		isMessenger(item) ? getShareType(16, -1) : 
		
		/* Unknown */		
		getShareType(5, -1);
	}

	/**
	 * For example, a Twitter item gives 3 when sharing news and 7 when sharing the app.
	 */
	private int getShareType(int SHARE_NEWS_BY_XXX, int SHARE_APP_BY_XXX) {
		/* Type 0 shares news, any other type shares the application */
		return m_type != 0 ? SHARE_APP_BY_XXX : SHARE_NEWS_BY_XXX;
	}

	/**
	 * -1 for any outside package; for this app's components, 0 lets an installed app of the same
	 * type replace TwitterActivity and 1 keeps the component.
	 */
	private int getPolicy(ActivityItem item) {

		/* Twitter */
		return !m_context.getPackageName().equals(item.packageName) ? -1 : isComponent(item, TwitterActivity.class) ? 0 : 1;
	}

	/**
	 * News and app variants of a service share one table entry, so both look up the news type's
	 * position; types not listed return -1.
	 */
	private int getDefaultPosition(ActivityItem item) {
		int position = -1;

		switch (item.shareType) {
		case 4:
		case 6:
			position = getDefaultPosition(4);
			break;
		case 3:
		case 7:
			position = getDefaultPosition(3);
			break;
		case 8:
			position = getDefaultPosition(8);
			break;
		case 1:
		case 2:
			position = getDefaultPosition(2);
			break;
		case 9:
		case 12:
			position = getDefaultPosition(12);
			break;
		case 10:
			position = getDefaultPosition(10);
			break;
		case 11:
		case 13:
			position = getDefaultPosition(13);
			break;
		case 14:
		case 15:
			position = getDefaultPosition(15);
			break;
		case -2:
			position = getDefaultPosition(-2);
			break;
		case 16:
			position = getDefaultPosition(16);
			break;
		case 20:
			position = getDefaultPosition(20);
			break;
		}

		return position;
	}

	/**
	 * Each table lists news share types in their default order; position is the array index.
	 */
	private static final int[] DEFAULT_ORDER = new int[] {
		10, /* WhatsApp */
		4,  /* Facebook */
		3,  /* Twitter */
		2,  /* Email */
		8,  /* Google+ */
	};

	private static final int[] DEFAULT_ORDER_CN = new int[] {
		13, /* Weibo */
		15, /* WeChat */
		12, /* Renren */
		2,  /* Email */
	};

	private static final int[] DEFAULT_ORDER_TW = new int[] {
		4,  /* Facebook */
		3,  /* Twitter */
		13, /* Weibo */
		15, /* WeChat */
		2,  /* Email */
	};

	private int getDefaultPosition(int shareType) {
		int index;

		// Simplified Chinese uses the CN table, other Chinese the TW table, any other locale the
		// default one; a type not in the table yields -1.
		int[] order = isChinese() ? isChinese(true) ? DEFAULT_ORDER_CN : DEFAULT_ORDER_TW : DEFAULT_ORDER;
		index = IntArray.indexOf(order, shareType);
		return index;
	}

	/**
	 * Known types get a fixed display name, which also feeds the deep link source tag and stats;
	 * other types keep the app's own label.
	 */
	private String getAppName(ActivityItem item, String appName) {
		switch (item.shareType) {
		case 16:
			appName = "SMS/MMS";
			break;
		case 20:
			appName = "Line";
			break;
		case 4:
		case 6:
			appName = "Facebook";
			break;
		case 3:
		case 7:
			appName = "Twitter";
			break;
		case 14:
		case 15:
			appName = "WeChat";
			break;
		case 1:
		case 2:
			appName = "Email";
			break;
		case 10:
			appName = "WhatsApp";
			break;
		case 8:
			appName = "Google+";
			break;
		case 11:
		case 13:
			appName = "Weibo";
			break;
		case 9:
		case 12:
			appName = "Renren";
			break;
		case -2:
			appName = "MR Recommend";
			break;
		}

		return appName;
	}

	/* Usage Statistics */

	private SharedPreferences m_prefs = null;

	/**
	 * Opened once per instance and reused by recordUsage and getUsageCount.
	 */
	private SharedPreferences getSharedPreferences() {
		if (m_prefs == null) {
			m_prefs = Preferences.getSharedPreferences(m_context, "stats");
		}
		return m_prefs;
	}

	private void recordUsage(ActivityItem item) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		// Counts are keyed by activity class name, so two items sharing a class name share a
		// count.
		editor.putInt(item.className, getUsageCount(item) + 1);
		editor.apply();
	}

	/**
	 * Recommend reports Integer.MAX_VALUE so it always sorts first; other items default to 0,
	 * which the comparator treats as no usage.
	 */
	private int getUsageCount(ActivityItem item) {
		/* Recommend always comes first */
		return item.shareType == -2 ? Integer.MAX_VALUE : getSharedPreferences().getInt(item.className, 0);
	}
	
}
