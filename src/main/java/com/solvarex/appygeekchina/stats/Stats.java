/*
 * Fans app lifecycle and user events out to several analytics back ends (StatsV1, StatsV3,
 * StatsMR, StatsAdjust, StatsAppsFlyer) and to related services such as CompletionManager, TagNav
 * and Blinkfeed. A count of started activities tells when the whole app enters the foreground or
 * background, and the stop timestamp gives the idle time used to decide whether a new session
 * begins. StatsV1 and StatsV3 are initialized and fed activity start and stop only after the
 * disclaimer is validated; onDisclaimerValidated performs that late setup. Several event methods
 * pass m_context, which stays null until onCreateApplication has run.
 */
package com.solvarex.appygeekchina.stats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.ext.location.LocationManager;
import android.ext.net.HttpCache;
import android.ext.net.HttpClient;
import android.ext.os.SimpleAsyncTask;
import android.util.Log;

import com.facebook.android.helpers.FbClient;
import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygeekchina.HelpActivity;
import com.solvarex.appygeekchina.MoodsActivity;
import com.solvarex.appygeekchina.ShareActivity;
import com.solvarex.appygeekchina.SplashActivity;
import com.solvarex.appygeekchina.WizardActivity;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.accounts.CompletionManager;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.cms.Link;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.cms.Region;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.launcher.LauncherActivity;
import com.solvarex.appygeekchina.launcher.LauncherService;
import com.solvarex.appygeekchina.social.ShareProvider;
import com.solvarex.appygeekchina.tagnav.TagNav;
import com.solvarex.appygeekchina.widget.Disclaimer;
import com.sohu.push.helpers.SohuPushSDK;

import java.util.ArrayList;

public final class Stats
{
  /**
   * Saved by onCreateApplication and used by event methods that receive no context of their own.
   */
  private static Application m_context = null;

  /**
   * Activities currently between onStartActivity and onStopActivity; zero means no activity is
   * started, i.e. the app is in the background.
   */
  private static int   m_count = 0;
  /**
   * Set to the current time when the count goes from zero to one.
   */
  private static long  m_startTime = 0;
  /**
   * Set when the count drops to zero; before any stop it is 0, so getIdleTime then returns the
   * full current epoch time.
   */
  private static long  m_stopTime = 0;

  // Names of fake tags, indexed by -id-1000
  private static final String[] NAMES = new String[] {
    "All News",
    "All my topics",
    "Saved articles",
    "Breaking News",
    null,
    "Top Stories",
    "Moods",
    null,
    "Photos",
    "Videos",
    null,
    null,
    null,
    null,
    "One Feed",
    "My news digest",
    "Recommended for you",
    "Trending articles",
    "Most commented",
    "Trending topics",
    "Daily top 10 (articles)",
    "Daily top 10 (topics)",
    "Video news",
    "Startup news",
    "Videos tab2",
    "Activities",
    "Social"
  };

  public static Activity getCurrentActivity()
  {
    // Answered by StatsV3; Stats keeps no activity reference of its own.
    return StatsV3.getCurrentActivity();
  }

  public static int getActivityCount()
  {
    return m_count;
  }

  public static long getIdleTime()
  {
    // Milliseconds since the last activity stopped.
    return System.currentTimeMillis() - m_stopTime;
  }

  public static int getSessionTimeout()
  {
    // Read from the API configuration and compared directly with getIdleTime, which is in
    // milliseconds.
    return API.getInt("session_timeout");
  }

  // ##########################################################################

  public static void onCreateApplication(Application context)
  {
    // Stored before anything else so later event methods have a context.
    m_context = context;

    // Networking and location are enabled only after the disclaimer is accepted; otherwise
    // onDisclaimerValidated turns them on later.
    if (Disclaimer.isValidated(context)) {
      HttpClient.setEnabled(context, true);
      LocationManager.setEnabled(context, true);
    }

    if (LauncherService.isEnabled(context)) {
      LauncherService.startService(context);
    }

    API.initialize(context);

    // The query for share targets runs on a background task rather than during startup on the
    // calling thread.
    new SimpleAsyncTask()
    {
      @Override
      protected void doInBackground()
      {
        new ShareProvider(context, 0).queryIntentActivities();
      }

    }.execute();

    // A failure in the help SDK is only logged, so application startup continues.
    try {
      HelpActivity.initialize(context);
    } catch (Throwable exc) {
      Log.e("Helpshift", ""+exc.getMessage());
    }

    // StatsV1 and StatsV3 start only after the disclaimer, while StatsMR and StatsAdjust below
    // start regardless.
    if (Disclaimer.isValidated(context)) {
      StatsV1.onCreateApplication(context);
      StatsV3.onCreateApplication(context);
    }
    StatsMR.onCreateApplication(context);
    StatsAdjust.onCreateApplication(context);
  }

