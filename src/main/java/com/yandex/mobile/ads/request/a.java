package com.yandex.mobile.ads.request;

import com.yandex.mobile.ads.aa;

import java.io.IOException;
import java.net.HttpURLConnection;

// Opens an HTTP connection for a request.
public abstract class a {
    /**
     * Implementations may return null; b does so for an empty url.
     */
    public abstract HttpURLConnection a(aa yandexMobileAds, String url, String body)
            throws IOException;
}
