package tv.melsadex.sdk.adContent;

/**
 * Callbacks from NativeVideoAdContent. melsadexVideoDidCollapse reports a percentage from whole
 * seconds played, or 0 for VPAID or no player. melsadexVideoDidDismissFullscreen(true) marks a
 * skip made in fullscreen and is followed by WillStop, DidStop and RequestHideContainer.
 * melsadexVideoDidFailPlayingVideo also fires when no player could be created.
 */
public interface NativeVideoAdContentListener {

    /**
     * the player will load the video
     */
    public void melsadexVideoWillLoad();

    /**
     * the player did load the video
     */
    public void melsadexVideoDidLoad();


    /**
     * Player did fail to load video
     * @param exception
     */
    public void melsadexVideoDidFailPlayingVideo(Exception exception);

    /**
     * the player will display the container
     */
    public void melsadexVideoRequestShowContainer();

    /**
     * the player will hide the container
     */
    public void melsadexVideoRequestHideContainer();

    /**
     * the player will start expanding
     */
    public void melsadexVideoWillExpand();

    /**
     *  the player did expand
     */
    public void melsadexVideoDidExpand();

    /**
     * The player will start collapse
     */
    public void melsadexVideoWillCollapse();

    /**
     * the player did collapse
     * @param percentReach percentage of the video played
     */
    public void melsadexVideoDidCollapse(int percentReach);


    /**
     * the player will start fullscreen
     */
    public void melsadexVideoWillEnterFullscreen();

    /**
     *  the player did start fullscreen
     */
    public void melsadexVideoDidEnterFullscreen();

    /**
     * the player will end fullscreen
     */
    public void melsadexVideoWillDismissFullscreen();

    /**
     *  the player did end fullscreen
     */
    public void melsadexVideoDidDismissFullscreen(boolean skipped);

    /**
     *  the player did close browser on fullscreen
     */
    public void melsadexVideoDidCloseBrowser();

    /**
     * The player did resume playback
     */
    public void melsadexVideoDidResume();

    /**
     * The player did start playback
     */
    public void melsadexVideoDidStart();


    /**
     * The player will stop playback
     */
    public void melsadexVideoWillStop();

    /**
     *  the player did stop  playback
     */
    public void melsadexVideoDidStop();

    /**
     * The player did pause
     */
    public void melsadexVideoDidPause();

    /**
     * the player did mute audio
     */
    public void melsadexVideoDidMute();

    /**
     * the player did unmute audio
     */
    public void melsadexVideoDidUnmute();

    /**
     *  the player did open browser (click)
     */
    public void melsadexVideoDidOpenBrowser();

    /**
     * the player did skip video
     */
    public void melsadexVideoDidSkip();

    /**
     * the player is ready and did attached view
     */
    public void melsadexVideoIsReady();


    /**
     * the player surface was destroyed
     */
    public void melsadexVideoSurfaceDestroyed();


}
