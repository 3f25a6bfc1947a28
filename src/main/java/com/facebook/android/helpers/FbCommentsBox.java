/*
 * Shows the comments plugin for a page in an AlertDialog that holds a WebView. Callers set an app
 * id and the page before calling show, which throws IllegalStateException if either is missing.
 * show loads either the constructor's base URL with query parameters appended or, when that URL is
 * null, an inline HTML page that loads the JavaScript SDK and renders an fb-comments element.
 * Popup windows the page opens get their own WebView in a separate Dialog, which is dismissed when
 * the page closes the window.
 */
package com.facebook.android.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.ext.util.Config;
import android.ext.webkit.DefaultWebViewClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.solvarex.appygeekchina.R;

import java.util.Locale;

public class FbCommentsBox {
    private Context m_context;
    /**
     * Base endpoint from the constructor; null makes show use the inline HTML page.
     */
    private String m_url;
    private String m_appId = null;
    /**
     * Page whose comments are shown; setUrl sets it and show requires it.
     */
    private String m_href = null;
    private int m_width = 400;
    private int m_numPosts = 10;
    /**
     * Along with m_orderBy and m_numPosts, this is used only by the inline HTML page, and no
     * setter changes it.
     */
    private String m_colorScheme = "light";
    private String m_orderBy = "social";
    private Locale m_locale = Locale.getDefault();
    /**
     * Picks the popup dialog theme and is passed to the plugin as the mobile flag.
     */
    private boolean m_mobile = true;
    private OnDismissListener m_listener;

    public FbCommentsBox(Context context, String url) {
        m_context = context;
        m_url = url;
    }

    public void setApplicationId(String appId) {
        m_appId = appId;
    }

    /**
     * Sets the commented page m_href, not the base endpoint m_url from the constructor.
     */
    public void setUrl(String url) {
        m_href = url;
    }

    public void setWidth(int width) {
        m_width = width;
    }

    public void setNumPosts(int numPosts) {
        m_numPosts = numPosts;
    }

    public void setMobile(boolean mobile) {
        m_mobile = mobile;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        m_listener = listener;
    }

    public void show() {
        if (m_appId == null) {
            throw new IllegalStateException("Application ID is not set");
        }

        if (m_href == null) {
            throw new IllegalStateException("URL is not set");
        }

        final WebView webview = new WebView(m_context);

        // setAcceptThirdPartyCookies exists only from API 21, so older versions skip it.
        if (Config.API_LEVEL >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        AlertDialog dlg = builder.setTitle(m_context.getString(R.string.dialog_comments_title))
                .setView(getEditableWebView(webview))
                .setNegativeButton(R.string.close, new AlertDialog.OnClickListener() {
                    // The button has no action of its own; the dialog still dismisses on click,
                    // which fires m_listener if set.
                    public void onClick(DialogInterface dialog, int which) {}
                 })
                .create();

        // Keeps the keyboard hidden at first and pans the window instead of resizing it when the
        // keyboard opens.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (m_listener != null) {
            dlg.setOnDismissListener(m_listener);
        }

        dlg.show();

        // Clients and settings are applied before loadUrl or loadDataWithBaseURL, so they are in
        // place for the first page.
        webview.setWebViewClient(new DefaultWebViewClient(true));
        webview.setWebChromeClient(new WebChromeClient() {
            // Holds only the latest popup dialog; a second onCreateWindow replaces the reference,
            // so onCloseWindow dismisses only that one.
            private Dialog m_dlg;

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Context context = m_context;
                final WebView webview = new WebView(context);

                if (Config.API_LEVEL >= 21) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
                }

                webview.setWebViewClient(new DefaultWebViewClient(true));
                webview.setWebChromeClient(this);
                webview.getSettings().setJavaScriptEnabled(true);
                webview.getSettings().setSupportMultipleWindows(true);
                webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                // Show the popup window in its own dialog
                m_dlg = new Dialog(m_context, m_mobile ?  R.style.Theme : 0) {
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        // requestWindowFeature has to run before content is added, so the WebView
                        // is added after it.
                        requestWindowFeature(Window.FEATURE_NO_TITLE);
                        addContentView(webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                };
                m_dlg.show();

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(webview);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                try {
                    // Any exception from dismissing is ignored.
                    m_dlg.dismiss();
                } catch (Exception ignore) {
                    // Swallow any exceptions
                }
            }
        });

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        if (m_url != null) {
            // Only the href is encoded, and each parameter starts with &, so m_url must already
            // carry a query. Example: app id 42, href a/b?c, width 400 and locale en_US append
            // &app_id=42&url=a%2Fb%3Fc&width=400&locale=en_US&mobile=true.
            String url = m_url + "&app_id=" + m_appId + "&url=" + Uri.encode(m_href) + "&width=" + m_width + "&locale=" + m_locale + "&mobile=" + m_mobile;
            webview.loadUrl(url);
        } else {
            // Fills the placeholders in order: locale, app id, href, width, post count, colour
            // scheme, order and mobile flag.
            String html = String.format(
                  "<html>\n"
                + "<head>\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n"
                + "</head>\n"
                + "<body>\n"
                + "<div id=\"fb-root\"></div>\n"
                + "<script>(function(d, s, id) {\n"
                + "var js, fjs = d.getElementsByTagName(s)[0];\n"
                + "if (d.getElementById(id)) return;\n"
                + "js = d.createElement(s); js.id = id;\n"
                + "js.src = \"//connect.facebook.net/%s/all.js#xfbml=1&appId=%s\";\n"
                + "fjs.parentNode.insertBefore(js, fjs);\n"
                + "}(document, 'script', 'facebook-jssdk'));</script>\n"
                + "<div class=\"fb-comments\" data-href=\"%s\" data-width=\"%s\" data-num_posts=\"%s\" data-colorscheme=\"%s\" data-order_by=\"%s\" data-mobile=\"%s\"></div>\n"
                + "</body>\n"
                + "</html>",

                m_locale, m_appId, m_href, m_width, m_numPosts, m_colorScheme, m_orderBy, m_mobile);

            // Using m_href as the base URL gives the page that origin, and the protocol-relative
            // script URL takes its scheme from it.
            webview.loadDataWithBaseURL(m_href, html, "text/html", "utf-8", null);
        }
    }

    /**
     * Returns the dialog content: a FrameLayout with the WebView added first and then an EditText
     * set to GONE.
     */
    private View getEditableWebView(WebView webview) {
        FrameLayout layout = new FrameLayout(m_context);
        layout.addView(webview);

        // Hidden input field placed next to the web view
        EditText input = new EditText(m_context);
        input.setVisibility(View.GONE);
        layout.addView(input);

        return layout;
    }
}
