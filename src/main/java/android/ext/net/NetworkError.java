/*
 * An IOException whose message is a localized label chosen by an integer code. The code indexes
 * KEYS, and labels come from the UTF-8 properties resource /assets/errors.labels, loaded once when
 * the class loads. When no label is found, the bare key name becomes the message.
 */
package android.ext.net;

import android.ext.util.LocaleUtils;
import android.ext.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

public class NetworkError extends IOException {

    /**
     * A code is an index into this array, so valid codes are 0 to 7 and any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] KEYS = {
        "network_connection_error",
        "network_connection_timeout",
        "network_denied",
        "network_disconnected",
        "network_dns_error",
        "http_connection_error",
        "too_many_redirects",
        "invalid_server_response",
    };

    private static final Properties LABELS = new Properties();
    static {
        try {
            InputStream in = NetworkError.class.getResourceAsStream("/assets/errors.labels");
            // A missing resource is logged like any read error, leaving LABELS empty so that every
            // message falls back to its key name.
            if (in == null)
                throw new FileNotFoundException();
            try {
                LABELS.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e("Could not load error labels");
        }
    }

    public NetworkError(int error, Throwable cause) {
        super(getLocalizedMessage(error), cause);
    }

    public NetworkError(int error) {
        super(getLocalizedMessage(error));
    }

    /**
     * Tries the key with the LocaleUtils locale suffix, then with the bare language, then with no
     * suffix, and finally uses the key itself. For code 6 under a French locale, the second
     * attempt is "too_many_redirects_fr".
     */
    public static String getLocalizedMessage(int error) {
        String key = KEYS[error] + "_" + LocaleUtils.toString(Locale.getDefault());
        String message = LABELS.getProperty(key);
        if (message == null) {
            key = KEYS[error] + "_" + Locale.getDefault().getLanguage();
            message = LABELS.getProperty(key);
        }
        if (message == null) {
            key = KEYS[error];
            message = LABELS.getProperty(key);
        }
        if (message == null)
            message = KEYS[error];
        return message;
    }
}
