/*
 * Runs one native video ad. loadVideo gets a player from MelsadexVideoPlayerFactory and gives it
 * the main video URL, and setView wires the AdContentVideoView controls to onClick and attaches
 * the view to that player. The player reports back through the MelsadexVideoPlayerListener
 * callbacks, which fire tracking calls on adContentData, update the view and forward events to the
 * NativeVideoAdContentListener. A shared PlayerState decides when playback actually begins, while
 * the flags finished, skipped, closed and fullscreen decide which later requests still act. Two
 * countdowns run alongside: one makes the close button clickable, the other closes the ad when an
 * auto-closing end screen times out.
 */
package tv.melsadex.sdk.adContent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.activity.BrowserActivity;
import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayer;
import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayerFactory;
import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayerListener;
import tv.melsadex.sdk.adContent.ui.view.AdContentVideoView;
import tv.melsadex.sdk.adContent.util.CountdownListener;
import tv.melsadex.sdk.adContent.util.CountdownManager;
import tv.melsadex.sdk.adServer.adData.AdContentData;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;

/**
 * AdContent for native video
 */
public class NativeVideoAdContent extends AdContent implements View.OnClickListener, MelsadexVideoPlayerListener {

    private static final String TAG = "NativeVideoAdContent";

    /**
     * Native video ad content listener
     */
    protected NativeVideoAdContentListener listener;
    /**
     * Melsadex video Player
     */
    protected MelsadexVideoPlayer player;
    /**
     * the video view
     */
    protected AdContentVideoView videoView;
    /**
     * Player state
     */
    protected PlayerState playerState;
    /**
     * boolean indicating the player has been paused
     */
    private boolean paused;
    /**
     * boolean indicating a resume is pending.
     */
    private boolean resumePending;
    /**
     * Is the video fullscreen ?
     */
    protected boolean fullscreen = false;
    /**
     * indicating the user skipped the ad
     */
    private boolean skipped = false;
    /**
     * Indicating the user close the ad
     */
    protected boolean closed = false;
    /**
     * indicating player is finished
     */
    private boolean finished;
    /**
     * Waiting for countdown to resume when countdownDelay value is here
     */
    private boolean waitingForCountdown = false;
    /**
     * Is the video muted when goes in fullscreen ?
     */
    private boolean muted = false;
    /**
     * is the container ready to display ad
     */
    protected boolean containerReady = true;

    /**
     * CountDown listener for close button
     */
    private CountdownListener closeCountdownListener = new CountdownListener() {
        @Override
        @TargetApi(12)
        public void onCountdownFinished() {
            // Runs when the close countdown ends; its only effect is to make the close button
            // clickable, and it does nothing if no view or close button is bound yet.
            if (null != videoView && null != videoView.getCloseButton()) {
                videoView.getCloseButton().configureClickableButton(true);
            }
        }
    };

    /**
     * CountDown listener for endScreen
     */
    protected CountdownListener endScreenCountdownListener = new CountdownListener() {
        @Override
        @TargetApi(12)
        public void onCountdownFinished() {
            // An end-screen timeout goes through countdownEndScreenFinished, which closes the ad
            // with requestClose.
            countdownEndScreenFinished();
        }
    };

    public NativeVideoAdContent(Activity activity, MelsadexConfiguration configuration) {
        super(activity, configuration);
        // PlayerState keeps a reference to this content; the same instance is reused, since reset
        // and skipVideo call stop on it rather than replacing it.
        playerState = new PlayerState(this);
    }


    /**
     * Need to be override in descendant to reset playing state according to type of video player
     */
    protected void resetState() {
        // Clears the per-playback flags; reset calls this last, so an override runs after the
        // player has been released and the counters zeroed.
        paused = false;
        resumePending = false;
        finished = false;
        closed = false;
    }

    public void setListener(NativeVideoAdContentListener listener) {

        this.listener = listener;
    }

    @Override
    public void setContainerReady(boolean value) {
        // While this is false, requestResume logs a warning and does nothing; reset and
        // replayVideo set it back to true.
        containerReady = value;
    }

