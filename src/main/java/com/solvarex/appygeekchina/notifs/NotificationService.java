/*
 * Background service that schedules periodic polling, turns poll results and push payloads into
 * notifications, and routes notification clicks, all dispatched from onStart by the intent action.
 * SETUP registers or cancels a repeating RTC_WAKEUP alarm that fires POLL back into this service.
 * POLL asks the API which followed tags have new articles and alerts once per changed tag,
 * remembering the last top index per tag in the "notifs" preferences. PUSH builds an article or
 * text notification from the message extras. Each async action stops its own start id once its
 * background work ends.
 */
package com.solvarex.appygeekchina.notifs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.content.IntentUtils;
import android.ext.net.HttpUtils;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.support.AlarmManagerCompat;
import android.ext.text.Html;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Base64InputStream;

import com.localytics.android.helpers.PushHelper;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.ServiceActivity;
import com.solvarex.appygeekchina.ShareActivity;
import com.solvarex.appygeekchina.SplashActivity;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;
import com.sonyericsson.smartextension.NotificationUtil2;

import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

/**
 * Check if new articles were posted to the followed topics since last visits, to push notification alerts.
 */
public class NotificationService extends Service
{
    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onStart(Intent intent, final int startId) {
        // A missing intent or action falls back to SETUP, so a bare start reschedules or cancels
        // polling.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            action = "notifs.intent.action.SETUP";
        }
        if (action.equals("notifs.intent.action.SETUP")) {
            onSetup(startId);
        }
        else if (action.equals("notifs.intent.action.POLL")) {
            onPoll(startId);
        }
        else if (action.equals("notifs.intent.action.PUSH")) {
            onPush(intent.getExtras(), startId);
        }
        else if (action.equals("notifs.intent.action.CLICK")) {
            // Unwraps the deep-link intent that notifyAlert stored in the click intent, plus its
            // source label.
            final Intent newIntent = IntentUtils.getIntentExtra(intent, "notif.intent.extra.INTENT", getClassLoader());
            final String source = intent.getStringExtra("notif.intent.extra.SOURCE");
            onClick(newIntent, source, startId);
        }
        else if (action.equals("notifs.intent.action.DELETE")) {
            onDelete(startId);
        }
        else {
            // Unknown actions stop this start immediately so the service does not linger.
            stopSelf(startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Used only in the setup log line to show the first trigger time as a numeric date and time.
     */
    private String format(long time) {
        String s = DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
        return s;
    }

    private void onSetup(final int startId) {
        // The alarm work runs in the background, and stopSelf(startId) runs only after it
        // finishes, so the service stays alive until then.
        new AsyncTask<Void>(this) {
            @Override
            protected void doInBackground() throws Exception {
                doSetup();
            }

            @Override
            protected void onProgressUpdate(final Void values) {
            }

            @Override
            protected void onPostExecute() {
                stopSelf(startId);
            }
        }.execute();
    }

    private void doSetup() {
        Intent newIntent = new Intent(this, NotificationService.class);
        newIntent.setAction("notifs.intent.action.POLL");
        AlarmManagerCompat manager = AlarmManagerCompat.from(this);
        // Same component, action and request code 0 each time, so the cancel below matches the
        // alarm set by an earlier call.
        PendingIntent operation = PendingIntent.getService(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ArrayList<Tag> tags = getTags();
        if (tags.size() > 0) {
            // An 8-hour value, the 30-minute window and the user's polling delay feed
            // Notifications.computeTriggerAtTime, which picks the first alarm time.
            long timeInWindow = 8 * AlarmManager.INTERVAL_HOUR;
            long windowLength = getWindowDelay();
            long repeatInterval = getPollingDelay();
            long triggerAtTime = Notifications.computeTriggerAtTime(timeInWindow, windowLength, repeatInterval);
            Log.d("Starting notifications polling (tags=" + concat(tags) + " time=" + format(triggerAtTime) + " delay=" + repeatInterval + ")");
            manager.setExactRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, repeatInterval, operation);
        }
        else {
            Log.d("Stopping notifications polling");
            // With no tags to watch, the repeating poll alarm is removed.
            manager.cancel(operation);
        }
    }

    /**
     * Fills the half-open range [begin, end).
     */
    private static void arrayFill(int[] array, int begin, int end, int value) {
        for (int i = begin; i < end; i++) {
            array[i] = value;
        }
    }

    private boolean isInactiveUser() {
        // Reads the "time" value kept in SplashActivity's preferences; 0 means it was never
        // stored.
        SharedPreferences prefs = Preferences.getSharedPreferences(this, SplashActivity.class);
        long time = prefs.getLong("time", 0L);
        // inactive when never launched or not launched for 90 days
        return time == 0L || System.currentTimeMillis() >= (time + 7776000000L);
    }

    private static boolean isNight() {
        Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        // Local hour; for example 7 or 23 counts as night, while 8 through 21 do not.
        return h < 8 || h >= 22;
    }

    private ArrayList<Tag> getFavorites() {
        return Database.loadFavorites(this);
    }

    /**
     * Reloads favorites from the database on each call and scans them linearly; returns null when
     * the id is not followed.
     */
    private Tag getFavorite(final int tagId) {
        ArrayList<Tag> tags = getFavorites();
        for (Tag tag : tags) {
            if (tag.id == tagId) {
                return tag;
            }
        }
        return null;
    }

    private ArrayList<News> getFlow(final Tag tag, final int count) throws Exception {
        final String source = "notifs";
        return API.getFlow(this, tag, 1, 0, count, false, source);
    }

    private void onPoll(final int startId) {
        new AsyncTask<Void>(this) {
            @Override
            protected void doInBackground() throws Exception {
                // Polls only for active users, and at night only when the user has turned off
                // silent nights.
                if (!NotificationService.this.isInactiveUser() && (!isNight() || isNightEnabled())) {
                    doPoll();
                }
            }

            @Override
            protected void onProgressUpdate(final Void values) {
            }

            @Override
            protected void onPostExecute() {
                stopSelf(startId);
            }
        }.execute();
    }

    private void doPoll() {
        try {
            ArrayList<Tag> tags = getTags();
            Log.d("Polling notifications (tags=" + concat(tags) + ")");
            // Only the first tag alerted in a poll may play a sound; later tags in the same loop
            // are silent.
            boolean silent = false;
            ArrayList<Tag> home = API.getHome(this, tags, 0, true, "notifs");
            for (Tag tag : home) {
                int topIdx = tag.topIdx;
                int lastId = getLastId(tag);
                // Alerts only when the server reports new items and the top index differs from the
                // one saved after the last alert, so an unchanged top is not re-notified.
                if (tag.newCount > 0 && topIdx != lastId) {
                    Log.d("Polling tag \"" + tag.name + "\" (new=" + tag.newCount + ")");
                    int size = getResources().getInteger(R.integer.notifs_size);
                    // Fetches at most notifs_size items; for example, 12 new items with a size of
                    // 5 fetches 5.
                    ArrayList<News> items = getFlow(tag, Math.min(tag.newCount, size));
                    for (News news : items) {
                        news.nbRates = 0;
                        // Clears rating data on the fetched items before they are packed into the
                        // notification intents.
                        arrayFill(news.rates, 0, news.rates.length, 0);
                    }
                    tag.count = -1;
                    tag.lastIdx = items.get(0).id;
                    notifyAlert(tag, items, tag.newCount, silent, null);
                    // Saved after notifyAlert succeeds, so an exception there leaves the old value
                    // and the tag is retried on the next poll.
                    setLastId(tag, topIdx);
                    silent = true;
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Builds one notification from the first item, with wearable, share and save extras, and
     * mirrors it to the Sony extension when that is enabled.
     */
    private void notifyAlert(final Tag tag, final ArrayList<News> items, final int count, final boolean noSound, final Bundle extras) {
        News news = items.get(0);
        Bitmap largeIcon = null;
        // The large icon is fetched only on API 11 and above, sized to the system large-icon
        // dimensions from the first media URL.
        if (Config.API_LEVEL >= 11) {
            int iconWidth = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            int iconHeight = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
            String iconUrl = news.medias.size() > 0 ? news.medias.get(0).url : null;
            largeIcon = iconUrl != null ? API.getImage(this, iconUrl, iconWidth, iconHeight, 10) : null;
        }
        String iconText = tag.name;
        String alertText = news.title;
        String alertLongMessage = Html.stripHtml(news.desc);
        if (news.copyright != null) {
            alertLongMessage = alertLongMessage + "\n\n" + news.copyright;
        }
        Bitmap bgImage = null;
        if (Notifications.isWearableEnabled(this)) {
            Log.d("Sending extended notification");

            String bgUrl = news.medias.size() > 0 ? news.medias.get(0).url : null;
            int bgWidth = 400;
            int bgHeight = 400;
            // The wearable background is fetched from the same first media URL at a fixed 400x400.
            bgImage = bgUrl != null ? API.getImage(this, bgUrl, bgWidth, bgHeight, 10) : null;
        }
        else {
            Log.d("Sending standard notification");
        }
        String ringtone = noSound ? null : getSoundName();
        Intent newIntent = makeIntent(tag, items, 0);
        if (extras != null) {
            newIntent.putExtras(extras);
        }
        String source = tag.id == -1003 ? "breaking news notification" : "topic notification";
        // Clicks come back through this service's CLICK action, which then starts the deep link
        // with a source label.
        Intent clickIntent = new Intent(this, NotificationService.class);
        clickIntent.setAction("notifs.intent.action.CLICK");
        clickIntent.putExtra("notif.intent.extra.INTENT", newIntent);
        clickIntent.putExtra("notif.intent.extra.SOURCE", source);
        // Copying the deep link's data makes click intents for different links unequal under
        // Intent.filterEquals.
        clickIntent.setData(newIntent.getData());

        Intent shareIntent = new Intent(this, ShareActivity.class);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra("arg0", news);
        // Uses the intent's own URI form as its data, so share intents for different articles are
        // not equal under Intent.filterEquals.
        shareIntent.setData(Uri.parse(IntentUtils.toUri(shareIntent)));

        Intent saveIntent = new Intent(this, ServiceActivity.class);
        saveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        saveIntent.putExtra("arg0", "save");
        saveIntent.putExtra("arg1", news);
        saveIntent.setData(Uri.parse(IntentUtils.toUri(saveIntent)));

        // Sets the top bit of the tag id, so tag 5 gets id 0x80000005, negative as an int. Share
        // and save actions get a null intent when the article does not allow them.
        Notifications.sendNotification(this, tag.id | 0x80000000, largeIcon, iconText, alertText, alertLongMessage, bgImage, count, isOnlyOnce(), ringtone, clickIntent,
                R.drawable.ic_btn_share, getString(R.string.options_share), news.isShareable(tag) ? shareIntent : null,
                R.drawable.ic_btn_save, getString(R.string.options_save), news.isSaveable(tag) ? saveIntent : null);
        if (NotificationUtil2.isEnabled(this)) {
            Log.d("Sending notification to Sony Smart Extension");
            String largeIconUrl = news.medias.size() > 0 ? news.medias.get(0).url : null;
            String bgImageUrl = largeIconUrl;
            String viewTitle = iconText;
            String viewSubtitle = alertText;
            String siteName = alertLongMessage;
            // The Sony event gets the tag name as title, the article title as subtitle and the
            // stripped description as site name.
            NotificationUtil2.addEvent(this, viewTitle, largeIconUrl, viewSubtitle, siteName, bgImageUrl, news.pubDate, getUri(tag, news));
        }
    }

    private Intent makeIntent(final Tag tag, final ArrayList<News> items, final int selectedIdx) {
        return DeepLinkActivity.makeIntent(this, tag, items, selectedIdx);
    }

    private String getUri(final Tag tag, final News news) {
        return DeepLinkActivity.getLink(this, tag, news, "smartextension");
    }

    private void onPush(final Bundle extras, final int startId) {
        new AsyncTask<Void>(this) {
            @Override
            protected void doInBackground() throws Exception {
                doPush(extras);
            }

            @Override
            protected void onProgressUpdate(final Void values) {
            }

            @Override
            protected void onPostExecute() {
                stopSelf(startId);
            }
        }.execute();
    }

    private void doPush(final Bundle extras)
    {
        try {
            // Push alerts play sound unless it is night and silent nights are on.
            boolean noSound = isNight() && !isNightEnabled();
            if (extras.containsKey("articleId")) {
                // Tag id, name and region fall back to -1003, the breaking-news string and 0 when
                // the extras omit them.
                int tagId = Integer.parseInt(extras.getString("tagId", "-1003"));
                String tagName = extras.getString("tagName", getString(R.string.tag_breaking_news));
                int regionId = Integer.parseInt(extras.getString("regionId", "0"));
                // The enabled check always uses id -1003, whatever tagId the push carries.
                if (!Notifications.isNotificationsEnabled(this, -1003)) {
                    throw new Exception("Received unexpected notification for tag " + tagName);
                }
                // Region 0 is accepted for any region; any other value must match the API's
                // current region.
                if (regionId != 0 && regionId != API.getRegionId()) {
                    throw new Exception("Received unexpected notification for region " + regionId);
                }
                int articleId = Integer.parseInt(extras.getString("articleId", "0"));
                String articleData = extras.getString("data");
                tagId = API.getClientTagId(tagId);
                Tag tag = Tag.makeTag(this, tagId, tagName, regionId, null);
                News news;
                // Article XML embedded in the push avoids a network fetch; otherwise the article
                // is loaded by id.
                if (articleData != null) {
                    news = parseNews(articleData);
                }
                else {
                    String source = "notifs";
                    news = API.getNews(this, tag, articleId, source);
                }
                if (news == null) {
                    throw new Exception("No article found for id " + articleId);
                }
                ArrayList<News> items = new ArrayList<News>();
                items.add(news);
                news.nbRates = 0;
                arrayFill(news.rates, 0, news.rates.length, 0);
                tag.count = -1;
                tag.lastIdx = news.id;
                notifyAlert(tag, items, 1, noSound, extras);
            }
            else if (extras.containsKey("message")) {
                String title = getString(R.string.app_name);
                String message = extras.getString("message");
                String action = extras.getString("url");
                notifyMessage(title, message, action, noSound, extras);
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Reverses the push encoding: Base64 text, then gzip, then the XML fragment, which is wrapped
     * in an Articles root element before parsing.
     */
    private News parseNews(String encoded) throws Exception {
        GZIPInputStream gzin = new GZIPInputStream(new Base64InputStream(new StringBufferInputStream(encoded), Base64.DEFAULT));
        String xml = HttpUtils.getContent(gzin, null).trim();
        Log.d("Received push (data=\"" + xml + "\")");
        String marker = "<Articles>";
        xml = marker + xml + "</Articles>";
        return API.parseNews(this, xml);
    }

    private void notifyMessage(String title, String message, String action, boolean noSound, Bundle extras)
    {
        Intent intent;
        // Without a URL the notification opens the launcher activity; with one it opens a VIEW
        // intent on that URL.
        if (action == null) {
            intent = new Intent(this, SplashActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
        }
        intent.putExtra("source", "text notification");
        if (extras != null) {
            intent.putExtras(extras);
        }
        Notifications.sendNotification(this, Integer.MIN_VALUE, title, message, intent);
    }

    private void onClick(final Intent intent, final String source, final int startId) {
        try {
            // A failed launch is logged and shown as a toast, and the start id is stopped either
            // way.
            DeepLinkActivity.startActivity(this, intent, source != null ? source : "notification");
        }
        catch (Exception e) {
            Log.e(e);
            Activity.makeToast(this, Log.getThrowableString(e));
        }
        stopSelf(startId);
    }

    private void onDelete(final int startId) {
        stopSelf(startId);
    }
    
    /**
     * Comma-joined tag ids for the log lines; ids 3 and 7 give "3,7".
     */
    private String concat(final ArrayList<Tag> tags) {
        StringBuffer res = new StringBuffer();
        for (Tag tag : tags) {
            if (res.length() > 0) {
                res.append(',');
            }
            res.append(tag.id);
        }
        return res.toString();
    }
    
    private ArrayList<Tag> split(final String encoded) {
        // An empty string yields no tags; a non-numeric id makes Integer.parseInt throw.
        String[] ids = encoded.length() > 0 ? encoded.split(",") : new String[0];
        ArrayList<Tag> tags = new ArrayList<Tag>();
        for (int i = 0; i < ids.length; i++) {
            final int tagId = Integer.parseInt(ids[i]);
            // Fake ids are built through loadTag; others must still be favorites, and unfollowed
            // ones are dropped.
            final Tag tag = Tag.isFake(tagId) ? loadTag(tagId) : getFavorite(tagId);
            if (tag != null) {
                tags.add(tag);
            }
        }
        return tags;
    }

    private SharedPreferences getSharedPreferences() {
        return Preferences.getSharedPreferences(this);
    }

    private SharedPreferences getSharedPreferences(String name) {
        return Preferences.getSharedPreferences(this, name);
    }

    private ArrayList<Tag> getTags() {
        SharedPreferences prefs = getSharedPreferences();
        ArrayList<Tag> tags = split(prefs.getString("custom_news", ""));
        // Adds tag -1003 when the breaking_news preference is on and push delivery is not enabled.
        if (prefs.getBoolean("breaking_news", Notifications.hasBreakingNewsByDefault(this)) && !isPushEnabled()) {
            Tag tag = loadTag(-1003);
            tags.add(tag);
        }
        return tags;
    }

    private boolean isPushEnabled() {
        final boolean enabled = PushHelper.isPushEnabled(this);
        // check both client side and server side
        return enabled && API.getInt("push") != 0;
    }

    private int getWindowDelay() {
        // 30 minutes in milliseconds.
        return 1800000;
    }

    private int getPollingDelay() {
        SharedPreferences prefs = getSharedPreferences();
        String delay = prefs.getString("notifs_delay", "30");
        // The preference holds minutes as a string; the default "30" gives 1,800,000 ms.
        return Integer.parseInt(delay) * 60 * 1000;
    }

    private boolean isNightEnabled() {
        SharedPreferences prefs = getSharedPreferences();
        // notifs_silent defaults to true, so night alerts are off until the user changes it.
        return !prefs.getBoolean("notifs_silent", true);
    }

    private String getSoundName()
    {
        String value = getSharedPreferences().getString("notifs_sound_", null);
        if (value == null) {
            // An unset preference becomes "custom" or "null" depending on the default.
            value = Notifications.hasSoundByDefault(this) ? "custom" : "null";
        }
        // "default" and "custom" map to the sound names "default" and "notif"; any other value,
        // including "null", gives no sound.
        switch (value) {
            case "default":
                return "default";
            case "custom":
                return "notif";
            default:
                return null;
        }
    }

    private boolean isOnlyOnce() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean("notifs_once", true);
    }
    
    private Tag loadTag(final int id)
    {
        // result unused; the call is kept for its side effects
        API.getImageUrl(this, null, -1, -1, 0);
        SharedPreferences prefs = getSharedPreferences("notifs");
        Tag tag = Tag.makeTag(this, id, null, 0, null);
        // Seeds lastIdx from the "notifs" preferences under the API tag id plus ".lastIdx".
        tag.lastIdx = prefs.getInt(API.getTagId(tag.id) + ".lastIdx", 0);
        if (tag.lastIdx == 0) {
            try {
                ArrayList<News> items = getFlow(tag, 1);
                // The first time, it uses the newest item id, or 1 when the flow is empty, and
                // saves it so later loads skip the fetch; on failure it stays 0 and is retried.
                tag.lastIdx = items.size() > 0 ? items.get(0).id : 1;
                saveTag(tag);
            }
            catch (Exception e) {
                Log.e(e);
            }
        }
        return tag;
    }
    
    private void saveTag(final Tag tag)
    {
        SharedPreferences prefs = getSharedPreferences("notifs");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(API.getTagId(tag.id) + ".lastIdx", tag.lastIdx);
        editor.apply();
    }

    /**
     * Stored under ".lastId", a key separate from ".lastIdx", and holds the home topIdx from the
     * last alert; 0 when never set.
     */
    private int getLastId(final Tag tag) {
        SharedPreferences prefs = getSharedPreferences("notifs");
        return prefs.getInt(API.getTagId(tag.id) + ".lastId", 0);
    }

    private void setLastId(final Tag tag, final int lastId) {
        SharedPreferences prefs = getSharedPreferences("notifs");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(API.getTagId(tag.id) + ".lastId", lastId);
        editor.apply();
    }
}