  public static void onTerminateApplication(Application context)
  {
  }

  public static void onApplicationBackground(Context context)
  {
    // Runs when the last activity stops: notifies StatsMR, resets the disclaimer state, pushes the
    // profile when TagNav is on and an account is connected, then flushes the HTTP cache.
    StatsMR.onApplicationBackground(context);
    Disclaimer.onReset(context);
    if (TagNav.isEnabled(context) && AccountManager.isConnected(context)) {
      API.updateProfile(context);
    }
    HttpCache.flush();
  }

  public static void onApplicationForeground(Context context, boolean restart)
  {
    // Reached only when the first activity starts; a false restart flag does nothing.
    if (restart)
    {
      // Example with a timeout of 1800000: idle 600000 gives false and the session opens directly;
      // idle 3600000 gives true.
      boolean session = (getIdleTime() >= getSessionTimeout());

      // When timed out on an ordinary activity, a transparent splash is started with source
      // "background" instead of opening the session here; the splash and launcher activities open
      // it directly.
      if (!session || context instanceof SplashActivity  || context instanceof LauncherActivity) {
        onOpenSession(context, System.currentTimeMillis(), "background");
      } else {
        Intent intent = new Intent(context, SplashActivity.Transparent.class);
        intent.putExtra("source", "background");
        context.startActivity(intent);
      }
    }
  }

  // ##########################################################################

  public static void onCreateActivity(Activity context)
  {
    StatsV3.onCreateActivity(context);
    StatsAppsFlyer.onCreateActivity(context);
  }

  public static void onDestroyActivity(Activity context)
  {
    StatsV3.onDestroyActivity(context);
  }

  public static void onStartActivity(Activity context, boolean restart)
  {
    long now = System.currentTimeMillis();
    if (m_count == 0) {
      // The first activity of a visit records the start time before the count is raised.
      m_startTime = now;
    }
    m_count++;

    if (Disclaimer.isValidated(context)) {
      StatsV1.onStartActivity(context);
      StatsV3.onStartActivity(context);
    }

    // Checked after the increment, so only the transition from zero triggers foreground handling,
    // and only after StatsV1 and StatsV3 saw the start.
    if (m_count == 1) {
      onApplicationForeground(context, restart);
    }
  }

  public static void onStopActivity(Activity context)
  {
    // The stop time is taken before the decrement so idle time is measured from this stop.
    long now = System.currentTimeMillis();
    m_count--;
    if (m_count == 0) {
      m_stopTime = now;
    }

    if (Disclaimer.isValidated(context)) {
      StatsV1.onStopActivity(context);
      StatsV3.onStopActivity(context);
    }

    // Background handling runs only on reaching zero and after StatsV1 and StatsV3 received the
    // stop.
    if (m_count == 0) {
      onApplicationBackground(context);
    }
  }

  public static void onPauseActivity(Activity context)
  {
    StatsV3.onPauseActivity(context);
    StatsAdjust.onPauseActivity(context);
  }

  public static void onResumeActivity(Activity context)
  {
    StatsV3.onResumeActivity(context);
    StatsAdjust.onResumeActivity(context);

    // The completion dialog is offered on every resume.
    CompletionManager.showDialog(context);
  }

  // ##########################################################################

  public static void onOpenSession(Context context, long startTime, String source)
  {
    StatsV1.onOpenSession(context, source);
    StatsV3.onOpenSession(context, startTime, source);

    if (!source.equals("background")) {
      boolean push = source.endsWith("notification");
      SohuPushSDK.onActivity(context, push ? "push" : "icon");
    }
  }

  public static void onCloseSession()
  {
    StatsV1.onCloseSession();
    StatsV3.onCloseSession();
  }

  // ##########################################################################

