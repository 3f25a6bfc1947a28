package tv.melsadex.sdk.adContent;

/**
 * Receives content events. onAdContentAction carries an action name, for example "collapse" or
 * "endscreen" from FullscreenAdContent.
 */
public interface ExternalAdContentListener {

    /**
     * Called when content did execute look into listener tag
     * @param listener
     */
    void onAdContentAction(String listener);

    /**
     * Called when content has been loaded and is ready to play
     */
    void onAdContentLoaded();

    /**
     * Called when content is closed
     */
    void onAdContentClosed();
}
