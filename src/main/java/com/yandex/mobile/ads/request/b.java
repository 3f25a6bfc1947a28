/*
 * Sends a request body over a new HTTP connection and hands the open connection back to the caller
 * for reading the response.
 */
package com.yandex.mobile.ads.request;

import android.text.TextUtils;

import com.yandex.mobile.ads.aa;
import com.yandex.mobile.ads.ao;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

// Opens a connection and writes the body to it; returns null for an empty url.
public class b extends a {
    @Override
    public final HttpURLConnection a(aa yandexMobileAds, String url, String body)
            throws IOException {
        HttpURLConnection httpURLConnection = null;
        if (!TextUtils.isEmpty(url)) {
            httpURLConnection = ao.a(url, yandexMobileAds);
            httpURLConnection.setDoOutput(true);
            // A chunk length of 0 selects the default size, so the body is streamed without a
            // Content-Length header.
            httpURLConnection.setChunkedStreamingMode(0);
            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection
                    .getOutputStream());
            dataOutputStream.writeBytes(body);
            // The connection is returned open and must be handled by the caller.
            dataOutputStream.close();
        }
        return httpURLConnection;
    }
}
