/*
 * Sets or clears the NDEF message an activity offers for Android Beam push. It calls the adapter
 * method through reflection, and swallows every exception, so when that method is missing the call
 * does nothing.
 */
package android.ext.nfc;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

public final class NfcManager {

    public static void setNdefPushMessage(Activity activity, Uri uri) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            NdefMessage msg = null;
            // A null uri leaves msg null, which clears the push message; otherwise the message
            // holds the URI plus an application record naming this package.
            if (uri != null)
                msg = new NdefMessage(new NdefRecord[]{NdefRecord.createUri(uri), NdefRecord.createApplicationRecord(activity.getPackageName())});
            try {
                NfcAdapter.class.getMethod("setNdefPushMessage", NdefMessage.class, Activity.class, Activity[].class).invoke(adapter, msg, activity, new Activity[0]); // Beam, gone from the SDK since API 34
            } catch (Exception e) {
            }
        }
    }

}
