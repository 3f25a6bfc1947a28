/*
 * Hosts a video ad with its control components, sizes itself from the video aspect ratio, and
 * saves and restores that size with the view state. setControlViews looks up the control views by
 * resource name, and configure then applies each content component from the ad data to its view.
 * setRatio stores the ratio, and updateSize turns it into optimalHeight and
 * videoContainerOptimalHeight, capped by the visible height of a measured view. setHeight pushes
 * those values into the layout params of this view, the video container, the end screen and the
 * play button. Attach and detach events, and a late setLayoutListener, are reported to the
 * VideoViewCallback.
 */
package tv.melsadex.sdk.adContent.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContent.ui.view.componentView.CallToActionButtonView;
import tv.melsadex.sdk.adContent.ui.view.componentView.CloseButtonView;
import tv.melsadex.sdk.adContent.ui.view.componentView.CreditsView;
import tv.melsadex.sdk.adContent.ui.view.componentView.EndScreenView;
import tv.melsadex.sdk.adContent.ui.view.componentView.LabelView;
import tv.melsadex.sdk.adContent.ui.view.componentView.SoundButtonView;
import tv.melsadex.sdk.adContent.ui.view.componentView.MelsadexProgressBarView;
import tv.melsadex.sdk.adContent.ui.view.componentView.TimerMelsadexView;
import tv.melsadex.sdk.adServer.adData.AdContentData;
import tv.melsadex.sdk.adServer.adData.MediaFile;
import tv.melsadex.sdk.util.ViewUtils;

/**
 * Base view playing a video ad together with its control components (close and sound buttons, progress bar,
 * call to action, end screen, ...).
 */
public abstract class AdContentVideoView extends RelativeLayout implements VideoView {

    /**
     * Surface area of the video; subclasses assign it after inflating, and setHeight resizes it to
     * the video height.
     */
    protected FrameLayout videoContainer;
    protected ImageButton playButton;

    protected CloseButtonView closeButton;
    protected SoundButtonView soundButton;
    protected EndScreenView endScreen;
    protected CallToActionButtonView callToActionButton;
    /**
     * Width seen by the last onLayoutChange, so a size recompute only happens when the width
     * actually changes.
     */
    private int lastWidth;
    protected MelsadexProgressBarView progressBar;

    /**
     * Video width divided by height; null until setRatio or a restore sets it, and updateSize
     * unboxes it, so it must be set before sizing.
     */
    protected Float ratio;
    protected TimerMelsadexView timer;
    protected CreditsView credits;
    protected LabelView label;

    /**
     * Set by setRatio when the device is in landscape and the ratio is below 0.95, for example
     * 720x1280 gives 0.5625.
     */
    public boolean forcedCollapse;

    /**
     * Height of the whole view, which is the video area plus the label and credits heights added
     * at the end of updateSize.
     */
    protected int optimalHeight;
    /**
     * Height of the video area alone, without label and credits.
     */
    protected int videoContainerOptimalHeight;

    /**
     * Divisor applied to the visible height of the measured view: 1 lets the video use all of it,
     * while 1.8 limits it to about 56 percent.
     */
    protected double heightFactor = 1;

    protected VideoViewCallback layoutListener;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; setLayoutListener reads it to
     * notify a listener set after attachment.
     */
    protected boolean attached;

    public float mDensity;

    public AdContentVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdContentVideoView(Context context) {
        super(context);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AdContentVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by every constructor; caches the screen density and centres the children
     * horizontally.
     */
    public void init() {
        mDensity = getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER_HORIZONTAL);
    }


    /**
     * Informs this {@link AdContentVideoView} of the layout state and different layout values required to manage this state.
     *
     * @param videoViewCallback The layout listener
     * @param notify            Ask to notify the listener
     */
    public void setLayoutListener(VideoViewCallback videoViewCallback, boolean notify) {
        this.layoutListener = videoViewCallback;
        // If the view is already attached to the window, the listener has to be notified manually.
        if (attached && notify) {
            layoutListener.onViewAttached(this);
        }
    }

    public VideoViewCallback getLayoutListener() {
        return layoutListener;
    }