  public static void onInstall(Context context)
  {
    StatsV1.onInstall(context);

    // Facebook install reporting failures are logged and do not interrupt the caller.
    try {
      FbClient fbClient = new FbClient(API.getString("facebook"));
      fbClient.publishInstall(context);
    } catch (Throwable exc) {
      Log.e("Facebook", ""+exc.getMessage());
    }
  }

  public static void onTracker(Context context, Intent intent)
  {
    StatsV3.onTracker(context, intent);
    StatsAdjust.onTracker(context, intent);
    StatsAppsFlyer.onTracker(context, intent);
  }

  /**
   * Performs the StatsV1/StatsV3 setup and activity start that onCreateApplication and
   * onStartActivity skipped before validation; the context must be an Activity because it is cast
   * below.
   */
  public static void onDisclaimerValidated(Context context)
  {
    HttpClient.setEnabled(context, true);
    LocationManager.setEnabled(context, true);

    Application app = (Application)context.getApplicationContext();
    StatsV1.onCreateApplication(app);
    StatsV3.onCreateApplication(app);

    Activity activity = (Activity)context;
    StatsV1.onStartActivity(activity);
    StatsV3.onStartActivity(activity);

    Blinkfeed.onSubscriptionChanged(context, true);
  }

  public static void onOpenSplash()
  {
  }

  public static void onOpenNavigationDrawer(boolean toggle)
  {
    StatsV3.onOpenNavigationDrawer(toggle);
  }

  public static void onOpenHome()
  {
    StatsV1.onOpenHome();
    StatsV3.onOpenHome();
  }

  public static void onOpenFlow(Tag tag, int index)
  {
    StatsV1.onOpenFlow(tag, index);
    StatsV3.onOpenFlow(tag, index);
  }

  public static void onOpenFlowPage(Tag tag, int index)
  {
    StatsV1.onOpenFlowPage(tag, index);
    // StatsV3 receives only the tag, not the page index.
    StatsV3.onFlowPage(tag);
  }

  public static void onOpenNews(News news, Tag tag)
  {
    StatsV1.onOpenNews(news, tag);
    StatsV3.onOpenNews(news, tag);
    StatsMR.onTrackerUrl(news.trackerNews);
  }

  public static void onOpenImage(News news, Tag tag)
  {
    StatsV1.onOpenImage(news);
    // On photo tags an opened image counts as a news open for StatsV3; elsewhere it counts as a
    // zoom.
    if (tag.isPhotos()) {
      StatsV3.onOpenNews(news, tag);
    } else {
      StatsV3.onZoomNews(news);
    }
  }

  public static void onOpenSlideShow()
  {
    StatsV1.onOpenSlideShow();
    StatsV3.onOpenSlideShow();
  }

  public static void onOpenVideo(News news, Tag tag, int position, boolean fullscreen)
  {
    StatsV1.onOpenVideo(news);
    StatsV3.onOpenVideo(news, tag, position, fullscreen);
    StatsMR.onTrackerUrl(news.trackerVideo);

    // Blinkfeed receives the stored application context, not an activity.
    Blinkfeed.onVideoViewed(m_context, news, tag);
  }

  public static void onOpenCloud(Tag tag, int mode)
  {
    StatsV1.onOpenCloud(mode);
    StatsV3.onOpenCloud(tag, mode);
  }

  public static void onOpenSearch()
  {
    StatsV1.onOpenSearch();
    StatsV3.onOpenSearch(false);
  }

  public static void onOpenCatalog(String category)
  {
    StatsV1.onOpenCatalog(category);
    // A null category is reported to StatsV3 as a search with the flag set, otherwise as a catalog
    // open.
    if (category != null) {
      StatsV3.onOpenCatalog();
    } else {
      StatsV3.onOpenSearch(true);
    }
  }

  public static void onOpenAccount(String action, Account account, int position)
  {
    // StatsV1 records the account action as a settings open.
    StatsV1.onOpenSettings(action);
    StatsV3.onOpenAccount(action, account, position);
  }

  public static void onOpenSettings(String option)
  {
    StatsV1.onOpenSettings(option);
    StatsV3.onOpenSettings(option);
  }

  public static void onOpenAbout()
  {
    StatsV1.onOpenAbout();
    StatsV3.onOpenSettings("about");
  }

  public static void onOpenDialog(String feature, boolean show)
  {
    StatsV1.onOpenDialog(feature, show);
    // Only the "comments" feature is forwarded to StatsV3.
    if ("comments".equals(feature)) {
      StatsV3.onOpenComments();
    }
  }

