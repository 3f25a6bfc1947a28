/*
 * Adds to the base video view an inflated layout and a collapsed and an expanded state, with 700
 * ms height animations between them. setCollapsed and setExpanded apply heights at once through
 * setHeight, while expand and collapse animate the layout height towards or away from
 * optimalHeight. Orientation and width changes re-evaluate forcedCollapse and the size, and width
 * changes are reported to the layout listener. Subclasses tune the collapsed visibility and
 * whether the container is hidden during expansion.
 */
package tv.melsadex.sdk.adContent.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.MelsadexRes;

/**
 * AnimatedAdContentVideoView is a base class for AdContentVideoView that expand and collapse
 * with an animation.
 *
 */
public abstract class AnimatedAdContentVideoView extends AdContentVideoView {

    /**
     * Last width reported to the layout listener from onSizeChanged.
     */
    private int width;
    /**
     * Starts at 0, which no real orientation value matches, so the first onLayoutChange always
     * re-evaluates forcedCollapse.
     */
    private int orientation;
    /**
     * Set once setViewHierarchy has inflated the layout and cleared again by cleanView.
     */
    protected boolean viewHierarchySetted = false;

    /**
     * Visibility used while collapsed; BaseInReadTopAdView changes it to VISIBLE.
     */
    protected int collapsedVisibility = INVISIBLE;


    public AnimatedAdContentVideoView(Context context) {
        this(context, null);
    }

    public AnimatedAdContentVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedAdContentVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Inflates the ad layout into this view, starts in the collapsed visibility and finds the
     * container and control views in it.
     */
    @Override
    public void setViewHierarchy() {

        setVisibility(collapsedVisibility);
        setKeepScreenOn(true);

        View rootView = LayoutInflater.from(getContext()).inflate(MelsadexRes.getIdentifier(getContext(), "layout", "melsadex_ad_view"), this);
        videoContainer = (FrameLayout) rootView.findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_VideoContainerFrameLayout"));
        setControlViews((ViewGroup) rootView);
        requestLayout();

        viewHierarchySetted = true;
    }

    @Override
    public void setFullScreenViewHierarchy() {
        ConsoleLog.e("AnimatedNativeVideoLay", "setFullScreenViewHierarchy is not implemented for this layout");
    }

    @Override
    public void onLayoutChange() {

        super.onLayoutChange();

        // A ratio of 0.95 or more is never forced collapsed; narrower videos are forced only in
        // landscape.
        if (orientation != getOrientation()) {
            orientation = getOrientation();

            final boolean isOrientationLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
            if (ratio != null) {
                if (ratio >= 0.95f) {
                    forcedCollapse = false;
                } else {
                    // Force creative in collapsed mode if the format is very large
                    forcedCollapse = isOrientationLandscape;
                }

                updateSize(null);
            }
        }
    }

    /**
     * Uses height 1 because setHeight ignores a non-positive view height, so 1 is the smallest
     * height it will apply.
     */
    public void setCollapsed() {

        setVisibility(collapsedVisibility);
        setKeepScreenOn(false);

        super.setHeight(1, videoContainerOptimalHeight);
    }

    public void setExpanded() {

        setKeepScreenOn(true);
        setVisibility(VISIBLE);

        super.setHeight(optimalHeight, videoContainerOptimalHeight);
    }

    /**
     * Grows the layout height from 1 to optimalHeight over 700 ms; with optimalHeight 600, an
     * interpolated time of 0.5 gives 300 px. Values of 0 or less are clamped to 1.
     */
    public void expand(Animation.AnimationListener listener) {

        setVisibility(VISIBLE);

        final boolean shouldHideContainer = shouldHideContainerOnExpand();

        if (shouldHideContainer) {
            videoContainer.setVisibility(INVISIBLE);
        } else {
            videoContainer.setVisibility(VISIBLE);
        }

        Animation a = new Animation() {
            int mHeight = 1;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                mHeight = (int) (optimalHeight * interpolatedTime);
                if (mHeight <= 0) {
                    mHeight = 1;
                }

                getLayoutParams().height = mHeight;

                // A container hidden for the expansion is shown on the first frame.
                if (shouldHideContainer && !videoContainer.isShown()) {
                    videoContainer.setVisibility(VISIBLE);
                }

                requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(700L);

        a.setAnimationListener(listener);

        startAnimation(a);

        // The whole window is invalidated so it redraws while the height changes.
        View rootView = getRootView();
        if (rootView != null) {
            rootView.invalidate();
        }
    }

    /**
     * Shrinks the height from optimalHeight towards 1 over 700 ms. On the last frame the container
     * is hidden instead of the height being set, so the height from the previous frame stays until
     * setCollapsed or another setHeight runs.
     */
    public void collapse(Animation.AnimationListener listener) {

        // The base setControlVisibility does nothing; subclasses can override it to hide controls.
        setControlVisibility(INVISIBLE);

        Animation a = new Animation() {
            int mHeight = 1;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                mHeight = optimalHeight - (int) (optimalHeight * interpolatedTime);
                if (mHeight <= 0) {
                    mHeight = 1;
                }

                if (interpolatedTime == 1) {
                    videoContainer.setVisibility(INVISIBLE);
                } else {
                    getLayoutParams().height = mHeight;
                    requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(700L);

        a.setAnimationListener(listener);

        startAnimation(a);
    }

    protected boolean shouldHideContainerOnExpand() {
        return false;
    }

    /**
     * Same 700 ms used by expand and collapse.
     */
    public int getAnimationDuration() {

        return 700;
    }

    @Override
    public void updateSize(final View measuredView) {

        super.updateSize(measuredView);
    }

    /**
     * After recomputing the size, heights are applied only when no animation is running and the
     * view is taller than its 1 px collapsed height.
     */
    @Override
    public void setRatio(final float ratio) {

        super.setRatio(ratio);

        updateSize(null);

        if (getAnimation() == null) {
            if (getHeight() > 1) {
                setHeight(optimalHeight, videoContainerOptimalHeight);
            }
        }


    }

    /**
     * Requires a positive optimalHeight; a zero video container height still counts as valid.
     */
    public boolean isSizeValid() {
        return (videoContainerOptimalHeight >= 0 && optimalHeight > 0);
    }

    public boolean isViewHierarchySetted() {
        return viewHierarchySetted;
    }

    /**
     * Only width changes reach the listener; height changes from animations are ignored.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (width != getWidth()) {
            width = getWidth();
            if (layoutListener != null) {
                layoutListener.onWidthChanged();
            }
        }
    }

    /**
     * Any running animation gets a new listener so the caller's listener is no longer notified and
     * any end callback collapses the view, then the animation is cleared.
     */
    @Override
    public void resetViews(boolean collapse) {
        super.resetViews(collapse);

        if (getAnimation() != null) {
            getAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setCollapsed();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            clearAnimation();
        }
    }

    @Override
    public void cleanView() {
        super.cleanView();
        viewHierarchySetted = false;
    }
}
