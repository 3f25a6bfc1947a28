package tv.melsadex.sdk.adContainer.activity;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.AdContentRegistry;
import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayer;
import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayerListener;
import tv.melsadex.sdk.adContent.ui.view.AdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.SimpleAdContentVideoView;
import tv.melsadex.sdk.adContent.util.CountdownListener;
import tv.melsadex.sdk.util.ApplicationVisibility;

/**
 * Fragment used to pre-configure an AdContentVideoView to be launched from a ViewPager's PagerAdapter instantiateItem method
 * It is used with the Pager adapter wrapper {@link tv.melsadex.sdk.adContainer.adapter.InSwipePagerAdapter InSwipePagerAdapter}
 */
public class InSwipeFragment extends Fragment implements MelsadexVideoPlayerListener, CountdownListener {

    private MelsadexVideoPlayer videoPlayer;
    private AdContentVideoView videoView;
    private TextView skipButtonView;
    private AdContent adContent;
    private ApplicationVisibility appVisibility;
    // tells if the view needs to be attached or not (in onResume)
    // set when the application is hidden, so that the next onResume does not re-attach the view
    private boolean skipAttach = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new SimpleAdContentVideoView(getActivity().getApplicationContext());
        videoView.setViewHierarchy();
        videoView.setBackgroundColor(Color.BLACK);
        return videoView;
    }

    /**
     * Configures the video view with the ad content registered under the id given in the arguments
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter that creates this fragment puts the registry id under "adcontent_id"; if the
        // key is missing, getInt reads 0.
        int contentId = getArguments().getInt("adcontent_id");
        skipButtonView = (TextView) view.findViewById(MelsadexRes.getResourceId(getActivity(), "id", "melsadex_ButtonSkipTextView"));
        adContent = AdContentRegistry.getAdContent(contentId);
        // When the registry has no content, videoPlayer stays null, so onResume and onPause do
        // nothing for this fragment.
        if (adContent == null) {
            (new NullPointerException("Unable to get AdContent from Registry : null AdContent")).printStackTrace();
        } else {
            ConsoleLog.d("InSwipeFragment", "onViewCreated : contentId : " + Integer.toString(contentId));
            videoPlayer = adContent.getVideoPlayer();
            videoView.configure(adContent.getConfiguration());
            appVisibility = new ApplicationVisibility(getActivity(), new ApplicationVisibility.VisibilityListener() {
                @Override
                public void onVisible() {
                    ConsoleLog.d("InSwipeFragment", "onVisible : nothing to do");
                }

                @Override
                public void onHidden() {
                    // The next onResume reads this flag, skips re-attaching the view once, and
                    // then clears it.
                    skipAttach = true;
                }
            });
        }
    }

    /**
     * On resume, the video view is re-attached to the videoPlayer
     */
    @Override
    public void onResume() {
        super.onResume();
        if (videoPlayer != null && adContent != null) {
            // While the player is fullscreen, the fragment neither listens nor attaches, but
            // skipAttach is still cleared below.
            if (!videoPlayer.isFullscreen()) {
                videoPlayer.addListener(this);
                if (!skipAttach) {
                    ConsoleLog.d("InSwipeFragment", "onResume attach");
                    adContent.attachVideoView(videoView);
                    videoView.setControlVisibility(View.VISIBLE);
                    // re-add the listener attached to the skip button on pause event
                    adContent.attachSkipButton(skipButtonView, this);
                    Rect currentVideoViewRect = new Rect();
                    // A resumed fragment can still be off screen. Playback starts only if some
                    // part of the view is visible and the content's playback control is AUTOMATIC.
                    if (videoView.getGlobalVisibleRect(currentVideoViewRect) && adContent != null && adContent.getPlaybackControl() == AdContent.PlaybackControl.AUTOMATIC) {
                        videoPlayer.play();
                    }
                }
            }
            // The flag is reset whether or not the attach was skipped, so one hide event skips
            // exactly one resume.
            skipAttach = false;
        }
    }

    /**
     * On pause, the fragment stops listening to the videoPlayer and pauses the ad if it is playing
     */
    @Override
    public void onPause() {
        super.onPause();
        ConsoleLog.d("InSwipeFragment", "onPause");
        if (videoPlayer != null && adContent != null) {
            // The listener is added back in onResume, so it is registered only between resume and
            // pause.
            videoPlayer.removeListener(this);
            if (adContent.isPlaying()) {
                adContent.pause();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ConsoleLog.d("InSwipeFragment", "onDestroyView");
        // Cleared so that a re-created view attaches on its first resume.
        skipAttach = false;
        if (adContent != null) {
            adContent.detachSkipButton(skipButtonView, this);
        }
        if (appVisibility != null) {
            appVisibility.release();
        }
    }

    /**
     * InSwipePagerAdapter uses this as the prefix of the ad fragment tags.
     */
    public static String getFragmentTag() {
        return InSwipeFragment.class.getSimpleName();
    }

    //region MelsadexVideoPlayerListener

    @Override
    public void onMuteChanged(boolean muted) {
        //nothing to do
    }

    @Override
    public void onPlayerReady() {
        //nothing to do
    }

    @Override
    public void onPlayerBuffering() {
        //nothing to do
    }

    @Override
    public void nativeVideoPlayerDidStartPlaying() {
        ConsoleLog.d("InSwipeFragment", "nativeVideoPlayerDidStartPlaying");
        // adContent is non-null here, because this listener is only added in onResume when
        // adContent is set.
        adContent.attachSkipButton(skipButtonView, this);
    }

    @Override
    public void onPlayerPaused() {
        //nothing to do
    }

    @Override
    public void onPlayerCompleted() {
        //nothing to do
    }

    @Override
    public void onPlayerError(Exception e) {
        //nothing to do
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float scale) {
        //nothing to do
    }

    @Override
    public void onProgress(long timeElapsed) {
        //nothing to do
    }

    //endregion

    //region CountdownListener

    /**
     * countdown finished, SKIP button displayed
     */
    @Override
    public void countDownFinished() {
        ConsoleLog.d("InSwipeFragment", "countDownFinished");
        if (videoView != null) {
            // videoView is null until onCreateView has run.
            videoView.displaySkipButton(true);
        }
    }

    //endregion
}