    /**
     * Load the native video player according to the type of AdContent
     *
     * @param autoplay boolean indicating if the player must start playback when loaded
     */
    public void loadVideo(AdContentData data, boolean autoplay) {
        // The will-load event goes out before the data is stored, so a listener sees it even if
        // the player then fails to instantiate.
        if (null != listener) {
            listener.melsadexVideoWillLoad();
        }
        setAdContentData(data);
        // Every creative type, unknown ones included, falls through to default, so simple and VAST
        // creatives build the player the same way.
        switch (data.getCreativeDataType()) {
            case CreativeDataSimple:
            case CreativeDataVast:
            default:
                // The factory may return null; that is reported as a playback failure and player
                // stays null, so later calls that test player do nothing.
                player = MelsadexVideoPlayerFactory.create(activity, getAdContentData().getPlayerSize(), this, autoplay);
                if (player == null) {
                    if (null != listener) {
                        listener.melsadexVideoDidFailPlayingVideo(new InstantiationException("Unable to instantiate player"));
                    }

                } else {
                    // A start mode of "auto" turns auto start on even when the autoplay argument
                    // was false; otherwise only the autoplay value given to the factory applies.
                    if (data.getContentBehaviors().getStartMode().equals("auto")) {
                        player.setAutoStart(true);
                    }
                    // The player is initialized and prepared before the main video URL is set;
                    // nativeVideoPlayerIsLoaded later reports that loading finished.
                    player.initialize();
                    player.prepare();
                    player.setVideoUrl(data.getContentValues().getVideo().mMain);

                }
                break;
        }
    }


    /**
     * Set the inner view associate with the AdContent
     *
     * @param adContentView layout containing MelsadexVideoPlayerView
     */
    @Override
    public void setView(ViewGroup adContentView) {
        ConsoleLog.d(TAG, "setView");
        // Only an AdContentVideoView gets its controls bound; any other ViewGroup is still
        // attached to the player below, but no buttons respond.
        if (adContentView instanceof AdContentVideoView) {
            videoView = (AdContentVideoView) adContentView;

            AdContentVideoView videoView = (AdContentVideoView) adContentView;
            // Each control is optional in the layout, so each is null-checked before this class
            // becomes its click listener; onClick tells them apart by resource id.
            if (videoView.getSoundButton() != null) {
                videoView.getSoundButton().setOnClickListener(this);
            }
            if (videoView.getCloseButton() != null) {
                videoView.getCloseButton().setOnClickListener(this);
            }
            if (videoView.getCallToActionButton() != null) {
                videoView.getCallToActionButton().setOnClickListener(this);
            }
            if (videoView.getCredits() != null) {
                videoView.getCredits().setOnClickListener(this);
            }
            if (videoView.getEndScreen() != null) {
                videoView.getEndScreen().setReplayClickListener(this);
            }
            if (videoView.getEndScreen() != null) {
                videoView.getEndScreen().setCallClickListener(this);
            }
            if (videoView.getPlaybutton() != null) {
                videoView.getPlaybutton().setOnClickListener(this);
            }


            // startCloseCountdown builds the countdown without a view when no close button is
            // bound yet; its countdown view is registered here, once, and if the countdown already
            // ran out the button is simply shown.
            if (closeCountdownManager != null && videoView.getCloseButton() != null &&
                    !closeCountdownManager.isRegistered(videoView.getCloseButton().getCountDownView())) {

                videoView.getCloseButton().getCountDownView().setVisibility(View.VISIBLE);

                closeCountdownManager.register(videoView.getCloseButton().getCountDownView(), closeCountdownListener);
            } else if (closeCountdownManager != null && videoView.getCloseButton() != null && closeCountdownManager.isFinished()) {
                videoView.getCloseButton().showButton();
            }

        }

        // Attaching needs a player, so calling setView before loadVideo binds the controls but
        // leaves the view detached from playback.
        if (player != null) {
            player.attachView(activity, adContentView);
        }

        // Playback is checked again after the view is bound; prepareForPlayback does the same
        // after loading, so whichever of the two comes last runs a check with both in place.
        playerState.checkPlayback();

    }

    @Override
    public ViewGroup getView() {
        return videoView;
    }

    /**
     * Set the external listener
     *
     * @param listener
     */
    @Override
    public void setExternalAdContentListener(ExternalAdContentListener listener) {

        this.externalListener = listener;
    }


    /**
     * Called when endScreen has to be showed
     */
    @Override
    public void showEndScreen() {
        // The end screen is shown once; a second call while it is visible does nothing.
        if (videoView != null && !videoView.endScreenIsVisible()) {
            videoView.showEndScreen();
            // A new end-screen countdown is created only when none exists or the previous one
            // finished, so a running countdown is not restarted.
            if (endScreenCountdownManager == null || endScreenCountdownManager.isFinished()) {
                // With autoclose, the donut progress shows the countdown and its end calls
                // endScreenCountdownListener; without it the donut is hidden but keeps its layout
                // space (INVISIBLE, not GONE).
                if (videoView.getEndScreen().isAutoclose()) {
                    videoView.getEndScreen().getDonutProgress().setVisibility(View.VISIBLE);

                    endScreenCountdownManager = new CountdownManager(videoView.getEndScreen().getCountDown(), videoView.getEndScreen().getDonutProgress(), endScreenCountdownListener);
                } else {
                    videoView.getEndScreen().getDonutProgress().setVisibility(View.INVISIBLE);
                }
            }
        }


    }


