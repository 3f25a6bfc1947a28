package android.ext.webkit;

import android.ext.content.IntentUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DefaultWebViewClient extends WebViewClient {

    private boolean m_local;


    /**
     * Instanciates a new DefaultWebViewClient object
     * @param localBrowsing true for local browsing, false for remote browsing
     */
    public DefaultWebViewClient(boolean localBrowsing) { m_local = localBrowsing; }


    /**
     * Indicates whether url should be loaded in-app or with an external application
     * @param url the url for which to check
     * @return true for in-app loading, false otherwise
     */
    public boolean shouldOpenUrlLocally(String url) {
        // Ignores the url and returns the constructor flag for every link; subclasses can decide
        // per url.
        return m_local;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;

        // The "http" test also matches https. Data and about urls always stay in the WebView, and
        // every other scheme always goes to an external app.
        if (!url.startsWith("data") && !url.startsWith("about") && (!url.startsWith("http") || !shouldOpenUrlLocally(url))) {
            IntentUtils.startIntent(view.getContext(), url); // Opens all but data, about and locally handled http urls with an external application
            result = true;
        }

        return result;
    }

}
