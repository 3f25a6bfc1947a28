/*
 * Tracks five profile-completion steps as booleans in the "account" shared preferences under keys
 * complete.0 to complete.4 and turns them into a percentage. syncAccount derives steps from an
 * Account, the public setDone marks one step and queues its congratulation, and showDialog shows
 * that congratulation once and clears it. The pending step is held in a static field, so it is
 * shared across activities but lost when the process ends.
 */
package com.solvarex.appygeekchina.accounts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.widget.AlertUtils;
import android.ext.widget.DialogAdapter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvarex.appygeekchina.CompleteYourProfileActivity;
import com.solvarex.appygeekchina.R;

public final class CompletionManager {

    private static final int TOTAL_STEPS = 5;

    /**
     * Step whose congratulation is pending, or -1 for none; only the public setDone sets it and
     * only showDialog resets it.
     */
    private static int m_congrats = -1;

    private static void setDone(Context context, int step, boolean done) {
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "account").edit();
        editor.putBoolean("complete." + step, done);
        editor.apply();
    }

    private static boolean _isDone(Context context, int step) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context, "account");
        return prefs.getBoolean("complete." + step, false);
    }

    /**
     * Acts only on the first completion of a step, so repeating a step neither rewrites the
     * preference nor queues another congratulation.
     */
    public static void setDone(Context context, int step) {
        if (!isDone(context, step)) {
            setDone(context, step, true);
            m_congrats = step;
        }
    }

    public static boolean isDone(Context context, int step) {
        return _isDone(context, step);
    }

    /**
     * Step 0 is marked on every sync. With force, steps 1 to 4 are cleared first so they reflect
     * only this account; without it, earlier completions stay. Uses the private setter, so no
     * congratulation is queued. Example: nbRate 2, nbShare 0 and no followings mark steps 1 and 2.
     */
    public static void syncAccount(Context context, Account account, boolean force) {
        setDone(context, 0, true);
        
        if (force) {
            setDone(context, 1, false);
            setDone(context, 2, false);
            setDone(context, 3, false);
            setDone(context, 4, false);
        }

        if (account.nbRate > 0 || account.nbShare > 0) setDone(context, 1, true);
        if (account.nbRate > 0) setDone(context, 2, true);
        if (account.nbShare > 0) setDone(context, 3, true);
        if (account.followings.length > 0) setDone(context, 4, true);
    }

    /**
     * Integer percentage of done steps, rounded down: 3 of 5 done gives 3 * 100 / 5 = 60.
     */
    public static int getCompletion(Context context) {
        int steps = 0;

        for (int i = 0; i < TOTAL_STEPS; i++) {
            if (isDone(context, i)) ++steps;
        }

        return steps * 100 / TOTAL_STEPS;
    }

    /**
     * Does nothing unless a congratulation is pending; the message is taken from a string array
     * indexed by that step. At 100 percent the positive button is left out and the negative one
     * reads continue instead of later. The ok handler casts to android.ext.app.Activity, so the
     * caller must pass one.
     */
    public static void showDialog(final Activity activity) {
        if (m_congrats != -1) {
            View view = DialogAdapter.inflate(activity, R.layout.account_complete_congrats);
            int percent = getCompletion(activity);

            ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
            progress.setProgress(percent);

            TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(activity.getString(R.string.account_complete_progress_message, percent + "%"));

            Dialog dialog = AlertUtils.createDialog(activity, activity.getString(R.string.account_complete_congrats_title), activity.getResources().getStringArray(R.array.account_complete_congrats_messages)[m_congrats], view, percent < 100 ? activity.getString(R.string.complete) : null, percent < 100 ? activity.getString(R.string.later) : activity.getString(R.string.continue_), null, false, new AlertUtils.AlertListener() {

                @Override
                public void onOk() {
                    ((android.ext.app.Activity) activity).startActivity(CompleteYourProfileActivity.class);
                }

            });

            dialog.show();
            // Cleared after showing so each congratulation appears only once.
            m_congrats = -1;
        }
    }

}
