/*
 * Stateless helpers for HTTP work: host checks, URL query editing, form encoding, and reading text
 * bodies with the charset taken from a content-type header.
 */
package android.ext.net;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

public final class HttpUtils {

    public static boolean isLocalHost(String host) {
        try {
            InetAddress addr = InetAddress.getByName(host);
            return addr.isAnyLocalAddress() || addr.isLinkLocalAddress() || addr.isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads /etc/hosts and returns true when any token on a line equals host, ignoring case. An
     * unreadable file gives false.
     */
    public static boolean isBlackListed(String host) {
        try {
            FileInputStream in = new FileInputStream("/etc/hosts");
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));
                String line;
                while ((line = br.readLine()) != null) {
                    // Text after '#' is a comment and is ignored. Address tokens are compared as
                    // well as host names.
                    int c = line.indexOf('#');
                    if (c != -1)
                        line = line.substring(0, c);
                    for (String token : line.trim().split("\\s+"))
                        if (token.equalsIgnoreCase(host))
                            return true;
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean match(String url, String domain) {
        String host = Uri.parse(url).getHost();
        if (host == null)
            return false;
        // The suffix is compared as plain text, so "*example.com" also matches "myexample.com".
        if (domain.charAt(0) == '*') {
            /* Match only domains ending with specified token */
            domain = domain.substring(1);
            if (host.length() < domain.length())
                return false;
            host = host.substring(host.length() - domain.length());
        }
        return host.equalsIgnoreCase(domain);
    }

    public static String addQuery(String url, String query) {
        if (url.endsWith("?") || url.endsWith("&"))
            return url + query;
        else
            return url + (url.indexOf('?') != -1 ? '&' : '?') + query;
    }

    public static String addQueryParameter(String url, String key, String value) {
        // Key and value are percent-encoded before being joined with '='.
        String query = Uri.encode(key) + "=" + Uri.encode(value);
        return addQuery(url, query);
    }

    public static String getQueryParameter(String url, String name, String defValue) {
        String s = Uri.parse(url).getQueryParameter(name);
        return s != null ? s : defValue;
    }

    /**
     * A missing or non-numeric value returns defValue.
     */
    public static int getQueryParameter(String url, String name, int defValue) {
        try {
            String s = Uri.parse(url).getQueryParameter(name);
            return s != null ? Integer.parseInt(s) : defValue;
        } catch (NumberFormatException ex) {
            return defValue;
        }
    }

    /**
     * Removes only the first "?name=" match, or else the first "&name=" match, together with its
     * value. For example, removing a from "u?a=1&b=2" gives "u?b=2", and removing b gives "u?a=1".
     * A URL without the parameter is returned unchanged.
     */
    public static String removeQueryParameter(String url, String name) {
        int p = url.indexOf("?" + Uri.encode(name) + "=");
        if (p == -1)
            p = url.indexOf("&" + Uri.encode(name) + "=");
        if (p != -1) {
            // The search starts after the separator so the pair's own '?' or '&' is not found; a
            // later '&' marks where the next pair begins.
            int q = url.indexOf("&", p + 1);
            if (q == -1)
                url = url.substring(0, p);
            else
                url = url.substring(0, p + 1) + url.substring(q + 1);
        }
        return url;
    }

    /*
     * Encodes the form fields as key=value pairs joined with '&', URL-encoding keys and values.
     */
    public static String getForm(Properties form) {
        // Pairs follow the Properties enumeration order, which is hash order rather than insertion
        // order. An empty form gives an empty string.
        StringBuffer buf = new StringBuffer();
        Enumeration<?> e = form.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = form.getProperty(key);
            if (buf.length() > 0)
                buf.append('&');
            // URLEncoder turns spaces into '+'; the one-argument form uses the platform default
            // charset.
            buf.append(URLEncoder.encode(key)).append('=').append(URLEncoder.encode(value));
        }
        return buf.toString();
    }

    /**
     * Takes the text after the first "charset=" up to ';', then trims it and strips surrounding
     * quotes. For example, "text/html; charset=\"UTF-8\"; q=1" gives UTF-8. The search is
     * case-sensitive, and when no charset is found defValue is returned.
     */
    public static String getEncoding(String contentType, String defValue) {
        if (contentType != null) {
            int p = contentType.indexOf("charset=");
            if (p != -1) {
                String s = contentType.substring(p + 8);
                int q = s.indexOf(';');
                if (q != -1)
                    s = s.substring(0, q);
                s = s.trim();
                if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\""))
                    s = s.substring(1, s.length() - 1);
                defValue = s;
            }
        }
        return defValue;
    }

    /**
     * Falls back to ISO-8859-1 when no charset is declared. The stream is not closed here.
     */
    public static String getContent(InputStream in, String contentType) throws IOException {
        StringBuffer buf = new StringBuffer();
        String encoding = getEncoding(contentType, "iso-8859-1");
        BufferedReader br = new BufferedReader(new InputStreamReader(in, encoding));
        String line;
        // readLine drops each line ending and '\n' is appended instead, so CRLF becomes LF and a
        // final line that lacks a newline gains one.
        while ((line = br.readLine()) != null)
            buf.append(line + "\n");
        return buf.toString();
    }
}
