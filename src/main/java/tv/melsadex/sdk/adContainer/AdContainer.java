package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.AdContentRegistry;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;

public abstract class AdContainer implements AdContainerInterface, TouchEventListener {

    // Context to get the Window Manager
    protected Context context;

    /**
     * Callbacks to handle the different events triggered by the AdContainer
     *
     * @see tv.melsadex.sdk.adContainer.AdContainerCallbacks
     */
    protected AdContainerCallbacks callbacks;

    protected WindowManager windowManager;

    protected Display display;

    // Boolean to know if the AdContainer ad content is visible for the user
    protected boolean visible;
    /**
     * Set by resume() and never cleared in this class. It decides whether setAdContent refreshes
     * playback right away.
     */
    private boolean foreground = false;

    // Boolean to know if the AdContainer is ready
    protected boolean ready;

    // Optimal height of the AdContainer
    protected int optimalHeight;

    protected boolean slotReached;

    // Configuration of the AdContainer
    protected MelsadexConfiguration configuration;

    // The adContent and its Id
    private AdContent adContent;
    protected Integer adContentId;

    /**
     * AdContainer constructor
     *
     * @param context The context to get the Window Manager
     * @param callbacks The callback to handle the AdContainer events
     */
    protected AdContainer(Context context, AdContainerCallbacks callbacks, MelsadexConfiguration configuration) {
        this.context = context;

        this.callbacks = callbacks;

        this.configuration = configuration;
    }

    /**
     * Registers the content and keeps the registry id, so removeAdContent can unregister it later
     * and the content knows its own id.
     */
    public void setAdContent(AdContent adContent) {
        this.adContentId = AdContentRegistry.addAdContent(adContent);
        adContent.setAdContentId(adContentId);
        this.adContent = adContent;
        // Reset so that the next updateVisibility call with true is seen as a change and reaches
        // the new content.
        visible = false;

        // Before resume() has been called, playback state is not refreshed here.
        if (foreground) {
            this.adContent.updatePlaybackState();
        }
    }

    public AdContent getAdContent() {
        return adContent;
    }

    public void removeAdContent() {
        if (this.adContentId != null) {
            ConsoleLog.d(AdContainer.class.getSimpleName(), "registry removeAdContent #" + Integer.toString(adContentId));
            AdContentRegistry.removeAdContent(adContentId);
        } else {
            ConsoleLog.d(AdContainer.class.getSimpleName(), "registry removeAdContent null mAdContentId. mAdContent:" + adContent);
        }
        // adContentId is kept, so getAdContentId still returns the removed id afterwards.
        adContent = null;
    }

    public Integer getAdContentId() {
        return adContentId;
    }

    /**
     * Check if the visibility of the AdContainer changed
     *
     * @param visible Boolean checked to know if the visibilityHasChanged
     * @return Boolean, true if the visibility has changed, false otherwise
     */
    private boolean hasVisibilityChanged(boolean visible) {
        return this.visible != visible;
    }

    /**
     * Updates the visibility of the AdContainer if the visibility changed
     *
     * @param visible Boolean checked to know if the visibility has changed
     * @param forceUpdate Forces the update even if the visibility has not changed
     */
    protected void updateVisibility(boolean visible, boolean forceUpdate) {
        // With no content nothing is stored, so the next call still compares against the old
        // visible value.
        if ((hasVisibilityChanged(visible) || forceUpdate) && getAdContent() != null) {
            getAdContent().setVisible(visible);
            this.visible = visible;
        }
    }

    public void clean() {

    }

    public void resume() {
        foreground = true;

        // Fullscreen content is not refreshed on resume.
        if (getAdContent() != null && !getAdContent().isFullscreen())
            getAdContent().updatePlaybackState();
    }

    public abstract void addViewListener();
}
