/*
 * Video ad view inflated from XML that takes its size from a container set through
 * setContainerView instead of the measured view passed to updateSize, and that creates a touch
 * controller on first use.
 */
package tv.melsadex.sdk.adContent.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.layout.touch.TouchController;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;

/**
 * AdapterAdContentVideoView displays the VideoView inside a container view,
 * its size being computed from that container.
 *
 */

public class AdapterAdContentVideoView extends AnimatedAdContentVideoView {
    protected ViewGroup containerView;
    protected TouchController touchController;

    public AdapterAdContentVideoView(Context context) {
        super(context);
    }

    public AdapterAdContentVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterAdContentVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Children already exist after inflation, so the video container and control views are looked
     * up on this view itself.
     */
    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        super.init();

        setVisibility(View.VISIBLE);

        videoContainer = (FrameLayout) findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_VideoContainerFrameLayout"));

        setControlViews(this);
    }

    @Override
    public void resetViews(boolean collapse) {
        super.resetViews(collapse);

        if (getAnimation() != null) {
            getAnimation().setAnimationListener(null);
            clearAnimation();
        }
    }

    /**
     * Unlike the base classes, clears only the listener and container; the view stays in its
     * parent and viewHierarchySetted is left unchanged.
     */
    @Override
    public void cleanView() {
        layoutListener = null;
        videoContainer = null;
    }

    public void setContainerView(ViewGroup parent) {
        this.containerView = parent;
    }

    /**
     * Always measures against containerView; while it is null only the width of this view is used.
     */
    @Override
    public void updateSize(final View measuredView) {
        super.updateSize(containerView);
    }


    /**
     * After the first call the container argument is ignored and only the listener of the existing
     * controller is replaced.
     */
    @Override
    public void setTouchListener(ViewGroup container, TouchEventListener listener) {

        if (touchController != null) {
            touchController.setTouchEventListener(listener);
        } else {
            touchController = new TouchController(container, listener);
        }

    }

    @Override
    public void removeTouchListener() {
        if (touchController != null) touchController.removeTouchEventListener();
    }

    @Override
    public void setExpanded() {
        videoContainer.setVisibility(VISIBLE);
        super.setExpanded();
    }

    /**
     * Makes expand hide the video container until the first animation frame.
     */
    @Override
    protected boolean shouldHideContainerOnExpand() {
        return true;
    }


}