  public static void onOpenDialog(String feature, String source)
  {
    StatsV3.onOpenDialog(feature, source);
  }

  public static void onOpenWizard(int step, boolean skip)
  {
    StatsV1.onOpenWizard();
    StatsV3.onOpenWizard(step, skip);
  }

  public static void onOpenLauncher(Context context)
  {
    StatsV3.onOpenLauncher(context);
  }

  public static void onOpenSection(Tag section, Tag article)
  {
    StatsV3.onOpenSection(section, article);
  }

  public static void onSearchResults(String query, ArrayList<Tag> tags)
  {
    StatsV3.onSearchResults(query, tags);
  }

  public static void onSearchSelection(Tag tag)
  {
    StatsV3.onSearchSelection(tag);
  }

  public static void onCloudSelection(Tag tag)
  {
    StatsV3.onCloudSelection(tag);
  }

  // ##########################################################################

  public static void onAddFavorite(Tag tag)
  {
    // Completion step 1 is marked and its dialog shown only outside the wizard; StatsMR is
    // likewise skipped inside the wizard.
    if (!(getCurrentActivity() instanceof WizardActivity))
    {
      CompletionManager.setDone(m_context, 1);
      CompletionManager.showDialog(getCurrentActivity());
    }

    StatsV1.onAddFavorite(tag);
    StatsV3.onAddFavorite(tag);

    if (!(getCurrentActivity() instanceof WizardActivity)) {
      StatsMR.onAddFavorite(tag);
    }
  }

  public static void onRemoveFavorite(Tag tag)
  {
    StatsV1.onRemoveFavorite(tag);
    StatsV3.onRemoveFavorite(tag);
    StatsMR.onRemoveFavorite(tag);
  }

  public static void onDisplayNews(News news)
  {
    StatsMR.onTrackerUrl(news.trackerFlow);
  }

  public static void onReadNews(News news, Tag tag)
  {
    // TagNav and Blinkfeed use the stored application context.
    if (TagNav.isEnabled(m_context)) {
      TagNav.read(m_context, news);
    }
    StatsMR.onReadNews(news, tag);
    Blinkfeed.onArticleRead(m_context, news, tag);
  }

  public static void onShareNews(News news, String via)
  {
    // Step 3 is always marked, but the dialog is not shown while the share activity is current.
    CompletionManager.setDone(m_context, 3);
    if (!(getCurrentActivity() instanceof ShareActivity)) {
      CompletionManager.showDialog(getCurrentActivity());
    }

    if (TagNav.isEnabled(m_context)) {
      TagNav.share(m_context, news);
    }

    StatsV1.onShareNews(news, via);
    StatsV3.onShareNews(news, via);
    StatsMR.onShareNews(news, via);
  }

  public static void onShareApplication(String via)
  {
    StatsV1.onShareApplication(via);
  }

  public static void onRateNews(News news, int rate)
  {
    // Surveys skip completion step 2 and TagNav, yet the rating still reaches all three stats back
    // ends.
    if (!news.isSurvey())
    {
      CompletionManager.setDone(m_context, 2);
      if (!(getCurrentActivity() instanceof MoodsActivity)) {
        CompletionManager.showDialog(getCurrentActivity());
      }

      if (TagNav.isEnabled(m_context)) {
        TagNav.rate(m_context, news);
      }
    }

    StatsV1.onRateNews(news, rate);
    StatsV3.onRateNews(news, rate);
    StatsMR.onRateNews(news, rate);
  }

  public static void onUnrateNews(News news, int rate)
  {
    StatsV1.onUnrateNews(news, rate);
    StatsV3.onUnrateNews(news, rate);
    StatsMR.onUnrateNews(news, rate);
  }

  public static void onCommentNews(News news)
  {
    StatsV3.onCommentNews(news);
    StatsMR.onCommentNews(news);
  }

  public static void onSaveNews(News news)
  {
    StatsV1.onSaveNews(news);
    StatsV3.onSaveNews(news);
    StatsMR.onSaveNews(news);
  }

  public static void onDeleteNews(News news)
  {
    StatsV1.onDeleteNews(news);
    StatsV3.onDeleteNews(news);
    StatsMR.onDeleteNews(news);
  }

  public static void onOpenLink(Tag tag, Link link)
  {
    StatsV1.onOpenLink(tag, link);
  }

