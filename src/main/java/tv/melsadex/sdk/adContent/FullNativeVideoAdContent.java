/*
 * Adds click-through handling to native video content. Once a video's data is loaded, it builds a
 * Chrome Custom Tabs manager for the click-through URL. Opening a URL prefers that tab and falls
 * back to the SDK's browser activity. Callers connect and disconnect the tab service through the
 * two helper methods, and releasing countdowns also disconnects it.
 */
package tv.melsadex.sdk.adContent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import tv.melsadex.sdk.adContainer.activity.BrowserActivity;
import tv.melsadex.sdk.adServer.adData.AdContentData;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.util.CompatibilityUtils;
import tv.melsadex.sdk.util.chromeTabs.ChromeCustomManager;

public class FullNativeVideoAdContent extends NativeVideoAdContent {

    protected ChromeCustomManager chromeCustomManager;

    public FullNativeVideoAdContent(Activity activity, MelsadexConfiguration configuration) {
        super(activity, configuration);

    }

    @Override
    public void loadVideo(AdContentData adContentData, boolean loadPlayer) {
        super.loadVideo(adContentData, loadPlayer);
        // The manager is built only when the click-through URL is non-empty, using the configured
        // transition, action-bar colour and title visibility.
        if (!TextUtils.isEmpty(this.adContentData.getClickThroughUrl())) {
            chromeCustomManager = new ChromeCustomManager(activity, this.adContentData.getClickThroughUrl(),
                    getMelsadexConfiguration().activityTransition, getMelsadexConfiguration().actionBarBackgroundColor, getMelsadexConfiguration().isTitleHidden);
        }
    }

    public void connectChromeCustomTab() {
        if (chromeCustomManager != null) {
            chromeCustomManager.connect();
        }
    }

    public void disconnectChromeCustomTab() {
        if (chromeCustomManager != null) {
            chromeCustomManager.disconnect();
        }
    }

    @Override
    public void releaseCountdowns(){
        super.releaseCountdowns();
        if (chromeCustomManager != null) {
            chromeCustomManager.disconnect();
        }
    }

    @Override
    protected void startBrowser(Context context, String url) {

        if (context == null) {
            return;
        }

        // The custom tab is used only if all three hold: the device supports it, the tab service
        // is connected, and the configuration does not disable it; otherwise the browser activity
        // is started with the URL and the ad content id as extras.
        if (CompatibilityUtils.supportsChromeCustomTabs(this.context) && chromeCustomManager.isConnected() && !getMelsadexConfiguration().disableChromeCustomTab) {
            chromeCustomManager.launchUrl();
        } else {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("extra_url", url);
            intent.putExtra("open_show_back", true);
            intent.putExtra("open_show_forward", true);
            intent.putExtra("open_show_refresh", true);
            intent.putExtra("adcontent_id", adContentId);
            // this.context is the application context, and starting an activity from outside an
            // activity requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);

        }
    }
}