    /**
     * Configure the view of the video by showing the components related to the data
     *
     * @param adData The AdContentData
     */
    public void configure(final AdContentData adData) {

        // Hides any end screen left from a previous ad; the null check allows configure to run
        // before setControlViews has found the views.
        if (endScreen != null) {
            endScreen.setVisibility(GONE);
        }

        // With null data or null components, the views keep their current state apart from the end
        // screen hidden above.
        if (adData != null && adData.getContentComponents() != null) {
            adData.getContentComponents().getEndScreenComponent().configureView(endScreen);
            adData.getContentComponents().getLabelComponent().configureView(label);
            adData.getContentComponents().getSoundButtonComponent().configureView(soundButton);
            adData.getContentComponents().getCallToActionComponent().configureView(callToActionButton);
            adData.getContentComponents().getCloseButtonComponent().configureView(closeButton);
            adData.getContentComponents().getCreditsComponent().configureView(credits);
            adData.getContentComponents().getProgressBarComponent().configureView(progressBar);
            adData.getContentComponents().getTimerComponent().configureView(timer);
        }
    }

    /**
     * Configure the control views
     *
     * @param parentView The parent view containing all control views
     */
    public void setControlViews(ViewGroup parentView) {
        ConsoleLog.d("AdContentVideoView", "setControlViews");
        // Ids are resolved by name at runtime, so each view is searched inside parentView; an id
        // that is not found leaves the field null.
        closeButton = (CloseButtonView) parentView.findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_close_button"));
        soundButton = (SoundButtonView) parentView.findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_sound_button"));
        progressBar = (MelsadexProgressBarView) parentView.findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_progressBar"));
        label = (LabelView) parentView.findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_label"));
        endScreen = (EndScreenView) parentView.findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_end_screen"));
        callToActionButton = (CallToActionButtonView) parentView.findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_call_to_action_button"));
        timer = (TimerMelsadexView) parentView.findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_timer"));
        credits = (CreditsView) parentView.findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_credits"));
        playButton = (ImageButton) parentView.findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_play_ad_button"));

    }

    /**
     * Set this view invisible, visible or gone
     */
    public void setControlVisibility(int visibility) {
        // Nothing to do here
    }

    /**
     * Show or hide the skip button
     *
     */
    public void displaySkipButton(boolean display) {
        // Both branches dereference closeButton, so setControlViews must have run first; hiding
        // uses GONE so the button frees its layout space.
        if (display) {
            logEvent("AdContentVideoView", "Show Skip button");
            closeButton.configureClickableButton(false);
        } else {
            logEvent("AdContentVideoView", "Hide Skip button");
            closeButton.setVisibility(View.GONE);
        }
    }


    /**
     * Is view ready to be displayed
     *
     */
    public boolean isReady() {
        // Nothing to do here
        return true;
    }