  public static void onOpenLink(News news)
  {
    StatsV1.onOpenLink(news);
    StatsV3.onOpenLink(news);
  }

  public static void onVideoCompleted(News news, boolean fullscreen)
  {
    StatsV3.onVideoCompleted(news, fullscreen);
  }

  public static void onSubscribe(String productId, String type, String result)
  {
    StatsV1.onSubscribe(productId, type, result);
    StatsV3.onSubscribe(result);
  }

  public static void onActivateNotification(Tag tag)
  {
    StatsV1.onActivateNotification(tag);
    StatsV3.onActivateNotification(tag);
  }

  public static void onDesactivateNotification(Tag tag)
  {
    StatsV1.onDesactivateNotification(tag);
    StatsV3.onDesactivateNotification(tag);
  }

  public static void onSelectProvider(Provider provider)
  {
    StatsV1.onSelectProvider(provider);
    StatsV3.onSelectProvider(provider);
  }

  public static void onUnselectProvider(Provider provider)
  {
    StatsV1.onUnselectProvider(provider);
    StatsV3.onUnselectProvider(provider);
  }

  public static void onCreateAccount(Account account)
  {
    StatsV1.onCreateAccount(account.provider);
    StatsV3.onCreateAccount(account.provider);
    StatsAdjust.onCreateAccount(m_context);
  }

  public static void onConnectAccount(Account account)
  {
    StatsV1.onConnectAccount(account.provider);
    StatsV3.onConnectAccount(account.provider);
  }

  public static void onSyncAccount(Account account, boolean force)
  {
    // Only synchronizes TagNav and completion state; no analytics event is sent.
    TagNav.syncAccount(m_context, account, force);
    CompletionManager.syncAccount(m_context, account, force);
  }

  public static void onAddFollowing(Account account)
  {
    // Completion step 4 is marked and its dialog shown unconditionally.
    CompletionManager.setDone(m_context, 4);
    CompletionManager.showDialog(getCurrentActivity());

    StatsV3.onAddFollowing(account);
  }

  public static void onRemoveFollowing(Account account)
  {
    StatsV3.onRemoveFollowing(account);
  }

  public static void onSendFriends(String via)
  {
    StatsV3.onSendFriends(via);
  }

  public static void onInviteFriends(String via)
  {
    StatsV3.onInviteFriends(via);
  }

  public static void onStarUser(Account account)
  {
    StatsV3.onStarUser(account);
  }

  public static void onReportUser(Account account)
  {
    StatsV3.onReportUser(account);
  }

  public static void onRequestExpertStatus()
  {
    StatsV3.onRequestExpertStatus();
  }

  public static void onStartOffline(int count, boolean images, boolean manual)
  {
    StatsV1.onStartOffline(count, images, manual);
  }

  public static void onChangeEdition(Region oldEdition, Region newEdition)
  {
    StatsV3.onChangeEdition(oldEdition, newEdition);
  }

  public static void onCloseWizard(int steps, int tags, String result)
  {
    StatsV1.onCloseWizard(tags);
    StatsV3.onCloseWizard(steps, tags, result);
  }

  public static void onAdvertRequest(Advert advert, boolean success, String reason, int requestTime)
  {
    // Uses position 0.
    onAdvertRequest(advert, 0, success, reason, requestTime);
  }

  public static void onAdvertRequest(Advert advert, int position, boolean success, String reason, int requestTime)
  {
    // With a null reason StatsV1 gets nothing. Otherwise, example: success true with "x" sends
    // ("x", "OK"); success false with "timeout" sends ("None", "timeout"), and StatsV3 then gets
    // null as its reason.
    if (reason != null) {
      StatsV1.onAdvertRequest(advert, success ? reason : "None", success ? "OK" : reason);
    }
    StatsV3.onAdvertRequest(advert, position, success, success ? reason : null, requestTime);
  }

  // ##########################################################################

  static String name(Tag tag)
  {
    // Fake tags map through NAMES, e.g. id -1003 gives index 3, "Breaking News"; indices holding
    // null return null. Real tags with an empty name fall back to their id as text.
    return (tag.isFake() ? NAMES[-(tag.id+1000)] : tag.name.length() > 0 ? tag.name : "" + tag.id);
  }

  static String name(int rate)
  {
    // Looks up the mood for the rating with a null first argument and returns its id.
    return API.getMood(null, rate).id;
  }
}
