/*
 * Downloads news flows for chosen topics so they can be read offline, either on demand from a
 * foreground dialog or on a daily schedule through OfflineService. A broadcast with a system
 * action, or startService, sends the SETUP action to the service, which schedules or cancels its
 * alarm. In the foreground path, showTagsChooser builds a checklist of offlinable topics, and
 * confirming it runs OfflineTask. For each tag the task fetches the flow, stores it in the cache
 * and can prefetch the first image of each item, while it updates a progress dialog. Settings are
 * read from shared preferences under the offline_* keys.
 */
package com.solvarex.appygeekchina.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.ext.net.NetworkError;
import android.ext.net.NetworkUtils;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.support.ConfigurationCompat;
import android.ext.util.Log;
import android.ext.widget.DialogAdapter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Cache;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;

public class Offline extends BroadcastReceiver {

    /**
     * Only actions in the "android.intent.action." namespace trigger a setup, and a null action is
     * ignored rather than dereferenced.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.startsWith("android.intent.action.")) {
            onStartService(context);
        }
    }

    /**
     * Any exception from starting the service is logged and swallowed, so the receiver or caller
     * does not crash. The SETUP action makes the service read the preferences again and either
     * reschedule or cancel its alarm.
     */
    private static void onStartService(Context context) {
        try {
            Intent service = new Intent(context, OfflineService.class);
            service.setAction("offline.intent.action.SETUP");
            context.startService(service);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Public entry point for the same SETUP request that the receiver sends.
     */
    public static void startService(Context context) {
        onStartService(context);
    }

    /**
     * Builds the candidate list in this order: the tags with ids -1014 and -1015 at positions 0
     * and 1, then the fake favourites from position 2, then the favourites sorted by name. Tags
     * that are not offlinable are then dropped, and the selection stored in preferences is used to
     * pre-check items.
     */
    public static void showTagsChooser(Context context) {
        ArrayList<Tag> tags;
        tags = Database.loadFavorites(context);
        Collections.sort(tags, Tag.ORDER_BY_NAME);
        tags.add(0, Tag.makeTag(context, -1014, null, 0, null));
        tags.add(1, Tag.makeTag(context, -1015, null, 0, null));
        tags.addAll(2, Database.loadFakeFavorites(context));
        // Iterates backwards so that removing an element does not shift the elements still to be
        // visited.
        for (int i = tags.size() - 1; i >= 0; i--) {
            Tag tag = tags.get(i);
            if (!tag.isOfflinable())
                tags.remove(tag);
        }
        showTagsChooser(context, tags, Offline.getTags(context));
    }

    /**
     * Runs the task on the topics stored in preferences without showing the chooser. getTags keeps
     * only ids that are still favourites, plus -1014 and -1015.
     */
    public static void saveFlows(Context context) {
        ArrayList<Tag> tags = getTags(context);
        new OfflineTask(context, tags, Offline.getImages(context)).execute();
        Stats.onStartOffline(tags.size(),
                Offline.getImages(context), true);
    }

    /**
     * Single-topic variant, which reports a count of 1 to Stats.
     */
    public static void saveFlow(Context context, Tag tag) {
        ArrayList<Tag> tags = new ArrayList<>();
        tags.add(tag);
        new OfflineTask(context, tags, Offline.getImages(context)).execute();
        Stats.onStartOffline(1,
                Offline.getImages(context), true);
    }

    /**
     * For each news item, fetches only its first media image, at a square size from
     * getPreferredImageSize, and the returned value is not used. With a null listener (the service
     * path) there is no progress reporting and no cancellation check.
     */
    static void saveImages(Context context, ArrayList<News> flow,
                           OfflineTask listener) {
        int size = Offline.getPreferredImageSize(context);
        if (listener != null)
            listener.publishIntermediateSecondaryProgress(0, flow.size());
        int i = 0;
        // Progress counts every item, including null items and items without media, so the
        // secondary bar ends at flow.size() unless the task is cancelled. Cancellation is checked
        // before each item, so an image that is already being fetched finishes first.
        for (News news : flow) {
            if (listener != null && listener.isCanceled())
                break;
            if (news != null && news.medias.size() > 0)
                API.getImage(context, news.medias.get(0).url, size, size, 0);
            if (listener != null) {
                i++;
                listener.publishIntermediateSecondaryProgress(i, flow.size());
            }
        }
    }

    /**
     * Example: a smallest width of 360 dp at density 3.0 gives 1080 px, and 1080 / 3 = 360 px per
     * side. The product is truncated to int before the division.
     */
    public static int getPreferredImageSize(Context context) {
        int screenWidth = ConfigurationCompat.smallestScreenWidthDp(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return ((int) (screenWidth * metrics.density)) / 3;
    }

    /**
     * Row 0 of the list is a "select all" entry, so row i maps to tags.get(i - 1) and indexes[i]
     * holds its checked state. indexes[0] starts false.
     */
    private static void showTagsChooser(final Context context,
                                        final ArrayList<Tag> tags,
                                        ArrayList<Tag> defTags) {
        ArrayList<CharSequence> items;
        items = new ArrayList<>();
        items.add(context.getString(R.string.offline_select));
        for (Tag tag : tags) {
            items.add(API.getTagInternationalName(tag));
        }
        final boolean[] indexes = new boolean[items.size()];
        for (int i = 1; i < indexes.length; i++) {
            indexes[i] = defTags.contains(tags.get(i - 1));
        }
        // One-element array so that the anonymous listeners and the click handler from getView can
        // change the image choice after this method returns.
        final boolean[] saveImages = {Offline.getImages(context)};
        final MultiChoiceAdapter adapter = new MultiChoiceAdapter(context,
                items, indexes);
        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(context)
                .setTitle(
                        context.getString(R.string.dialog_offline_chooser_title))
                .setSingleChoiceItems(adapter, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Toggles the tapped row. Tapping row 0 copies its new state to
                                // every topic row, but changing a topic row never updates row 0.
                                indexes[which] = !indexes[which];
                                if (which == 0) {
                                    for (int i = 1; i < indexes.length; i++) {
                                        indexes[i] = indexes[0];
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes unchecked topics from the same list that was passed in,
                                // walking backwards so that index i - 1 still points at the
                                // matching tag. If no topic is checked, the task runs with an
                                // empty list.
                                for (int i = indexes.length - 1; i >= 1; i--) {
                                    if (!indexes[i])
                                        tags.remove(i - 1);
                                }
                                new OfflineTask(context, tags,
                                        saveImages[0]).execute();
                                Stats.onStartOffline(tags.size(),
                                        saveImages[0], true);
                            }
                        }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).create();
        // Turns off the ListView's own single-choice tracking, so check marks come only from the
        // indexes array through the adapter.
        dlg.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        // The custom view holds the "save images" checkbox, shown together with the list and with
        // no padding.
        dlg.setView(Offline.getView(context, saveImages), 0, 0, 0, 0);
        ((BaseActivity) context).showDialog(dlg, "offline");
    }

    /**
     * Reuses the platform multi-choice row layout for a standalone checkbox. Its click handler
     * writes the new state into checked[0], which the OK handler reads.
     */
    private static View getView(Context context, final boolean[] checked) {
        View view = DialogAdapter.inflate(context,
                android.R.layout.select_dialog_multichoice);
        final CheckedTextView check = (CheckedTextView) view;
        check.setText(context.getString(R.string.offline_images_title));
        check.setChecked(checked[0]);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check.toggle();
                checked[0] = check.isChecked();
            }
        });
        return view;
    }