    public void resumeVideo() {
        // Once finished is set, resume is ignored until replayVideo clears the flag.
        if (!finished) {
            if (null != player) {
                // A resume is tracked only after playback has started once, so the first play is
                // counted as a start by nativeVideoPlayerDidStartPlaying, not as a resume.
                if (playerState.isStarted()) {
                    adContentData.trackResume(activity);
                }
                // listener is called here without a null check, so setListener must come before
                // any resume.
                listener.melsadexVideoDidResume();
                player.play();

                // The vumeter animation on the sound button follows playback: it is turned on here
                // and off in pauseVideo.
                if (null != videoView && null != videoView.getSoundButton()) {
                    videoView.getSoundButton().setVumeterPlayback(true);
                }
            }

        }

    }

    /**
     * request the player to pause playback
     */
    public void pauseVideo() {
        if (player != null) {
            // Pause is tracked only while the player is actually playing, so repeated pause calls
            // record one event; player.pause is still called each time.
            if (player.isPlaying()) {
                adContentData.trackPause(activity);
            }
            player.pause();
        }
        if (null != videoView && null != videoView.getSoundButton()) {
            videoView.getSoundButton().setVumeterPlayback(false);
        }


    }


    @Override
    public void reset() {
        // The superclass resets first; the player is then released and dropped, so isPlaying and
        // isMuted return false until loadVideo builds a new one.
        super.reset();
        if (player != null) {
            player.release();
            player = null;
        }
        playerState.stop();
        // Progress and quartile counters return to zero, so a later playback tracks its seconds
        // and quartiles from the start.
        currentSecond = 0;
        nextQuartilePosition = 0;
        quartileCount = 0;
        skipped = false;
        closed = false;
        containerReady = true;
        muted = false;
        // resetState runs last, so a subclass override sees the player already released.
        resetState();
    }

