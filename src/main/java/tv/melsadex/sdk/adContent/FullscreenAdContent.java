/*
 * Adapts full native video content to a fullscreen presentation that always reports itself as
 * fullscreen. Before the parent loads a video, loading rewrites "threshold" launch and pause
 * behaviours to "auto". Attaching to a container prepares playback if the player is not prepared
 * yet. Resuming, pausing and releasing countdowns act only for VAST creatives. Closing and
 * collapsing notify the player listener around releasing countdowns, and a collapse reports the
 * share of the video played as a percentage.
 */
package tv.melsadex.sdk.adContent;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContent.util.CountdownManager;
import tv.melsadex.sdk.adServer.adData.AdContentData;

public class FullscreenAdContent extends FullNativeVideoAdContent {

    private BitmapDrawable thumbnail;

    @Override
    public void loadVideo(AdContentData adContentData, boolean loadPlayer) {
        // The ad data is changed before super.loadVideo, so the parent receives "auto" for both
        // behaviours.
        if (adContentData.getContentBehaviors().getLaunchBehavior().equals("threshold")) {
            adContentData.getContentBehaviors().setLaunchBehavior("auto");
        }
        if (adContentData.getContentBehaviors().getPauseBehavior().equals("threshold")) {
            adContentData.getContentBehaviors().setPauseBehavior("auto");
        }

        super.loadVideo(adContentData, loadPlayer);

        // Picasso fetches the resource without storing it in the memory cache and without checking
        // the disk cache.
        if (getAdContentData().getAdId() != null) {
            Picasso.with(context)
                    .load(getAdContentData().getAdId())
                    .memoryPolicy(MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .fetch();
        }
    }

    @Override
    public void attachToContainer(ViewGroup container) {
        // The layout is marked visible before the parent attaches, and preparation is skipped when
        // the player state is already prepared.
        onLayoutChanged(true);
        super.attachToContainer(container);
        if (!playerState.isPrepared()) {
            super.prepareForPlayback();
        }
    }

    @Override
    public void resumeVideo() {
        // Only VAST creatives reach the parent resume, and any other type is a no-op; pauseVideo
        // below follows the same rule.
        switch (adContentData.getCreativeDataType()) {
            case CreativeDataVast:
                super.resumeVideo();
                break;
            default:
                break;
        }
    }

    @Override
    public void pauseVideo() {
        switch (adContentData.getCreativeDataType()) {
            case CreativeDataVast:
                super.pauseVideo();
                break;
            default:
                break;
        }
    }

    @Override
    public void releaseCountdowns() {
        // The thumbnail is cleared for every creative type, but countdowns and the custom tab are
        // released only for VAST; null ad data skips the switch.
        setThumbnail(null);
        if (adContentData != null) {
            switch (adContentData.getCreativeDataType()) {
                case CreativeDataVast:
                    super.releaseCountdowns();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isFullscreenContent() {
        return true;
    }

    public BitmapDrawable getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(BitmapDrawable thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public void requestClose() {
        ConsoleLog.d("FullscrenAdContent", "requestClose");
        // The order is will-dismiss, release countdowns, external "collapse" action, then
        // did-dismiss with false.
        if (listener != null) {
            listener.melsadexVideoWillDismissFullscreen();
        }
        releaseCountdowns();
        if (externalListener != null) {
            externalListener.onAdContentAction("collapse");
        }
        if (listener != null) {
            listener.melsadexVideoDidDismissFullscreen(false);
        }
    }

    @Override
    public void showEndScreen() {
        // The "endscreen" action is sent even when the end screen is already visible; the view and
        // the countdown are set up only when it is not.
        if (externalListener != null) {
            externalListener.onAdContentAction("endscreen");
        }

        if (videoView != null && !videoView.endScreenIsVisible()) {

            videoView.showEndScreen();

            // A countdown is created only when none exists or the last one finished, so repeated
            // calls do not start overlapping countdowns.
            if (endScreenCountdownManager == null || endScreenCountdownManager.isFinished()) {
                endScreenCountdownManager = new CountdownManager(videoView.getEndScreen().getCountDown(), videoView.getEndScreen().getDonutProgress(), endScreenCountdownListener);
            }
        }
    }

    @Override
    protected void replayVideo() {
        super.replayVideo();
        if (videoView != null) {
            if (videoView.getSoundButton() != null) {
                videoView.getSoundButton().setVisibility(View.GONE);
            }
            if (videoView.getCloseButton() != null) {
                videoView.getCloseButton().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void skipVideo() {
        ConsoleLog.v("FullscrenAdContent", "requestSkip");
        super.skipVideo();
    }

    /**
     * Unused methods for fullscreen
     */

    @Override
    public void onLayoutChanged(boolean viewVisible) {

    }

    protected FullscreenAdContent() {
        super(null, null);
    }

    @Override
    public void notifyWillExpand() {
        listener.melsadexVideoWillExpand();
    }

    @Override
    public void notifyDidExpand() {
        listener.melsadexVideoDidExpand();
    }

    @Override
    public void notifyWillCollapse() {
        listener.melsadexVideoWillCollapse();
    }

    @Override
    public void notifyDidCollapse() {
        if (player != null) {
            // Dividing by 1000 and raising zero or less to 1 keeps the divisor positive. For
            // example, a duration of 30000 gives 30, and 15 played seconds yields 15 * 100 / 30 =
            // 50.
            int duration = (int) player.getDuration() / 1000;
            if (duration <= 0) {
                duration = 1;
            }
            int ratio = (playedSeconds * 100) / duration;
            listener.melsadexVideoDidCollapse(ratio);
        } else {
            listener.melsadexVideoDidCollapse(0);
        }
        releaseCountdowns();
    }

    @Override
    public void resetState() {

    }

    @Override
    public void onAdShown() {

    }

    @Override
    public void onAdHidden() {

    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onPlayerStarted() {
        super.onPlayerStarted();
        // Impressions and the creative view are sent after the parent's start handling, on each
        // call.
        adContentData.sendImpressions(context);
        adContentData.sendCreativeView(context);
    }

    @Override
    public void onPlayerLoaded() {
        ConsoleLog.v("FullscrenAdContent", "nativeVideoPlayerIsLoaded");

        if (listener != null) {
            listener.melsadexVideoDidLoad();
        }
    }

    @Override
    public void onPlayerTouched(boolean fromAdControlButtons) {
        ConsoleLog.v("FullscrenAdContent", "nativeVideoPlayerDidTouch");

        // Touches act only outside fullscreen: a visible end screen loses its countdown, and
        // otherwise a "click" behaviour with a URL stops playback before opening it.
        if (!fullscreen) {
            if (videoView != null && videoView.endScreenIsVisible()) {
                videoView.getEndScreen().removeCountdown();
            } else {
                //For CTA behavior "click" open the click provider url
                if (adContentData.getContentBehaviors().getClickBehavior().equals("click")) {
                    if (!TextUtils.isEmpty(adContentData.getClickThroughUrl())) {
                        stopPlayback();
                        openUrl(adContentData.getClickThroughUrl(), fromAdControlButtons, true);
                    }
                }
            }
        }

    }

    @Override
    public void onPlayerReady() {
        super.onPlayerReady();
    }

    @Override
    public void onProgress(long progress) {
        super.onProgress(progress);
    }
}