    /**
     * Draws each row's check mark from the shared indexes array rather than from ListView state,
     * so calling notifyDataSetChanged after a click is enough to redraw.
     */
    private static class MultiChoiceAdapter extends DialogAdapter<CharSequence> {
        private boolean[] m_indexes;

        public MultiChoiceAdapter(Context context, ArrayList<CharSequence> items,
                                  boolean[] indexes) {
            super(context, android.R.layout.select_dialog_multichoice, items);
            m_indexes = indexes;
        }

        @Override
        protected void populateView(int type, View view, int position, CharSequence item) {
            CheckedTextView check;
            check = (CheckedTextView) view;
            check.setText(item);
            check.setChecked(m_indexes[position]);
        }

    }

    /**
     * Checks for a favourite in one of three ways: through the activity when the context is a
     * BaseActivity, through the fake-favourite table for fake tags, and otherwise by loading the
     * full favourites list and using Tag equality.
     */
    private static boolean isFavorite(Context context, Tag tag) {
        boolean favorite = false;
        if (context instanceof BaseActivity)
            favorite = ((BaseActivity) context).isFavorite(tag);
        else if (tag.isFake())
            favorite = Database.isFakeFavorite(context, tag.id);
        else {
            ArrayList<Tag> favorites = Database.loadFavorites(context);
            favorite = favorites.contains(tag);
        }
        return favorite;
    }

