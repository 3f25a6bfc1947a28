/*
 * Decides when to ask the user for an opinion of the app and runs the chain of dialogs that
 * follows. Its counters and flags are kept in a preferences store named "rating_dialog". Callers
 * report each session start through onSessionStart, which counts down sessions and, on updates,
 * updates. shouldShow becomes true once the active counter reaches zero. show refills both
 * counters and opens the opinion dialog: "yes" leads to the rate-app dialog and "no" to the
 * feedback dialog. The buttons pressed there decide which counter is used next and whether
 * prompting stops for good.
 */
package com.solvarex.appygeekchina.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.widget.AlertUtils;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.HelpActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.stats.Stats;

public final class RatingDialog {

    /**
     * Set by show and cleared by onSessionStart and onReset, so after one prompt shouldShow
     * returns false for the rest of that session.
     */
    private static boolean m_wasDisplayed = false;

    /**
     * Determines whether dialog should be shown.
     */
    public static boolean shouldShow(Context context) {
        // The counter check runs only after market support, the stored disable flag and the
        // per-session flag all allow it; if any of them fails, the result is false.
        return BaseActivity.isMarketSupported(context) && !isShowDisabled(context) && !m_wasDisplayed ? isCountReached(context) : false;
    }

    /**
     * Asks user permission to rate application.
     */
    public static void show(final Activity activity) {
        m_wasDisplayed = true;
        // Counts are refilled before any dialog appears, so even if the user dismisses everything,
        // the next prompt waits for a fresh count of 8 sessions or 3 updates.
        resetCounts(activity);
        showOpinionDialog(activity);
    }

    private static void showOpinionDialog(final Activity activity) {
        final Context context = activity;
        AlertDialog dialog = AlertUtils.createDialog(context, context.getString(R.string.dialog_opinion_title),
                context.getString(R.string.dialog_opinion_message, context.getString(R.string.app_name)),
                context.getString(R.string.yes), context.getString(R.string.not_really),
                new AlertUtils.AlertListener() {
                    @Override
                    public void onOk() {
                        showRateAppDialog(activity);
                        Stats.onOpenDialog("rate app","Yes");
                    }

                    @Override
                    public void onCancel() {
                        showFeedbackDialog(activity);
                        Stats.onOpenDialog("rate app","No");
                    }
                });
        // Cancelling the opinion dialog instead of pressing a button keeps session counting on and
        // leaves prompting enabled, because disableShow is false.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                RatingDialog.onCancel(context, false);
                Stats.onOpenDialog("rate app", "Cancel");
            }
        });
        dialog.show();
    }

    private static void showRateAppDialog(final Activity activity) {
        final Context context = activity;
        boolean checkbox = false;
        AlertDialog dialog = AlertUtils.createDialog(context, context.getString(R.string.dialog_rate_app_title),
                context.getString(R.string.dialog_rate_app_message, context.getString(R.string.app_name)),
                context.getString(R.string.sure), context.getString(R.string.no_thanks), context.getString(R.string.never_again),
                checkbox, new AlertUtils.AlertListener() {
                    @Override
                    public void onOk() {
                        // The listener's checked state becomes disableShow, so a checked box turns
                        // off all later prompts.
                        RatingDialog.onOk(context, isChecked());
                        BaseActivity.openDetails(activity);
                    }

                    @Override
                    public void onCancel() {
                        RatingDialog.onCancel(context, isChecked());
                    }
                });
        dialog.show();
    }

    private static void showFeedbackDialog(final Activity activity) {
        final Context context = activity;
        boolean checkbox = false;
        AlertDialog dialog = AlertUtils.createDialog(context, context.getString(R.string.dialog_feedback_title),
                context.getString(R.string.dialog_feedback_message, context.getString(R.string.app_name)),
                context.getString(R.string.sure), context.getString(R.string.no_thanks), context.getString(R.string.never_again),
                checkbox, new AlertUtils.AlertListener() {
                    @Override
                    public void onOk() {
                        RatingDialog.onOk(context, isChecked());
                        HelpActivity.showFAQs(activity,"rating", null);
                    }

                    @Override
                    public void onCancel() {
                        RatingDialog.onCancel(context, isChecked());
                    }
                });
        dialog.show();
    }

    /**
     * A positive answer switches counting from sessions to updates. With counts just reset to 3,
     * the next prompt comes after three session starts flagged as updates.
     */
    private static void onOk(Context context, boolean disableShow) {
        setSessionsCountEnabled(context, false);
        setShowDisabled(context, disableShow);
    }

    /**
     * A refusal keeps session counting on, or turns it back on, so the prompt returns after 8
     * ordinary session starts.
     */
    private static void onCancel(Context context, boolean disableShow) {
        setSessionsCountEnabled(context, true);
        setShowDisabled(context, disableShow);
    }

    /**
     * Decrements the remaining sessions count, and the remaining updates count on an update.
     */
    public static void onSessionStart(Context context, boolean isUpdate) {
        m_wasDisplayed = false;
        // Updates are counted only on update starts, while sessions are counted on every start,
        // updates included. The setters stop both counters at zero.
        if (isUpdate) {
            setUpdatesCount(context, getUpdatesCount(context) - 1);
        }
        setSessionsCount(context, getSessionsCount(context) - 1);
    }

    public static void onReset(Context context) {
        m_wasDisplayed = false;
        // Clearing every key makes the getters fall back to their defaults: 3 updates, 8 sessions,
        // session counting on and prompting enabled.
        getPreferences(context).edit().clear().apply();
    }

    /**
     * Only one counter is read, chosen by "session_enabled". For example, with session counting
     * off, sessions_left may be 0, yet the result stays false until updates_left also reaches 0.
     */
    private static boolean isCountReached(Context context) {
        boolean countReached = true;
        if (isSessionsCountEnabled(context)) {
            countReached = getSessionsCount(context) == 0;
        } else {
            countReached = getUpdatesCount(context) == 0;
        }
        return countReached;
    }

    private static void resetCounts(Context context) {
        setUpdatesCount(context, 3);
        setSessionsCount(context, 8);
    }

    private static void setUpdatesCount(Context context, int count) {
        // Math.max keeps the value at 0 or above, so decrementing from 0 stays at 0 and the
        // equality test in isCountReached keeps holding.
        setInt(context, "updates_left", Math.max(count, 0));
    }

    private static int getUpdatesCount(Context context) {
        // The defaults match the values in resetCounts, so a store with no saved counts acts as if
        // it had just been reset.
        return getInt(context, "updates_left", 3);
    }

    private static void setSessionsCount(Context context, int count) {
        setInt(context, "sessions_left", Math.max(count, 0));
    }

    private static int getSessionsCount(Context context) {
        return getInt(context, "sessions_left", 8);
    }

    private static void setSessionsCountEnabled(Context context, boolean enabled) {
        setBoolean(context, "session_enabled", enabled);
    }

    private static boolean isSessionsCountEnabled(Context context) {
        return getBoolean(context, "session_enabled", true);
    }

    private static void setShowDisabled(Context context, boolean disabled) {
        setBoolean(context, "disabled", disabled);
    }

    private static boolean isShowDisabled(Context context) {
        return getBoolean(context, "disabled", false);
    }

    private static void setInt(final Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    private static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    private static void setBoolean(final Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    private static SharedPreferences getPreferences(Context context) {
        return Preferences.getSharedPreferences(context, "rating_dialog");
    }

}
