/*
 * An IOException that carries an HTTP status code and reason, with a message such as "HTTP error
 * 404: Not Found". HttpClient also uses status 400 for unreadable responses and 450 for blocked
 * local hosts.
 */
package android.ext.net;

import java.io.IOException;

public class HttpError extends IOException {

    private String m_url;
    private int m_errorCode;
    private String m_errorMessage;

    public HttpError(String url, int errorCode, String errorMessage) {
        super("HTTP error " + errorCode + ": " + errorMessage);

        this.m_url = url;
        this.m_errorCode = errorCode;
        this.m_errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return m_errorCode;
    }
}