    /**
     * Requests the first page of up to size items for the tag. With no connection it throws
     * NetworkError before any request is made, which stops the callers' loops.
     */
    static ArrayList<News> getFlow(Context context, Tag tag, int size) throws Exception {
        if (!NetworkUtils.isConnected())
            throw new NetworkError(3);
        return API.getFlow(context, tag, 1, 0, size, false, "offline");
    }

    static void saveFlow(Context context, Tag tag, ArrayList<News> flow) {
        Cache.saveFlow(context, tag, flow);
    }

    /**
     * Precondition: the context must be an Activity. A BaseActivity handles the flag itself; for
     * any other Activity the flag is set on the window's decor view.
     */
    private static void setKeepScreenOn(Context context, boolean enabled) {
        if (context instanceof BaseActivity)
            ((BaseActivity) context).setKeepScreenOn(enabled);
        else
            ((Activity) context).getWindow().getDecorView().setKeepScreenOn(enabled);
    }

    /**
     * Foreground download task with a progress dialog: the primary bar counts topics and the
     * secondary bar counts images of the current topic. Progress from the worker thread is posted
     * through m_handler to the thread that constructed the task.
     */
    static class OfflineTask extends AsyncTask<Void> {
        /**
         * Bound to the looper of the constructing thread, so the task must be created on a thread
         * that has a looper.
         */
        private final Handler m_handler = new Handler();
        private AlertDialog m_progress;
        private TextView m_topics, m_images, m_status;
        private ProgressBar m_primary, m_secondary;
        private int m_size;
        private ArrayList<Tag> m_tags;
        private boolean m_connected = false;
        /**
         * Set on the UI thread by the dialog's Cancel button or by cancelling the dialog. The
         * worker checks it only between topics and between images, so the current fetch completes.
         */
        private boolean m_cancel = false;
        private boolean m_saveImages;

