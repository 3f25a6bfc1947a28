/*
 * Runs a one-time consent step before an activity continues: a disclaimer dialog with a checkbox,
 * or a shorter terms dialog, chosen from two stored flags. show is the entry point. It first
 * checks the static m_wasDisplayed flag, then isValidated, which reads the disclaimer flag from
 * the preferences tied to SplashActivity, then shouldShowCgu, which reads the "cgu" flag from the
 * default preferences. The chosen dialog goes through showDialog, which keeps at most one dialog
 * open in the static m_dlg. The OK handlers write the flags back, so later runs skip the dialogs.
 */
package com.solvarex.appygeekchina.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.text.TextUtils;
import android.ext.widget.AlertUtils;
import android.ext.widget.DialogAdapter;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.blinkfeed.Blinkfeed;
import com.huawei.Huawei;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.SplashActivity;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.stats.Stats;

public final class Disclaimer {

    /**
     * Set by show once a dialog has been opened. Later calls to show then go straight to the next
     * step until onReset clears it. The flag lives only in memory and is not stored.
     */
    private static boolean m_wasDisplayed = false;
    /**
     * The dialog most recently opened by showDialog. Its dismiss listener clears it only while it
     * is still this same dialog.
     */
    private static Dialog m_dlg = null;

    // Disclaimer

    private static void setRequired(Context context, boolean required) {
        // Written to the preferences tied to SplashActivity, not the default preferences that hold
        // the "cgu" flag.
        SharedPreferences prefs = Preferences.getSharedPreferences(context, SplashActivity.class);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("disclaimer", required);
        edit.apply();
    }

