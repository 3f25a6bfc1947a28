/*
 * Shows a web page inside the app. The address comes from the URL extra of the launching intent,
 * and the toolbar title follows the page title. If the page navigates to the exact URL in the
 * REDIRECT extra, that load is stopped and the activity finishes with RESULT_OK. The back key
 * first steps back through the WebView history before closing. A toolbar action hands the current
 * page to the platform. The activity's pause, resume and destroy calls are passed on to the
 * WebView kept in m_webview.
 */
package com.solvarex.appygeekchina.widget;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.ext.app.Activity;
import android.ext.preference.Preferences;
import android.ext.support.TintManager;
import android.ext.util.Config;
import android.ext.view.WindowUtils;
import android.ext.webkit.DefaultWebViewClient;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.solvarex.appygeekchina.R;

public class InternalBrowser extends Activity {

    private WebView m_webview;

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] cache) {
        setTitle(getString(R.string.loading));
        if (isNightMode()) {
            // Set before setContentView so the night theme applies to the views created here.
            setTheme(R.style.Theme_Black);
        }
        WebView webview = new WebView(this);
        setContentView(webview);
        int elevation = getResources().getDimensionPixelOffset(R.dimen.action_bar_elevation);
        getSupportActionBar().setElevation(elevation);
        // Below API level 21, where view elevation has no effect, a content overlay is added
        // instead.
        if (Config.API_LEVEL < 21) {
            WindowUtils.addContentOverlay(this, 0);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        toolbar.setNavigationIcon(TintManager.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha, R.attr.windowTitleButtonColor));
        Bundle extras = getIntent().getExtras();
        String url = extras.getString("browser.intent.extra.URL");
        // If this is null, url.equals(redirect) is never true, so every load gets the default
        // handling.
        final String redirect = extras.getString("browser.intent.extra.REDIRECT");
        // WebView
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new DefaultWebViewClient(true) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Resets the title to the loading text on each navigation until the new page
                // reports its own title.
                setTitle(getString(R.string.loading));
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                setTitle(view.getTitle());
                super.onPageFinished(view, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overridden;
                // Requires an exact string match; any difference in query or trailing slash loads
                // normally.
                if (url.equals(redirect)) {
                    onRedirect();
                    overridden = true;
                } else {
                    overridden = super.shouldOverrideUrlLoading(view, url);
                }
                return overridden;
            }
        });
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setBuiltInZoomControls(true);
        // On-screen zoom buttons appear only on devices without multitouch, where pinch zoom
        // cannot be used.
        webview.getSettings().setDisplayZoomControls(!isMultitouchSupported());
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
        webview.loadUrl(url);
        // Stored last; the lifecycle and menu methods below rely on this reference.
        m_webview = webview;
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_webview.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_webview.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is released after the superclass has run its own teardown.
        m_webview.destroy();
    }

    private boolean isMultitouchSupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    public boolean isNightMode() {
        return Preferences.getSharedPreferences(this).getBoolean("night", false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // The item is pinned to the toolbar and tinted with the title button color.
        item = menu.add(1, R.id.browse, 0, R.string.options_browse);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(TintManager.getDrawable(this, R.drawable.ic_btn_browse, R.attr.windowTitleButtonColor));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            // Browse
            case R.id.browse:
                // Uses getUrl, so the page the user has navigated to is opened, not the URL the
                // activity started with.
                Activity.platformRequest(this, m_webview.getUrl());
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /*
     * Redirection
     */

    private void onRedirect() {
        // RESULT_OK tells the caller that the redirect URL was reached. Other exits use the
        // default result.
        setResult(RESULT_OK);
        finish();
    }

    /*
     * Navigation
     */

    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // When no history is left, the normal back handling closes the activity.
        if (m_webview.canGoBack()) {
            m_webview.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
