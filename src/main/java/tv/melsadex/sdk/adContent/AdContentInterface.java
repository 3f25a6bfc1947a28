package tv.melsadex.sdk.adContent;

import android.view.ViewGroup;

import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayer;

/**
 * The contract the container uses to drive ad content: attach, fullscreen and mute state, collapse
 * notices, the end screen, and close requests.
 */
public interface AdContentInterface {

    /**
     * Request content to close
     */
    void requestClose();

    /**
     * Notify the ad content it will collapse
     */
    void notifyWillCollapse();

    /**
     * Notify the ad content did collapse
     */
    void notifyDidCollapse();

    /**
     * Reset content state
     */
    void resetState();

    /**
     * Attach content to ViewGroup container
     *
     * @param container
     */
    void attachToContainer(ViewGroup container);

    /**
     * Set a listener on content events
     *
     * @param listener
     */
    void setExternalListener(ExternalAdContentListener listener);

    void setMuted(boolean enabled);

    /**
     * Notify ad content that its size is fullscren
     *
     * @param size True if it is fullscreen
     */
    void setFullscreen(boolean size);

    void setClosed(boolean enabled);

    ViewGroup getContainer();

    /**
     * Showing the endscreen and starting the countdown to hide it
     */
    void showEndScreen();

    /**
     * @return True if the content is playing
     */
    boolean isPlaying();

    /**
     * @return True if content has played all the media
     */
    boolean isCompleted();

    /**
     * @return True if content is displayed fullscrenn
     */
    boolean isFullscreenContent();

    MelsadexVideoPlayer getVideoPlayer();
}