    public void setRatio(MediaFile mediaFile) {

        // Fallback ratio of about 1.778, used when there is no media file or the computed ratio is
        // zero.
        float defaultRatio = 16.0f / 9.0f;

        // Check ratio
        if (mediaFile == null) {

            setRatio(defaultRatio);
        } else {

            // For example 1280x720 gives 1.778; a zero width gives 0 and takes the default below.
            float ratioTmp = mediaFile.getWidth() / (float) mediaFile.getHeight();

            setRatio(ratioTmp != 0 ? ratioTmp : defaultRatio);

            // Reset only on this branch, so a null media file keeps the previous forcedCollapse
            // value.
            forcedCollapse = false;
            // Force creative in collapsed mode if the format is very large
            if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE && ratio < 0.95f) {
                forcedCollapse = true;
            }
        }
    }

    public void setRatio(final float ratio) {

        this.ratio = ratio;

    }

    /**
     * Listen enclosing layout change to readjust video view if needed
     */
    public void onLayoutChange() {
        // The ratio check keeps updateSize from unboxing a null ratio when a layout change happens
        // before any ratio is known.
        if (lastWidth != getWidth()) {
            lastWidth = getWidth();
            if (ratio != null) {
                updateSize(null);
            }
        }

    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Starts from width / ratio: a 1080 px wide view with ratio 1.778 gives 607 for both heights.
     * With a measured view that has 1000 px visible and heightFactor 1.8, the cap is 555.5, so
     * both become 555 minus a 60 px footer, that is 495. The footer is added back at the end,
     * giving optimalHeight 555 and videoContainerOptimalHeight 495; without the cap the results
     * are 667 and 607.
     */
    protected void updateSize(final View measuredView) {

        optimalHeight = videoContainerOptimalHeight = (int) (getWidth() / ratio);

        int optimalFooterHeight = getHeaderFooterHeight();

        final Rect availableSpace = new Rect();
        if (measuredView != null) {

            // Falls back to the measured view's width when this view is not laid out yet and its
            // width is 0.
            if (optimalHeight <= 0) {
                optimalHeight = videoContainerOptimalHeight = (int) (measuredView.getWidth() / ratio);
            }

            // Only the on-screen part of the measured view counts, so a partly scrolled-out view
            // leaves less height for the video.
            measuredView.getGlobalVisibleRect(availableSpace);
            if (optimalHeight > availableSpace.height() / heightFactor) {
                optimalHeight = videoContainerOptimalHeight = (int) (availableSpace.height() / heightFactor);
                optimalHeight -= optimalFooterHeight;
                videoContainerOptimalHeight -= optimalFooterHeight;
            }
        }

        // Runs before the footer is added back, so gradient widths follow the video area height
        // alone.
        updateGradientWidths();

        optimalHeight += optimalFooterHeight;
    }

    /**
     * Sets each gradient's width to ratio times optimalHeight, for example 1.778 * 495 = 880, so
     * the gradients match the video width when the height is capped; nothing changes if a gradient
     * view or the ratio is missing.
     */
    protected void updateGradientWidths() {
        final View topGradient = findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_top_gradient"));
        final View bottomGradient = findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_bottom_gradient"));

        if (ratio != null && topGradient != null && bottomGradient != null) {
            topGradient.getLayoutParams().width = (int) (ratio * optimalHeight);
            bottomGradient.getLayoutParams().width = (int) (ratio * optimalHeight);
        }
    }

    /**
     * Sums the full heights of the label and credits; INVISIBLE views still count because they
     * keep their space, only GONE views are skipped.
     */
    protected int getHeaderFooterHeight() {
        int result = 0;
        if (label != null && label.getVisibility() != View.GONE) {
            result += ViewUtils.getFullHeight(label);
        }

        if (credits != null && credits.getVisibility() != View.GONE) {
            result += ViewUtils.getFullHeight(credits);
        }

        return result;
    }


    /**
     * thisHeight is for the whole view and videoViewHeight for the video area. Nothing happens
     * when both already match, a 0/0 pair is refused, and a non-positive value leaves the matching
     * view's height untouched. The end screen and play button take videoViewHeight so they cover
     * the video.
     */
    public void setHeight(int thisHeight, int videoViewHeight) {
        if (thisHeight != getHeight() || videoViewHeight != videoContainer.getHeight()) {
            if (thisHeight == 0 && videoViewHeight == 0) {
                ConsoleLog.w("AdContentVideoView", "setHeight will a 0 height value, you should not do this! Aborting method call.");
            } else {
                if (thisHeight > 0) {
                    getLayoutParams().height = thisHeight;
                    // Reassigning the same params object tells the view that its params changed.
                    setLayoutParams(getLayoutParams());
                }
                if ((videoContainer != null) && videoViewHeight > 0) {
                    videoContainer.getLayoutParams().height = videoViewHeight;
                    videoContainer.setLayoutParams(videoContainer.getLayoutParams());
                }
                if (endScreen != null) {
                    endScreen.getLayoutParams().height = videoViewHeight;
                    endScreen.setLayoutParams(endScreen.getLayoutParams());
                }
                if (playButton != null) {
                    playButton.getLayoutParams().height = videoViewHeight;
                    playButton.setLayoutParams(playButton.getLayoutParams());
                }
                requestLayout();

                ConsoleLog.d("AdContentVideoView",
                             "setHeight > thisHeight:" + thisHeight + " videoViewHeight:" + videoViewHeight + " getHeight:" + getHeight() + " " +
                             "videoContainerHeight:" + videoContainer.getHeight());
            }
        }
    }


    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        logEvent("AdContentVideoView", "onAttachedToWindow");
        // Set before notifying so the listener already sees isAttached() as true.
        attached = true;

        if (layoutListener != null) {
            layoutListener.onViewAttached(this);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        logEvent("AdContentVideoView", "onDetachedFromWindow");
        attached = false;

        if (layoutListener != null) {
            // Hands the listener the same bundle used for saved state, so it can keep the height
            // and ratio after detachment.
            layoutListener.onViewDetached(getSaveInstanteStateBundle());
        }
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public Parcelable onSaveInstanceState() {
        logEvent("AdContentVideoView", "onSaveInstanceState");
        // ViewRestorable.restorable is a static flag shared by all these views; when it is false,
        // height and ratio are not saved and only the default view state is returned.
        if (ViewRestorable.restorable) {
            return getSaveInstanteStateBundle();
        }
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        logEvent("AdContentVideoView", "onRestoreInstanceState");

        // Only a Bundle built by getSaveInstanteStateBundle is unpacked; missing height keys read
        // as 0, and setHeight refuses a 0/0 pair.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            int height = bundle.getInt("currentHeight");
            int videoHeights = bundle.getInt("videoContainerHeight");
            ratio = bundle.containsKey("ratio") ? bundle.getFloat("ratio") : null;

            setHeight(height, videoHeights);
            videoContainerOptimalHeight = videoHeights;
            // The inner parcel is unwrapped so the superclass receives the state type it produced.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Stores the current real height, the computed video container height and the ratio when
     * known, around the superclass state.
     */
    protected Bundle getSaveInstanteStateBundle() {
        Bundle state = new Bundle();
        state.putParcelable("instanceState", super.onSaveInstanceState());
        state.putInt("currentHeight", getHeight());
        state.putInt("videoContainerHeight", videoContainerOptimalHeight);
        if (ratio != null) {
            state.putFloat("ratio", ratio);
        }
        return state;
    }

    /**
     * The cast only succeeds when the parent supplies margin layout params.
     */
    public ViewGroup.MarginLayoutParams getMarginLayoutParams() {
        return (ViewGroup.MarginLayoutParams) getLayoutParams();
    }

    public Float getRatio() {
        return ratio;
    }

    public FrameLayout getVideoContainer() {
        return videoContainer;
    }

    public int getOptimalHeight() {
        return optimalHeight;
    }

    public int getVideoContainerOptimalHeight() {
        return videoContainerOptimalHeight;
    }

    /**
     * Show the invisible control components
     *
     */
    public void showComponents() {
        // Only INVISIBLE components are revealed, so components set GONE by the ad configuration
        // stay hidden through a hide and show cycle.
        if (closeButton.getVisibility() == View.INVISIBLE) {
            closeButton.setVisibility(View.VISIBLE);
        }

        if (soundButton.getVisibility() == View.INVISIBLE) {
            soundButton.setVisibility(View.VISIBLE);
        }

        if (progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (callToActionButton.getVisibility() == View.INVISIBLE) {
            callToActionButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hide the control components that are not gone
     *
     */
    public void hideComponents() {
        // GONE components are skipped so a later showComponents, which only revives INVISIBLE
        // ones, does not reveal them.
        if (closeButton.getVisibility() != View.GONE) {
            closeButton.setVisibility(View.INVISIBLE);
        }

        if (soundButton.getVisibility() != View.GONE) {
            soundButton.setVisibility(View.INVISIBLE);
        }

        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if (callToActionButton.getVisibility() != View.GONE) {
            callToActionButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Drops the listener and container references and removes this view from its parent if it has
     * one.
     */
    public void cleanView() {
        layoutListener = null;
        videoContainer = null;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Reset component views
     *
     * @param collapse Set the view in collapsed mode
     */
    public void resetViews(boolean collapse) {
        // A collapse keeps the layout listener so it still receives events; a full reset drops it.
        displaySkipButton(false);

        if (!collapse) {
            layoutListener = null;
        }

        closeButton.resetView();
        soundButton.resetView();
        callToActionButton.resetView();
        endScreen.resetView();
        progressBar.resetView();
    }

    public int getOrientation() {
        Configuration config = this.getContext().getResources().getConfiguration();

        return config.orientation;
    }

    /**
     * Display the end screen of the Ad.
     * This method hides the sound button, the call to action button and the progressBar.
     */
    public void showEndScreen() {
        // These components aren't useful anymore when displaying the endScreen
        callToActionButton.setVisibility(GONE);
        soundButton.setVisibility(GONE);
        progressBar.setVisibility(GONE);

        // Adding the end screen and animate it if possible
        endScreen.setVisibility(VISIBLE);
        // The fade-in only runs above Honeycomb MR1; on older versions the end screen appears at
        // once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            alpha.setDuration(EndScreenView.sAnimDuration);
            endScreen.startAnimation(alpha);
        }


    }

    /**
     * @return the end screen state.The end screen state is shown or not
     */
    public boolean endScreenIsVisible() {
        return endScreen.getVisibility() == VISIBLE;
    }

    protected void logEvent(String tag, final String message) {
        // The runtime class name is prefixed so logs from different subclasses can be told apart.
        ConsoleLog.d(tag, this.getClass().getName() + " " + message);
    }

    // Getters

    public CloseButtonView getCloseButton() {
        return closeButton;
    }

    public SoundButtonView getSoundButton() {
        return soundButton;
    }

    public EndScreenView getEndScreen() {
        return endScreen;
    }

    public CallToActionButtonView getCallToActionButton() {
        return callToActionButton;
    }

    public CreditsView getCredits() {
        return credits;
    }

    public MelsadexProgressBarView getProgressBar() {
        return progressBar;
    }

    public ImageButton getPlaybutton() {
        return playButton;
    }

}