        public OfflineTask(Context context, ArrayList<Tag> tags, boolean saveImages) {
            super(context);
            m_tags = tags;
            // Number of items requested per topic, read from resources.
            m_size = context.getResources().getInteger(R.integer.offline_size);
            m_saveImages = saveImages;
            View view = DialogAdapter.inflate(context, R.layout.offline);
            m_progress = new AlertDialog.Builder(context).setView(view)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            m_cancel = true;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            m_cancel = true;
                        }
                    }).create();
            m_topics = (TextView) view.findViewById(R.id.topics);
            m_images = (TextView) view.findViewById(R.id.images);
            m_primary = (ProgressBar) view.findViewById(R.id.primary);
            m_secondary = (ProgressBar) view.findViewById(R.id.secondary);
            // When images are not saved, the image counter and the secondary bar are hidden, but
            // the secondary updates posted for each topic still set their text.
            if (!m_saveImages) {
                m_images.setVisibility(View.GONE);
                m_secondary.setVisibility(View.GONE);
            }
            m_status = (TextView) view.findViewById(R.id.status);
        }

        public boolean isCanceled() {
            return m_cancel;
        }

        @Override
        protected void onPreExecute() {
            Offline.setKeepScreenOn(getContext(), true);
            m_progress.show();
        }

        /**
         * For each topic: reset the image counter to unknown, fetch the flow, mark the task as
         * connected, store the flow in the cache, optionally prefetch images, then advance the
         * topic counter. An exception from getFlow leaves the loop, so later topics are not
         * processed.
         */
        @Override
        protected void doInBackground() throws Exception {
            publishIntermediateProgress(0, m_tags.size());
            int i = 0;
            for (Tag tag : m_tags) {
                if (isCanceled())
                    break;
                publishIntermediateSecondaryProgress(0, -1);
                ArrayList<News> flow = Offline.getFlow(getContext(), tag, m_size);
                // After the first successful fetch, the status text switches from "connecting" to
                // "downloading".
                m_connected = true;
                Offline.saveFlow(getContext(), tag, flow);
                if (m_saveImages)
                    Offline.saveImages(getContext(), flow, this);
                publishIntermediateProgress(++i, m_tags.size());
            }
        }

        public void publishIntermediateProgress(final int progress, final int max) {
            m_handler.post(new Runnable() {
                public void run() {
                    onIntermediateProgressUpdate(progress, max);
                }
            });
        }

        protected void onIntermediateProgressUpdate(int progress, int max) {
            String topics = getContext().getString(R.string.offline_topics);
            m_topics.setText(topics + " " + progress + "/" + max);
            m_primary.setProgress(progress);
            m_primary.setMax(max);
            updateStatus();
        }

        public void publishIntermediateSecondaryProgress(final int progress, final int max) {
            m_handler.post(new Runnable() {
                public void run() {
                    onIntermediateSecondaryProgressUpdate(progress, max);
                }
            });
        }

        protected void onIntermediateSecondaryProgressUpdate(int progress, int max) {
            String images = getContext().getString(R.string.offline_images);
            // A max of -1 marks an unknown image count: the text shows m_size as the expected
            // total and the bar's max becomes 0. For example, with m_size 20 the reset call shows
            // 0/20.
            m_images.setText(images + " " + progress + "/" + (max != -1 ? max : m_size));
            m_secondary.setProgress(progress);
            m_secondary.setMax(max == -1 ? 0 : max);
            updateStatus();
        }

        private void updateStatus() {
            String status = getContext().getString(m_connected ? R.string.offline_downloading :
                    R.string.offline_connecting);
            m_status.setText(status);
        }

        @Override
        protected void onProgressUpdate(Void v) {
        }

        @Override
        protected void onPostExecute() {
            // Dismisses the dialog and clears the keep-screen-on flag set in onPreExecute.
            m_progress.dismiss();
            Offline.setKeepScreenOn(getContext(), false);
        }
    }

    /**
     * Parses a comma-separated list of tag ids. An empty string is handled separately because
     * "".split(",") yields one empty element, which parseInt would reject. Ids -1014 and -1015 are
     * always kept, and other ids only while they are still favourites. Non-numeric entries throw
     * NumberFormatException.
     */
    private static ArrayList<Tag> parseTags(Context context, String values) {
        String[] ids = values.length() > 0 ? values.split(",") : new String[0];
        ArrayList<Tag> tags = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            int tagId = Integer.parseInt(ids[i]);
            final Tag tag = Tag.makeTag(context, tagId, null, 0, null);
            if (tag.id == -1014 || tag.id == -1015 ||
                    isFavorite(context, tag))
                tags.add(tag);
        }
        return tags;
    }

    /**
     * Converts "H:MM" to milliseconds after midnight. The default "8:00" gives (8 × 60 + 0) × 60 ×
     * 1000 = 28,800,000. A value without a colon throws ArrayIndexOutOfBoundsException.
     */
    private static int parseTime(String time) {
        String[] hours = time.split(":");
        int hour = Integer.parseInt(hours[0]);
        int minutes = Integer.parseInt(hours[1]);
        return ((hour * 60) + minutes) * 60 * 1000;
    }

    /**
     * Scheduled downloads stay on unless "offline_cron" is set to false.
     */
    static boolean isEnabled(Context context) {
        return Preferences.getSharedPreferences(context).getBoolean(
                "offline_cron", true);
    }

    static ArrayList<Tag> getTags(Context context) {
        return parseTags(context, Preferences.getSharedPreferences(context).getString(
                "offline_topics", ""));
    }

    static int getTime(Context context) {
        return parseTime(Preferences.getSharedPreferences(context).getString(
                "offline_time", "8:00"));
    }

    static boolean getImages(Context context) {
        return Preferences.getSharedPreferences(context).getBoolean(
                "offline_images", true);
    }

    static boolean getNotification(Context context) {
        return Preferences.getSharedPreferences(context).getBoolean(
                "offline_notif", true);
    }

}