    private static boolean isRequired(Context context) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context, SplashActivity.class);
        // Defaults to true, so a fresh install still needs the disclaimer.
        return prefs.getBoolean("disclaimer", true);
    }

    /**
     * Returns false only while the flag is still set, the build is a preload, and one of the two
     * vendor checks matches. Every other path returns true. If the flag was still set on that
     * path, it is cleared first. Example: a non-preload first run finds the flag true, skips the
     * preload block, clears the flag and returns true.
     */
    public static boolean isValidated(Context context) {
        boolean validated = true;
        if (isRequired(context)) {
            if (Config.isPreload(context)) {
                if (Blinkfeed.isEnabled(context) && Blinkfeed.isChinaROM(context)) {
                    return false;
                }
                if (Huawei.isPreload(context)) {
                    return false;
                }
            }
            // Once cleared, later calls return true without running the preload checks again.
            setRequired(context, false);
        }
        return validated;
    }

    private static void onValidated(Context context, boolean disclaimer) {
        // Stores the inverse of the checkbox. With the box checked (the default), the disclaimer
        // is no longer required. With it unchecked, the disclaimer stays required and is asked
        // again after onReset or a reload of the class.
        setRequired(context, !disclaimer);
        // Accepting the disclaimer also clears the terms flag, because the terms text may have
        // been appended to this dialog.
        setShowCgu(context, false);
        Stats.onDisclaimerValidated(context);
    }

    /**
     * Re-arms only the in-memory flag; the stored preferences are left as they are.
     */
    public static void onReset(Context context) {
        m_wasDisplayed = false;
    }

    public static void showDisclaimerDialog(final Context context, final AlertUtils.AlertListener listener) {
        // A one-element array so the checkbox click listener and the OK handler can share the
        // state. It starts checked.
        final boolean[] checked = {true};
        LinearLayout layout = (LinearLayout) DialogAdapter.inflate(context, R.layout.disclaimer);
        layout.addView(getCheckView(context, checked), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(context.getString(R.string.disclaimer_message, context.getString(R.string.app_publisher), context.getString(R.string.app_name)));
        // Huawei
        if (Huawei.isPreload(context)) {
            // The vendor-specific message goes in front of the standard disclaimer text.
            text.setText(TextUtils.concat(context.getString(R.string.disclaimer_huawei_message), "\n\n", text.getText()));
        }
        // CGU
        if (shouldShowCgu(context)) {
            text.setText(TextUtils.concat(text.getText(), "\n\n", getCguText(context)));
            // Needed so that taps on the URLSpan produced by getCguText open the link.
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        AlertDialog dlg = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_disclaimer_title, context.getString(R.string.app_name)))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the checkbox state at the moment OK is pressed.
                        onValidated(context, checked[0]);
                        if (listener != null) {
                            listener.onOk();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
        showDialog(dlg);
    }

    private static View getCheckView(final Context context, final boolean[] checked) {
        View view = DialogAdapter.inflate(context, android.R.layout.select_dialog_multichoice);
        final CheckedTextView check = (CheckedTextView) view;
        // Shrinks the text to 90% and truncates to whole pixels. Example: 20px becomes 18px.
        check.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(check.getTextSize() * 0.9f));
        check.setText(context.getString(R.string.disclaimer_check));
        check.setChecked(checked[0]);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                check.toggle();
                // Copies the toggled state back into the shared array that the OK handler reads.
                checked[0] = check.isChecked();
            }
        });
        return view;
    }

    private static void setShowCgu(Context context, boolean wasDisplayed) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("cgu", wasDisplayed);
        edit.apply();
    }

    private static boolean shouldShowCgu(Context context) {
        // Without this feature the terms are never shown, whatever the stored flag says.
        if (!Blinkfeed.isEnabled(context)) {
            return false;
        }
        SharedPreferences prefs = Preferences.getSharedPreferences(context);
        // Defaults to true, so the terms show until an OK handler stores false.
        return prefs.getBoolean("cgu", true);
    }

    public static void showCguDialog(final Context context, final AlertUtils.AlertListener listener) {
        LinearLayout layout = (LinearLayout) DialogAdapter.inflate(context, R.layout.disclaimer);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(TextUtils.concat(context.getString(R.string.disclaimer_cgu_message), "\n\n", getCguText(context)));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog dlg = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_disclaimer_title, context.getString(R.string.app_name)))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears only the terms flag. The disclaimer flag is untouched here.
                        setShowCgu(context, false);
                        if (listener != null) {
                            listener.onOk();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
        showDialog(dlg);
    }

    private static CharSequence getCguText(Context context) {
        CharSequence text = context.getText(R.string.disclaimer_cgu_check);
        // Replaces "%s" with the platform's localized OK label, so the text names the button the
        // user actually presses.
        text = TextUtils.replace(text, "%s", context.getString(android.R.string.ok));
        // Turns the underlined span in the resource text into a link to the "cgu" URL.
        text = TextUtils.replace(text, UnderlineSpan.class, new URLSpan(API.getUrl("cgu")));
        return text;
    }

    /**
     * next runs either after OK or at once when no dialog is needed. On cancel, the activity
     * finishes only when a next step was given.
     */
    public static void show(final Activity activity, final Runnable next) {
        AlertUtils.AlertListener listener = new AlertUtils.AlertListener() {
            @Override
            public void onOk() {
                if (next != null) {
                    next.run();
                }
            }
            @Override
            public void onCancel() {
                if (next != null) {
                    activity.finish();
                }
            }
        };
        // The disclaimer takes priority. The terms dialog is tried only when the disclaimer is
        // already validated.
        if (!m_wasDisplayed) {
            if (!isValidated(activity)) {
                showDisclaimerDialog(activity, listener);
                m_wasDisplayed = true;
                return;
            } else
            if (shouldShowCgu(activity)) {
                showCguDialog(activity, listener);
                m_wasDisplayed = true;
                return;
            }
        }
        // Reached when a dialog was already shown in this run, or when none is needed.
        listener.onOk();
    }

    private static void showDialog(final Dialog dlg) {
        if (m_dlg != null) {
            // An IllegalArgumentException from dismissing the previous dialog is swallowed so the
            // new dialog still opens.
            try {
                // Closes the previous dialog
                m_dlg.dismiss();
            } catch (IllegalArgumentException ignore) {
            }
        }
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlgone) {
                // The identity check stops a late dismiss of an older dialog from clearing a newer
                // one.
                if (m_dlg == dlg) {
                    m_dlg = null;
                }
            }
        });
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        // Recorded only after show, so a previous dialog is dismissed before its replacement
        // appears.
        m_dlg = dlg;
    }
}
