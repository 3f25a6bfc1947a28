/*
 * Schedules and runs the daily offline download in the background. SETUP, which is also used for a
 * null intent or action, reads the preferences and then either sets a repeating exact alarm that
 * starts this service with SAVE, or cancels that alarm when no topics are selected or the feature
 * is off. SAVE fetches and caches each topic's flow, and images if enabled, without any UI, then
 * posts a notification with a success message or the error text. Each request runs on its own
 * AsyncTask and stops the service with its startId when done.
 */
package com.solvarex.appygeekchina.offline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.ext.os.AsyncTask;
import android.ext.support.AlarmManagerCompat;
import android.ext.util.Log;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.SplashActivity;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.notifs.Notifications;

import java.util.ArrayList;

public class OfflineService extends Service {

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Unknown actions stop the service for this start id at once.
     */
    @Override
    public void onStart(Intent intent, final int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (action == null) {
            action = "offline.intent.action.SETUP";
        }
        if (action.equals("offline.intent.action.SETUP")) {
            onSetup(startId);
        } else if (action.equals("offline.intent.action.SAVE")) {
            onSave(startId);
        } else {
            stopSelf(startId);
        }
    }

    /**
     * START_NOT_STICKY: if the process is killed, the service is not restarted until a new intent
     * arrives, for example from the alarm.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Joins tag ids with commas for logging; ids 3 and 7 give "3,7".
     */
    private String concat(ArrayList<Tag> tags) {
        StringBuffer buf = new StringBuffer();
        for (Tag tag : tags) {
            if (buf.length() > 0)
                buf.append(',');
            buf.append(tag.id);
        }
        return buf.toString();
    }

    private String format(long time) {
        return DateUtils.formatDateTime(this, time, DateUtils.FORMAT_NUMERIC_DATE
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * stopSelf(startId) stops the service only when no later start request is pending, so
     * overlapping SETUP and SAVE requests do not cut each other short.
     */
    private void onSetup(final int startId) {
        new AsyncTask<Void>(this) {
            @Override
            protected void doInBackground() throws Exception {
                doSetup();
            }

            @Override
            protected void onProgressUpdate(Void unused) {
            }

            @Override
            protected void onPostExecute() {
                stopSelf(startId);
            }

        }.execute();
    }

    /**
     * Both branches build the same intent with request code 0 and FLAG_UPDATE_CURRENT, so cancel
     * matches the pending intent that setExactRepeating registered. getTags returns null when the
     * feature is disabled, which also leads to cancel. The alarm repeats every INTERVAL_DAY from a
     * first trigger computed from the preferred time of day.
     */
    private void doSetup() {
        Intent alarm = new Intent(this, OfflineService.class);
        alarm.setAction("offline.intent.action.SAVE");
        AlarmManagerCompat manager = AlarmManagerCompat.from(this);
        PendingIntent _alarm = PendingIntent.getService(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        ArrayList<Tag> tags = getTags();
        if (tags != null && tags.size() > 0) {
            long time = Notifications.computeTriggerAtTime(getTime(), AlarmManager.INTERVAL_DAY);
            Log.d("Starting offline alarm (tags=" + concat(tags) + " time=" + format(time) + ")");
            manager.setExactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    time,
                    AlarmManager.INTERVAL_DAY, _alarm);
        } else {
            Log.d("Stopping offline alarm");
            manager.cancel(_alarm);
        }
    }

    private void onSave(final int startId) {
        new AsyncTask<Void>(this) {
            @Override
            protected void doInBackground() throws Exception {
                doSave();
            }

            @Override
            protected void onProgressUpdate(Void unused) {
            }

            @Override
            protected void onPostExecute() {
                stopSelf(startId);
            }
        }.execute();
    }

    /**
     * Topics are processed in order, and the first exception stops the remaining topics; its text
     * is sent as the notification. When the feature is disabled, nothing is saved and no
     * notification is sent.
     */
    private void doSave() {
        try {
            ArrayList<Tag> tags = getTags();
            if (tags != null) {
                Log.d("Saving offline topics (tags=" + concat(tags) + ")");
                int size = getResources().getInteger(R.integer.offline_size);
                boolean saveImages = getImages();
                for (Tag tag : tags) {
                    Log.d("Saving topic \"" + tag.name + "\"");
                    ArrayList<News> flow = Offline.getFlow(this, tag, size);
                    Offline.saveFlow(this, tag, flow);
                    if (saveImages) {
                        Offline.saveImages(this, flow, null);
                    }
                }
                Log.d("Saving done");
                sendNotification(getString(R.string.notif_wakeup));
            }
        } catch (Exception e) {
            Log.e(e);
            sendNotification(Log.getThrowableString(e));
        }
    }

    /**
     * Nothing is posted when the notification preference is off. The notification opens the
     * launcher activity with a "source" extra.
     */
    private void sendNotification(String msg) {
        if (getNotification()) {
            String title = getString(R.string.offline_title);
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("source",
                    "offline notification");
            Notifications.sendNotification(this, 654321, title,
                    msg, intent);
        }
    }

    /**
     * null tells both callers that the feature is disabled, which is different from an empty list.
     */
    private ArrayList<Tag> getTags() {
        return Offline.isEnabled(this) ? Offline.getTags(this) : null;
    }

    private int getTime() {
        return Offline.getTime(this);
    }

    private boolean getImages() {
        return Offline.getImages(this);
    }

    private boolean getNotification() {
        return Offline.getNotification(this);
    }

}
