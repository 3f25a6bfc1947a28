/*
 * Performs HTTP GET and POST requests over HttpURLConnection, gated by the "http" preference.
 * Every public overload funnels into the private context-taking doRequest. That method checks the
 * preference, installs the response cache and maps failures to NetworkError or HttpError. The
 * recursive doRequest then sends headers and body, follows redirects by hand and returns an
 * HttpConnection only for status 200. GET or POST is decided solely by whether the body stream is
 * null. NetworkError codes index NetworkError's label keys: 2 is "network_denied", 3
 * "network_disconnected", 5 "http_connection_error" and 6 "too_many_redirects".
 */
package android.ext.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.app.Application;
import android.ext.preference.Preferences;
import android.ext.text.StringUtils;
import android.ext.util.Log;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public final class HttpClient {

    /**
     * The flag defaults to off, so every request fails with NetworkError(2) until it is enabled.
     */
    public static void setEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(context).edit();
        editor.putBoolean("http", enabled);
        editor.apply();
    }

    public static boolean isEnabled(Context context) {
        SharedPreferences sp = Preferences.getSharedPreferences(context);
        return sp.getBoolean("http", false);
    }

    /**
     * When set, each request's method, URL and body summary are logged.
     */
    private static boolean isDebug(Context context) {
        SharedPreferences sp = Preferences.getSharedPreferences(context);
        return sp.getBoolean("debug", false);
    }

    public static HttpConnection doGet(Context context, String url) throws IOException {
        return doGet(context, null, url);
    }

    public static HttpConnection doGet(Context context, Properties headers, String url) throws IOException {
        return doRequest(context, headers, url, null, null);
    }

    public static HttpConnection doPost(Context context, String url, Properties form) throws IOException {
        return doPost(context, null, url, form);
    }

    public static HttpConnection doPost(Context context, Properties headers, String url, Properties form) throws IOException {
        // A null form leaves the body null, so the request is sent as a GET despite the method's
        // name.
        return doPost(context, headers, url, "application/x-www-form-urlencoded;charset=UTF-8", form != null ? HttpUtils.getForm(form) : null);
    }

    public static HttpConnection doPost(Context context, String url, String contentType, String content) throws IOException {
        return doPost(context, null, url, contentType, content);
    }

    public static HttpConnection doPost(Context context, Properties headers, String url, String contentType, String content) throws IOException {
        // Body bytes use the charset named in contentType, with UTF-8 as the fallback. For
        // example, "text/plain; charset=ISO-8859-1" is encoded as ISO-8859-1. A null content again
        // results in a GET.
        return doRequest(context, headers, url, contentType, content != null ? new StringInputStream(content, HttpUtils.getEncoding(contentType, "UTF-8")) : null);
    }

    public static HttpConnection doPost(Context context, String url, String contentType, InputStream content) throws IOException {
        return doPost(context, null, url, contentType, content);
    }

    public static HttpConnection doPost(Context context, Properties headers, String url, String contentType, InputStream content) throws IOException {
        return doRequest(context, headers, url, contentType, content);
    }

    public static HttpConnection doRequest(Context context, Properties headers, String url, Properties form) throws IOException {
        // A null form selects GET; any non-null form, even an empty one, selects a POST with form
        // encoding.
        return form == null ? doGet(context, headers, url) : doPost(context, headers, url, form);
    }

    public static boolean isConnected(Context context) {
        return NetworkUtils.isConnected();
    }

    /**
     * Returns the refined type name, such as "4G" or "WIFI", or noNetwork when disconnected;
     * context is unused.
     */
    public static String getNetworkType(Context context, String noNetwork) {
        return NetworkUtils.isConnected() ? NetworkUtils.getNetworkName(true) : noNetwork;
    }

    /**
     * A null context is replaced by the application instance, because the preference reads need
     * one.
     */
    private static HttpConnection doRequest(Context context, Properties headers, String url, String contentType, InputStream content) throws IOException {
        if (context == null)
            context = Application.getInstance();
        if (HttpClient.isDebug(context))
            Log.d("Performing " + (content != null ? "POST" : "GET") + " " + url + (content != null ? " [" + content + "]" : ""));
        if (!isEnabled(context))
            throw new NetworkError(2);
        // The cache is installed on demand, so requests made after HttpCache.clear still go
        // through a cache.
        HttpCache.install(context);
        try {
            // HttpError is itself an IOException, so it is caught first and passed on unchanged;
            // only other I/O failures are reclassified below.
            HttpConnection cnx = doRequest(headers, url, contentType, content, 0);
            if (cnx == null)
                throw new NetworkError(5);
            return cnx;
        } catch (HttpError e) {
            /* Rethrow HTTP errors */
            throw e;
        } catch (IOException e) {
            // A lost connection is reported as NetworkError(3). A host that resolves to a
            // loopback, link-local or wildcard address becomes HttpError 450. Any other failure is
            // rethrown as is. The host check runs a DNS lookup.
            if (!NetworkUtils.isConnected())
                throw new NetworkError(3);
            String host = Uri.parse(url).getHost();
            if (host != null && HttpUtils.isLocalHost(host))
                throw new HttpError(url, 450, "Host " + host + " is black listed");
            throw e;
        }
    }

    /**
     * n counts the redirects followed so far; the first call passes 0.
     */
    private static HttpConnection doRequest(Properties headers, String url, String contentType, InputStream content, int n) throws IOException {
        HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection();
        try {
            long t0 = System.currentTimeMillis();

            // Connects within 10 s and waits up to 30 s per read. Redirects are followed by hand
            // so they can be counted and root-relative locations resolved. Caching lets the
            // installed HttpResponseCache serve responses.
            cnx.setConnectTimeout(10000);
            cnx.setReadTimeout(30000);
            cnx.setInstanceFollowRedirects(false);
            cnx.setUseCaches(true);

            if (headers != null) {
                for (Enumeration<?> e = headers.keys(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    String value = headers.getProperty(name);
                    cnx.setRequestProperty(name, value);
                }
            }
            // Enabling output makes HttpURLConnection send a POST. When available() reports no
            // bytes, the output stream is just opened and closed, giving an empty body.
            if (content != null) {
                cnx.setRequestProperty("content-type", contentType);
                cnx.setDoOutput(true);
                if (content.available() > 0) {
                    OutputStream out = cnx.getOutputStream();
                    // copy reads content to its end and then closes it.
                    copy(content, out);
                    out.flush();
                    out.close();
                }
                else
                    cnx.getOutputStream().close();
            }

            // -1 stays as the sentinel when getResponseCode throws on a malformed status line; the
            // method also returns -1 itself for a response that is not valid HTTP.
            int r = -1;
            try {
                r = cnx.getResponseCode();
            } catch (IndexOutOfBoundsException e) {
                /* Malformed status line: treated as a bad request below */
            }

            if (r == -1)
                throw new HttpError(url, HttpURLConnection.HTTP_BAD_REQUEST, "Bad request");

            // For 3xx with a Location header, n is incremented before the check, so redirects 1 to
            // 5 are followed and the sixth throws NetworkError(6). A 3xx without Location falls
            // through to the non-200 error below.
            if (r / 100 == 3) {
                url = cnx.getHeaderField("location");
                if (url != null) {
                    /* Follow redirect */
                    if (++n > 5)
                        throw new NetworkError(6);
                    if (url.startsWith("/")) {
                        URL _url = cnx.getURL();
                        url = _url.getProtocol() + "://" + _url.getAuthority() + url;
                    }
                    // Released before recursing, because the caller only ever receives the final
                    // connection.
                    cnx.disconnect();
                    return doRequest(headers, url, contentType, content, n);
                }
            }

            // Any status other than 200, including 201, 204 and 304, becomes an HttpError that
            // carries the server's reason phrase.
            if (r != HttpURLConnection.HTTP_OK) {
                String message = cnx.getResponseMessage();
                throw new HttpError(url, r, message);
            }

            // On success, ownership of cnx passes to the caller, who must call disconnect on the
            // returned HttpConnection.
            return new HttpConnection(cnx, url, t0);
        } catch (IOException e) {
            cnx.disconnect();
            throw e;
        }
    }

    /**
     * Closes in after copying, but leaves out for the caller to flush and close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        in.close();
    }

    /**
     * Keeps the source text so that the debug log can show the body, limited by
     * StringUtils.ellipsize to 1024, instead of the default object string.
     */
    private static class StringInputStream extends ByteArrayInputStream {

        private String m_text;

        public StringInputStream(String text, String encoding) throws IOException {
            super(text.getBytes(encoding));
            this.m_text = text;
        }

        @Override
        public String toString() {
            return StringUtils.ellipsize(m_text, 1024);
        }
    }
}