    @Override
    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        } else {
            ConsoleLog.d(TAG, "#" + adContentId + " Null nativeVideoPlayer");
        }

        return false;
    }

    @Override
    public boolean isMuted() {
        if (player != null) {
            return player.isMuted();
        } else {
            ConsoleLog.d(TAG, "#" + adContentId + " Null nativeVideoPlayer");
        }

        return false;
    }

    @Override
    public boolean isFullscreen() {

        return fullscreen;
    }

    @Override
    public MelsadexVideoPlayer getPlayer() {
        return player;
    }


    /**
     * Start close count down
     */
    @Override
    public void startCloseCountdown() {
        // The superclass runs first; for VPAID players no local close countdown is built.
        super.startCloseCountdown();
        if (null != player && (player.isVpaid())) {
            return;
        }

        // With a bound close button, the countdown drives its countdown view and enables the
        // button through closeCountdownListener; without one, only the duration is kept and
        // setView registers the view later.
        if (videoView != null && videoView.getCloseButton() != null) {
            videoView.getCloseButton().getCountDownView().setVisibility(View.VISIBLE);

            // The duration comes from the close button component of the ad data, and each call
            // puts a new manager in place of the current one.
            closeCountdownManager = new CountdownManager(getAdContentData().getContentComponents().getCloseButton().getCountdown(), videoView.getCloseButton().getCountDownView(), closeCountdownListener);
        } else {

            closeCountdownManager = new CountdownManager(getAdContentData().getContentComponents().getCloseButton().getCountdown());
        }
    }

    /**
     * Kill close countdown
     */
    @Override
    public void stopCloseCountdown() {
        // Clearing the manager lets the next requestResume start a fresh close countdown.
        if (closeCountdownManager != null) {
            skipped = false;
            closeCountdownManager.cancel();
            closeCountdownManager = null;
        }
    }

    /**
     * Register a specific textView to count down, generally used for credits melsadexLogo internal to the player
     *
     * @param view
     */
    @Override
    public void registerCountdownView(TextView view, CountdownListener listener) {

        // Registration needs the bound view, its close button and a close countdown; otherwise the
        // TextView is only logged as not registered.
        if (null != videoView && null != videoView.getCloseButton() && null != closeCountdownManager) {
            closeCountdownManager.register(view, listener);
        } else {
            ConsoleLog.v(TAG, "Unable to register TextView, null mAdContentVideoViews");
        }
    }

    @Override
    public void requestResume() {
        // A call without an argument counts as not coming from the user, so EXTERNAL playback
        // control blocks it.
        requestResume(false);
    }

    /**
     * Request the video to resume, internal code and fullscreen can request a resume.
     *
     * @param userAction false if request is controlled by the external code
     */
    @Override
    public void requestResume(boolean userAction) {
        // Requests after the video finished are ignored until replay.
        if (!finished) {
            ConsoleLog.v(TAG, "requestResume");
            // The first resume request also starts the close countdown.
            if (closeCountdownManager == null) {
                startCloseCountdown();
            }
            // Under EXTERNAL control only user actions resume; other calls are logged and dropped.
            if (!userAction && playbackControl == AdContent.PlaybackControl.EXTERNAL) {
                ConsoleLog.w(TAG, "Melsadex Ad is curently managed by the publisher until next external requestResume");
            } else {
                // A locked player refuses the request; with no player the request goes on, and
                // resumeVideo then does nothing.
                if (player == null || !(player.isLocked())) {
                    if (!containerReady) {
                        ConsoleLog.w(TAG, "Container not ready, unable to requestResume");
                    } else if (!paused && !resumePending) {
                        resumeVideo();
                    }
                }
            }
        }
    }

    /**
     * Pause request the video, internal code and fullscreen can request a pause.
     */
    @Override
    public void requestPause() {
        // A pause after finish is ignored; otherwise the listener is notified even when no player
        // exists, so it must be set.
        if (!finished) {
            ConsoleLog.v(TAG, "requestPause");
            pauseVideo();
            listener.melsadexVideoDidPause();
        }
    }


    /**
     * Request the player to mute, the user can unmute the video by touching it
     *
     * @param userAction is the request made by the user
     */
    @Override
    public void requestMute(boolean userAction) {
        // Mute is applied and announced only when the player is not already muted, but the
        // fullscreen flag and the sound button are updated either way to match the request.
        if (null != getPlayer()) {
            if (!getPlayer().isMuted()) {
                ConsoleLog.d(TAG, "requestMute isUserAction:" + userAction);
                getPlayer().mute();
                // Only user mutes are tracked; other mutes change the audio without a tracking
                // call.
                if (userAction) {
                    adContentData.trackMute(activity);
                }
                listener.melsadexVideoDidMute();
            }
            // muted records the choice made in fullscreen only; didDismissFullscreen compares it
            // with the player to push a matching mute or unmute event.
            if (isFullscreen()) {
                muted = true;
            }
            if (videoView != null && videoView.getSoundButton() != null) {
                videoView.getSoundButton().setMuted(true);
            }
        }
    }

    /**
     * Request the player to unmute
     *
     * @param userAction is the request made by the user
     */
    @Override
    public void requestUnmute(boolean userAction) {
        if (null != getPlayer()) {
            if (getPlayer().isMuted()) {
                ConsoleLog.d(TAG, "requestUnmute isUserAction:" + userAction);
                // Unmute fades the audio in over the fade duration taken from the video content
                // values.
                getPlayer().unmute(adContentData.getContentValues().getVideo().mFadeDuration);
                if (userAction) {
                    adContentData.trackUnmute(activity);
                }
                listener.melsadexVideoDidUnmute();
            }
            if (isFullscreen()) {
                muted = false;
            }

            if (videoView != null && videoView.getSoundButton() != null) {
                videoView.getSoundButton().setMuted(false);
            }
        }
    }


    /**
     * Request to close the player and hide the container
     */
    @Override
    public void requestClose() {
        ConsoleLog.d(TAG, "requesClose");
        // Setting closed makes replayVideo refuse for this ad.
        closed = true;

        if (videoView != null) {
            // Components are hidden even when no listener is set; the stop, hide and collapse
            // events need a listener.
            videoView.hideComponents();
        }

        if (null != listener) {
            listener.melsadexVideoWillStop();
            listener.melsadexVideoDidStop();
            listener.melsadexVideoRequestHideContainer();
            // collapse reaches the external listener only in fullscreen, and only when the
            // internal listener is set too.
            if (isFullscreen() && null != externalListener) {
                externalListener.onEvent("collapse");
            }
        }

    }

    /**
     * Request to skip the player and hide the container
     */
    public void skipVideo() {
        ConsoleLog.d(TAG, "requestSkip");
        // skipped later suppresses touches and surface-destroyed events, and didDismissFullscreen
        // reads it.
        skipped = true;
        listener.melsadexVideoDidSkip();
        if (videoView != null) {
            videoView.hideComponents();
        }
        adContentData.trackSkip(activity);
        if (null != externalListener) {
            externalListener.onSkip();
        }

        // In fullscreen the stop and hide events are deferred: didDismissFullscreen sees skipped,
        // resets the player and sends them then.
        if (!isFullscreen()) {
            listener.melsadexVideoWillStop();
            // The pause comes between will-stop and did-stop, so the listener sees the stop events
            // surround the actual pause.
            pauseVideo();
            listener.melsadexVideoDidStop();
            listener.melsadexVideoRequestHideContainer();
            // playerState is stopped but the player is not released here; reset does that.
            playerState.stop();
        }
    }



    /**
     * Notifies AdContent object that the visibility of the video view changed.
     *
     * @param visible the video view visibility
     */
    @Override
    public void onVisibilityChanged(boolean visible) {

        // Visibility goes to playerState first; the end-screen countdown then pauses while hidden
        // and resumes when visible, but only while the end screen is showing.
        playerState.setVisible(visible);

        if (videoView != null) {
            if (videoView.endScreenIsVisible() && endScreenCountdownManager != null) {
                if (visible) {
                    endScreenCountdownManager.resume();
                } else {
                    endScreenCountdownManager.pause();
                }
            }
        }


    }


    /**
     * Player will start expanding Video Player
     */
    @Override
    public void willExpand() {
        listener.melsadexVideoWillExpand();
    }

    /**
     * Player did expand Video Player
     */
    @Override
    public void didExpand() {
        listener.melsadexVideoDidExpand();


        if (videoView != null) {
            // Controls hidden by showContainer become visible once the expand completes.
            videoView.showComponents();
        }


    }

    /**
     * Player will start collapsing Video Player
     */
    @Override
    public void willCollapse() {
        listener.melsadexVideoWillCollapse();
    }

    /**
     * Player did collapse Video Player
     */
    @Override
    public void didCollapse() {
        // A missing player or a VPAID player reports 0 percent; any other player reports the share
        // of whole seconds played.
        if (player == null || player.isVpaid()) {
            listener.melsadexVideoDidCollapse(0);
        } else {
            // Example: 30000 ms gives 30 seconds, and with currentSecond 15 the listener gets
            // 15*100/30 = 50. A video shorter than one second gives 0, which is raised to 1 to
            // avoid dividing by zero.
            int duration = (int) player.getDuration() / 1000;
            if (duration <= 0) {
                duration = 1;
            }

            listener.melsadexVideoDidCollapse((currentSecond * 100) / duration);
        }

        // The collapse ends this playback: after the percentage is computed, the player is
        // released and all counters are cleared.
        reset();

        closed = false;
    }







    /**
     * Player will start fullscreen presentation
     */
    @Override
    public void willEnterFullscreen() {
        // Touch handling and replayVideo call this as well as the player; the flag is set after
        // the listener is notified.
        listener.melsadexVideoWillEnterFullscreen();
        fullscreen = true;
    }

    /**
     * Player did start fullscreen presentation
     */
    @Override
    public void didEnterFullscreen() {
        listener.melsadexVideoDidEnterFullscreen();
        // Entering fullscreen is tracked and the audio is unmuted as a user action, which tracks
        // an unmute if the player was muted; muted is then cleared so dismissal compares against
        // the unmuted state.
        adContentData.trackFullscreen(activity);
        requestUnmute(true);
        muted = false;
    }

    /**
     * Player will dismiss fullscreen presentation
     */
    @Override
    public void willDismissFullscreen() {
        if (null != listener) {
            listener.melsadexVideoWillDismissFullscreen();
        }
    }

    /**
     * Player did dismiss fullscreen presentation
     * If user hit skip when in fulscreen push a skip video ad event
     */
    @Override
    public void didDismissFullscreen() {

        // The flag drops before the events go out, so listeners already see the content as no
        // longer fullscreen.
        fullscreen = false;
        adContentData.trackExitFullscreen(activity);

        if (null != listener) {
            // A skip made in fullscreen is reported here as a dismissal with skipped true plus
            // will-stop; did-stop follows after the reset below.
            if (skipped) {
                listener.melsadexVideoDidDismissFullscreen(true);
                listener.melsadexVideoWillStop();
            } else {
                listener.melsadexVideoDidDismissFullscreen(false);
            }
        }
        /**
         * When Fullscreen is cancelled, check if UI mute/unmute is different of audio state and
         * perform an event with unmute or mute to keep UI and Analytics in sync
         */
        if (isMuted() && !muted) {
            // Example: muted is false from entering fullscreen but the player now reports muted,
            // so a mute is tracked. This check comes before the reset below, which would release
            // the player and make isMuted return false.
            adContentData.trackMute(activity);
        } else if (!isMuted() && muted) {
            adContentData.trackUnmute(activity);
        }

        /**
         * Push pending SkipVideo even if skip flag has been set to true in FullScreen
         */
        if (skipped) {
            /**
             * Ensure that the video won't start again.
             */
            reset();

            // These finish the stop events whose will-stop was sent above.
            listener.melsadexVideoDidStop();
            listener.melsadexVideoRequestHideContainer();
        }

        if (videoView != null && videoView.getEndScreen() != null) {
            // An end-screen countdown that is still running when fullscreen ends gets the end
            // screen's donut progress view registered on it.
            if (endScreenCountdownManager != null && !endScreenCountdownManager.isFinished()) {
                endScreenCountdownManager.register(videoView.getEndScreen().getDonutProgress(), closeCountdownListener);
            }
        }
    }

    /**
     * Player did close browser from fullscreen
     */
    @Override
    public void didCloseBrowser() {

        listener.melsadexVideoDidCloseBrowser();
    }

    /**
     * Adjust play button visibility
     */
    @Override
    public void nativeVideoPlayerShowPlayButton(boolean isInError) {
        if (null != videoView) {
            // An error shows the play button, and onClick then starts playback through
            // playerState; the play button must exist whenever a view is bound.
            if (isInError) {
                videoView.getPlaybutton().setVisibility(View.VISIBLE);
            } else {
                videoView.getPlaybutton().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void nativeVideoPlayerIsLoaded() {
        ConsoleLog.v(TAG, "nativeVideoPlayerIsLoaded");
        // Load completion notifies the listener first; prepareForPlayback then marks the state
        // loaded and checks whether playback can begin.
        if (null != listener) {
            listener.melsadexVideoDidLoad();
        }
        prepareForPlayback();
    }

    @Override
    public void nativeVideoPlayerViewAttached() {
        ConsoleLog.d(TAG, "#" + adContentId + " nativeVideoPlayerViewAttached");
        // Readiness is signalled once the player has attached its view, which follows setView.
        if (null != listener) {
            listener.melsadexVideoIsReady();
        }
    }

    @Override
    public void nativeVideoPlayerDidFail(Exception error) {

        // Only VAST creatives send an error tracking call, with code 405; every failure, VAST or
        // not, reaches the listener.
        if (adContentData != null && adContentData.getCreativeDataType() != null && adContentData.getCreativeDataType().equals(AdContentData.CreativeDataType.CreativeDataVast)) {
            adContentData.trackError(activity, 405);
        }

        if (null != listener) {
            listener.melsadexVideoDidFailPlayingVideo(error);
        }
    }

    @Override
    public void nativeVideoPlayerDidStartPlaying() {
        // The start is tracked once per playback; replayVideo clears the started flag so that a
        // replay tracks a new start.
        if (!playerState.isStarted()) {
            playerState.setStarted(true);
            ConsoleLog.d(TAG, "#" + adContentId + " nativeVideoPlayerDidStartPlaying");
            adContentData.trackStart(activity);
            if (null != listener) {
                listener.melsadexVideoDidStart();
            }
        }
    }


    /**
     * Called when the video view is touched (or the play button is touched)
     *
     * @param userAction is the touch made by a user
     */
    @Override
    public void nativeVideoPlayerDidTouch(boolean userAction) {
        // Touches after a skip are ignored.
        if (!skipped) {
            // While the end screen shows, a touch only stops its autoclose countdown, so the end
            // screen stays until it is closed by hand.
            if (videoView != null && videoView.endScreenIsVisible()) {
                videoView.getEndScreen().removeCountdown();
                if (endScreenCountdownManager != null) {
                    endScreenCountdownManager.cancel();
                }
            } else {
                if (fullscreen) {
                    // In fullscreen a touch is a click-through: the video pauses and the browser
                    // opens, tracked as a user click when userAction is true; with no URL nothing
                    // happens.
                    if (!TextUtils.isEmpty(adContentData.getClickThroughUrl())) {
                        requestPause();
                        openUrl(adContentData.getClickThroughUrl(), userAction, true);
                    }

                } else {

                    ConsoleLog.d(TAG, "nativeVideoPlayerDidTouch : " + userAction);
                    // Inline, the videoClick behavior decides: "fullscreen" starts the fullscreen
                    // transition, "click" opens the click-through URL as in fullscreen, and any
                    // other value ignores the touch.
                    if ((adContentData.getContentBehaviors().getVideoClick()).equals("fullscreen")) {
                        willEnterFullscreen();
                    } else if ((adContentData.getContentBehaviors().getVideoClick()).equals("click")) {
                        if (!TextUtils.isEmpty(adContentData.getClickThroughUrl())) {
                            requestPause();
                            openUrl(adContentData.getClickThroughUrl(), userAction, true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void nativeVideoPlayerSurfaceDestroyed() {
        // After a skip, the loss of the surface is not reported.
        if (!skipped) {

            if (null != listener) {
                listener.melsadexVideoSurfaceDestroyed();
            }
        }
    }

    @Override
    public void nativeVideoPlayerSizeChanged(int width, int height, float ratio) {
        // The stored size is the reported size scaled by ratio and truncated; for example, 640 x
        // 360 at ratio 1.5 becomes 960 x 540.
        getAdContentData().getPlayerSize().setWidth((int) ((float) width * ratio));
        getAdContentData().getPlayerSize().setHeight((int) ((float) height * ratio)
        );
    }

    @Override
    public void nativeVideoPlayerFinishPlaying() {
        // Completion is handled once; finished then blocks resume and pause requests until
        // replayVideo.
        if (!finished) {
            ConsoleLog.v(TAG, "#" + adContentId + " nativeVideoPlayerFinishPlaying");
            adContentData.trackComplete(activity);

            if (null != listener) {
                // Stop events are sent only when inline; a fullscreen completion sends none from
                // here.
                if (!fullscreen) {
                    listener.melsadexVideoWillStop();
                    listener.melsadexVideoDidStop();
                }
            }

            playerState.finish();
            finished = true;
        }
    }

    @Override
    public void nativeVideoPlayerProgress(long position) {
        if (null != player) {
            // A nextQuartilePosition of 0 means not yet computed; it is set to a quarter of the
            // duration at the first progress call after load, reset or replay.
            if (0 == nextQuartilePosition) {
                nextQuartilePosition = player.getDuration() / 4L;
            }

            // At most one quartile advances per progress call. Example: a 20000 ms video sets the
            // mark at 5000, and position 5200 raises quartileCount to 1, tracks the first quartile
            // and moves the mark to 10000. The fourth crossing tracks nothing here; completion
            // comes from nativeVideoPlayerFinishPlaying.
            if (position > nextQuartilePosition) {
                quartileCount++;
                nextQuartilePosition += player.getDuration() / 4L;
                if (quartileCount == 1) {
                    adContentData.trackFirstQuartile(activity);
                } else if (quartileCount == 2) {
                    adContentData.trackMidpoint(activity);
                } else if (quartileCount == 3) {
                    adContentData.trackThirdQuartile(activity);
                }
            }

            // Position is in milliseconds and progress tracking works on whole seconds, so 12345
            // ms becomes 12, and trackProgress fires once per new second with the exact position.
            int progress = (int) position / 1000;

            if (this.currentSecond != progress) {
                this.currentSecond = progress;
                adContentData.trackProgress(activity, position);
            }

            // The progress bar and the call-to-action and sound button countdowns are updated on
            // every progress call.
            if (videoView != null) {

                if (videoView.getProgressBar() != null) {
                    videoView.getProgressBar().setProgressAnimating(position, player.getDuration());
                }
                if (videoView.getCallToActionButton() != null) {
                    videoView.getCallToActionButton().updateCountdown(position);
                }
                if (videoView.getSoundButton() != null) {
                    videoView.getSoundButton().updateCountdown(position);
                }
            }

            if (waitingForCountdown) {
                // With a "countdown" sound start the ad unmutes itself, not as a user action, once
                // the played seconds reach the configured value, and only when inline. Example:
                // with value 3 it unmutes at the first progress of 3000 ms or more, then clears
                // the flag so this happens once.
                if ((adContentData.getContentBehaviors().getSoundStart().type).equals("countdown") && (adContentData.getContentBehaviors().getSoundStart().value) <= (position / 1000) && !fullscreen) {
                    playerState.unmute(false);
                    waitingForCountdown = false;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks count only while a view and an activity exist; ids are looked up by resource name
        // on each click, since this class listens to every bound control.
        if (null != videoView && null != activity) {
            int id = view.getId();
            if (id == MelsadexRes.getResourceId(activity, "id", "melsadex_close_button")) {
                // The close button skips rather than closes, so the skip is tracked and a
                // fullscreen skip defers the stop.
                skipVideo();

            } else if (id == MelsadexRes.getResourceId(activity, "id", "melsadex_sound_button")) {
                if (isMuted()) {
                    // A user toggle goes through playerState as a user action and cancels any
                    // pending countdown unmute, so the user's choice wins.
                    playerState.unmute(true);
                    waitingForCountdown = false;
                } else {
                    playerState.mute(true);
                    waitingForCountdown = false;
                }

            } else if (id == MelsadexRes.getResourceId(activity, "id", "melsadex_call_to_action_button")) {
                if (!TextUtils.isEmpty(adContentData.getClickThroughUrl())) {
                    // Call-to-action clicks are tracked with trackClick rather than
                    // trackUserClick, since userAction is false.
                    openUrl(adContentData.getClickThroughUrl(), false, true);
                }
            } else if (id == MelsadexRes.getResourceId(activity, "id", "melsadex_credits")) {
                String url = adContentData.getContentComponents().getCredits().getLink();

                // Credits open their own link without any click tracking.
                openUrl(url, false, false);
            } else if (id == MelsadexRes.getResourceId(activity, "id", "melsadex_end_screen_replay_btn")) {
                replayVideo();

            } else if (id == MelsadexRes.getResourceId(activity, "id", "melsadex_end_screen_call_btn")) {
                if (!TextUtils.isEmpty(adContentData.getClickThroughUrl())) {
                    openUrl(adContentData.getClickThroughUrl(), false, true);
                }
            } else if (id == MelsadexRes.getResourceId(activity, "id", "melsadex_play_ad_button")) {
                // The play button hides itself, and playback starts through playerState.
                view.setVisibility(View.GONE);
                playerState.play();

            }
        }

    }

    /**
     * called when end screen reach its timeout
     */
    public void countdownEndScreenFinished() {
        requestClose();
    }

    /**
     * Open the url in the internal browser
     *
     * @param url
     */
    protected void openUrl(String url, boolean userAction, boolean pushEvent) {

        // With pushEvent false no tracking is sent; otherwise userAction picks trackUserClick over
        // trackClick.
        if (pushEvent) {
            if (userAction) {
                adContentData.trackUserClick(activity);
            } else {
                adContentData.trackClick(activity);
            }
        }

        // The browser opens before the listener is told, and the listener call is skipped when
        // none is set.
        startBrowser(activity, url);

        if (listener != null) {
            listener.melsadexVideoDidOpenBrowser();
        }


    }

    /**
     * Start intern browser
     *
     * @param context the context
     * @param url     the url
     */
    protected void startBrowser(Context context, String url) {
        Intent i = new Intent(context, BrowserActivity.class);
        i.putExtra("extra_url", url);
        i.putExtra("open_show_back", true);
        i.putExtra("open_show_forward", true);
        i.putExtra("open_show_refresh", true);
        // The browser receives the url, its toolbar options and this content's id.
        i.putExtra("adcontent_id", adContentId);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given context is not an
        // Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Used to replay video (from user action on end screen)
     */
    protected void replayVideo() {
        // Replay is refused once the ad was closed, or when no view or player exists.
        if (null != videoView && null != player && !closed) {
            playerState.replay();
            // Clearing started lets nativeVideoPlayerDidStartPlaying track a fresh start.
            playerState.setStarted(false);
            videoView.resetViews(true);
            videoView.configure(adContentData);
            // A new close countdown begins and the counters restart, so seconds and quartiles are
            // tracked again for the replay.
            startCloseCountdown();
            currentSecond = 0;
            quartileCount = 0;
            nextQuartilePosition = 0;
            // The end-screen countdown is cancelled so its timeout cannot close the replay.
            if (endScreenCountdownManager != null) {
                endScreenCountdownManager.cancel();
                endScreenCountdownManager = null;
            }
            player.replay();

            // The sound button mirrors the player's mute state after replay; this line expects the
            // sound button to exist.
            videoView.getSoundButton().setMuted(player.isMuted());


            // finished and containerReady are restored so that resume and pause requests act
            // again.
            finished = false;
            containerReady = true;
            // An inline replay starts the fullscreen transition; a replay already in fullscreen
            // unmutes as a user action instead.
            if (!isFullscreen()) {

                willEnterFullscreen();

            } else {
                requestUnmute(true);
            }

            if (null != externalListener) {
                externalListener.onReplay();
            }
            adContentData.trackReplay(activity);
        }

    }

    /**
     * Show container: video ad starts
     */
    public void showContainer() {
        // Showing the container tracks an impression and a creative view on every call, and hides
        // the controls until didExpand shows them.
        listener.melsadexVideoRequestShowContainer();
        adContentData.trackImpression(activity);
        adContentData.trackCreativeView(activity);

        if (videoView != null) {
            videoView.hideComponents();
        }
    }


    /**
     * Melsadex Video Player is loaded and ready to start playback, prepare for playback
     */
    protected final void prepareForPlayback() {
        // The player is marked loaded before playback is checked; the countdown unmute armed below
        // is consumed by nativeVideoPlayerProgress.
        playerState.setLoaded();
        playerState.checkPlayback();
        if ((adContentData.getContentBehaviors().getSoundStart().type).equals("countdown")) {
            waitingForCountdown = true;
        }
    }


}
