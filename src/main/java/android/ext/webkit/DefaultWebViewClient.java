package android.ext.webkit;

import android.ext.content.IntentUtils;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DefaultWebViewClient extends WebViewClient {

    private static final String[] RESOURCES_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".ico"};

    private boolean m_loading = false;
    private boolean m_local;


    /**
     * Instanciates a new DefaultWebViewClient object
     * @param localBrowsing true for local browsing, false for remote browsing
     */
    public DefaultWebViewClient(boolean localBrowsing) { m_local = localBrowsing; }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        m_loading = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        m_loading = false;
    }

    private boolean isLoading() {
        return m_loading;
    }

    private static final boolean isResource(String url) {
        boolean found = false;

        for (String ext : RESOURCES_EXTENSIONS)
            if (url.endsWith(ext)) {
                found = true;
                break;
            }

        return found;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url); // Subresources always load in-app; navigations are handled by shouldOverrideUrlLoading
    }


    /**
     * Indicates whether url should be loaded in-app or with an external application
     * @param url the url for which to check
     * @return true for in-app loading, false otherwise
     */
    public boolean shouldOpenUrlLocally(String url) {
        return m_local;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;

        if (!url.startsWith("data") && !url.startsWith("about") && (!url.startsWith("http") || !shouldOpenUrlLocally(url))) {
            IntentUtils.startIntent(view.getContext(), url); // Opens all but data, about and locally handled http urls with an external application
            result = true;
        }

        return result;
    }

}
