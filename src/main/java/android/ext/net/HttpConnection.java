/*
 * Wraps an open connection that HttpClient returns after a 200 response. It exposes response
 * headers and a body stream, and disconnect releases both. The header getters read m_cnx, so they
 * must not be called after disconnect.
 */
package android.ext.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpConnection {

    private String m_url;
    private InputStream m_in;
    private long m_time;

    private HttpURLConnection m_cnx;

    /**
     * url is the final address after any redirects; time is the request start in milliseconds.
     */
    HttpConnection(HttpURLConnection cnx, String url, long time) {
        this.m_cnx = cnx;
        this.m_url = url;
        this.m_time = time;
    }

    public int getContentLength() {
        return m_cnx.getContentLength();
    }

    public String getContentType() {
        return m_cnx.getContentType();
    }

    public long getDate() {
        return m_cnx.getDate();
    }

    /**
     * The buffered stream is created once, so every call returns the same stream and its read
     * position.
     */
    public InputStream getInputStream() throws IOException {
        if (m_in == null) {
            InputStream in = m_cnx.getInputStream();
            m_in = new BufferedInputStream(in);
        }
        return m_in;
    }

    /**
     * Closes the body stream first, then drops the connection; a second call does nothing.
     */
    public void disconnect() {
        System.currentTimeMillis();
        if (m_in != null) {
            try {
                m_in.close();
            } catch (IOException e) {
                /* NOP */
            }
            m_in = null;
        }
        if (m_cnx != null) {
            m_cnx.disconnect();
            m_cnx = null;
        }
    }
}
