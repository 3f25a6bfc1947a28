/*
 * Abstract base for one piece of ad content that keeps its shared state in protected fields for
 * subclasses to read and update: the ad data, the activity and its application context, the
 * configuration, playback counters, the two countdown managers and the external listener.
 * Subclasses must supply playback start and stop and the reactions to player visibility, window
 * focus and layout changes. The other lifecycle hooks are empty defaults, to be overridden as
 * needed: app resume and pause, expand, shown, hidden, clicked, completed, skipped, and countdown
 * binding.
 */
package tv.melsadex.sdk.adContent;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import tv.melsadex.sdk.adContent.util.CountdownListener;
import tv.melsadex.sdk.adContent.util.CountdownManager;
import tv.melsadex.sdk.adServer.adData.AdContentData;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;

public abstract class AdContent implements AdContentInterface {

    protected AdContentData adContentData;
    protected Context context;
    protected Activity activity;
    protected MelsadexConfiguration configuration;
    protected PlaybackControl playbackControl;
    protected long lastTrackedTime;
    protected int lastTrackedSeconds;
    protected int playedSeconds;
    protected CountdownManager closeCountdownManager;
    protected CountdownManager endScreenCountdownManager;
    protected ExternalAdContentListener externalListener;
    protected int adContentId;

    public enum PlaybackControl {
        EXTERNAL,
        AUTOMATIC
    }

    /**
     * The possible placement ad types.
     */
    public enum PlacementAdType {
        PlacementAdTypeBanner, PlacementAdTypeInterstitial, PlacementAdTypeTab, PlacementAdTypeNativeVideo;

        @Override
        public String toString() {
            // Every constant has its own case below, so this default is returned for none of them.
            String ret = "unknown";
            switch (this) {
                case PlacementAdTypeBanner:
                    ret = "Banner";
                    break;
                case PlacementAdTypeInterstitial:
                    ret = "Interstitial";
                    break;
                case PlacementAdTypeTab:
                    ret = "Tab";
                    break;
                case PlacementAdTypeNativeVideo:
                    ret = "NativeVideo";
                    break;
                default:
                    break;
            }
            return ret;
        }
    }

    /**
     * The activity must not be null, because its application context is read here and stored in
     * context, while the activity itself is kept in a separate field.
     */
    protected AdContent(Activity activity, MelsadexConfiguration configuration) {
        context = activity.getApplicationContext();
        this.activity = activity;
        this.configuration = configuration;
    }

    public abstract void onPlayerVisibilityChanged(boolean visible);

    public abstract void onWindowFocusChanged(boolean hasFocus);

    /**
     * Event fired when video layout change
     *
     * @param visible
     */
    public abstract void onLayoutChanged(boolean visible);

    public abstract void startPlayback();

    public abstract void stopPlayback();

    public AdContentData getAdContentData() {
        return adContentData;
    }

    public void setAdContentData(AdContentData adContentData) {
        this.adContentData = adContentData;
    }

    public MelsadexConfiguration getMelsadexConfiguration() {
        // When no configuration was given, each call builds a new default instance, so changes
        // made to the returned object are not kept.
        return configuration == null ? new MelsadexConfiguration() : configuration;
    }

    public void setAdContentId(int adContentId) {
        this.adContentId = adContentId;
    }

    public PlaybackControl getPlaybackControl() {
        return playbackControl;
    }

    /**
     * Called from different views throw player to release countdowns and timers
     */
    public void releaseCountdowns() {
        // Each manager is cancelled only if it was created; the fields keep their references
        // afterwards.
        if (closeCountdownManager != null) {
            closeCountdownManager.cancel();
        }
        if (endScreenCountdownManager != null) {
            endScreenCountdownManager.cancel();
        }
    }

    public void onAppResumed() {

    }

    public void onAppPaused() {

    }

    public void bindSkipCountdown(TextView durationTextView, final CountdownListener listener) {

    }

    public void bindCloseCountdown(final TextView countdownTextView, final CountdownListener listener) {
    }

    public void notifyWillExpand() {}

    public void notifyDidExpand() {}

    public void onAdShown() {}

    public void onAdHidden() {}


    public void onAdClicked() {
    }

    public void onAdCompleted() {
    }

    public void onAdSkipped() {
    }
}
