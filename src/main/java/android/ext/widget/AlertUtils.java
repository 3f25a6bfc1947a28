/*
 * Builds AlertDialog and ProgressDialog instances and routes their button, cancel, dismiss and
 * checkbox events into one AlertListener subclass. The general createDialog overload applies only
 * the parts that are not null. When a checkbox label is given, it inflates a multichoice row and
 * makes it the dialog's view, so a custom view and a checkbox cannot be combined. AlertListener
 * turns the dialog's which-codes into onOk and onCancel calls and keeps the checkbox state, which
 * can be read through isChecked.
 */
package android.ext.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;

public final class AlertUtils {

    /**
     * One object serves as button, cancel, dismiss and checkbox-click listener. The
     * framework-facing methods are final, so subclasses hook in only through onOk, onCancel and
     * onDismiss.
     */
    public static class AlertListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener {

        /**
         * Mirrors the checkbox. createDialog seeds it from its checked argument, and each click on
         * the row updates it.
         */
        private boolean checked = false;


        public boolean isChecked() { return checked; }


        /**
         * Only the negative and positive buttons are mapped; BUTTON_NEUTRAL and any other code do
         * nothing. The negative button goes to onCancel, the same callback as a cancel by touching
         * outside.
         */
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {

                case DialogInterface.BUTTON_NEGATIVE:
                    onCancel();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    onOk();
                    break;

            }
        }

        public final void onClick(View view) {
            // The cast holds because createDialog sets this listener only on the CheckedTextView
            // it inflates. The view is toggled first so isChecked reads the new state.
            CheckedTextView check = (CheckedTextView)view;
            check.toggle();
            checked = check.isChecked();
        }

        public final void onCancel(DialogInterface dialog) {
            onCancel();
        }

        public final void onDismiss(DialogInterface dialog) {
            onDismiss();
        }


        /**
         * Called when ok has been chosen
         */
        public void onOk() {}

        /**
         * Called when alert has been cancelled, either with the cancel button or by touching out of the box
         */
        public void onCancel() {}

        /**
         * Called when alert has been fully dismissed
         */
        public void onDismiss() {}

    }


    public static AlertDialog createDialog(Context context, CharSequence title, CharSequence msg, CharSequence ok, CharSequence cancel, AlertListener listener) {
        return createDialog(context, title, msg, ok, cancel, null, false, listener);
    }

    public static AlertDialog createDialog(Context context, CharSequence title, CharSequence msg, CharSequence ok, CharSequence cancel, CharSequence check, boolean checked, AlertListener listener) {
        return createDialog(context, title, msg, null, ok, cancel, check, checked, listener);
    }

    public static AlertDialog createDialog(Context context, CharSequence title, CharSequence msg, View view, CharSequence ok, CharSequence cancel, CharSequence check, boolean checked, AlertListener listener) {
        // create() returns the dialog without showing it, so all later setters take effect before
        // it appears.
        AlertDialog dlg = new AlertDialog.Builder(context).create();

        if (title != null)
            dlg.setTitle(title);

        if (msg != null)
            dlg.setMessage(check != null ? msg + "\n" : msg);

        if (view != null) {
            // Both a custom view and a checkbox would go through setView, so passing both throws
            // IllegalArgumentException.
            if (check != null)
                throw new IllegalArgumentException();

            dlg.setView(view);
        }

        if (ok != null)
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, ok, listener);

        if (cancel != null)
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, listener);

        if (check != null) {
            CheckedTextView text = (CheckedTextView)DialogAdapter.inflate(context, android.R.layout.select_dialog_multichoice);
            // Shrinks the text to 90%, truncated to whole pixels: 20px becomes 18px.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(text.getTextSize() * 0.9f));
            text.setText(check);
            text.setChecked(checked);

            // Without a caller listener, a bare AlertListener is created only to track the
            // checkbox; its callbacks do nothing.
            if (listener == null)
                listener = new AlertListener();

            listener.checked = checked;
            text.setOnClickListener(listener);
            dlg.setView(text);
        }

        // Cancel and dismiss listeners are installed only when a listener exists, including one
        // created above for the checkbox.
        if (listener != null) {
            dlg.setOnCancelListener(listener);
            dlg.setOnDismissListener(listener);
        }

        return dlg;
    }


    /**
     * The dialog has no title and cannot be cancelled by the back key or an outside touch, so the
     * code that shows it must dismiss it.
     */
    public static ProgressDialog createProgressDialog(Context context, CharSequence msg) {
        ProgressDialog dlg = new ProgressDialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setMessage(msg);
        dlg.setCancelable(false);

        return dlg;
    }

}
