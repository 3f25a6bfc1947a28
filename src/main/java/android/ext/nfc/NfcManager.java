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
            if (uri != null)
                msg = new NdefMessage(new NdefRecord[]{NdefRecord.createUri(uri), NdefRecord.createApplicationRecord(activity.getPackageName())});
            try {
                adapter.setNdefPushMessage(msg, activity);
            } catch (Exception e) {
            }
        }
    }

}
