/*
 * Base for an InRead ad view declared in XML: its attributes give a placement id, an autoload flag
 * and the id of an ancestor view to measure against. On attachment it finds that top view, falls
 * back to the direct parent, and asks the subclass factory for a MelsadexVideo, loading it at once
 * if autoload is on. Detachment resets that video. Sizing always measures the top view, with the
 * video limited to about 56 percent of its visible height.
 */
package tv.melsadex.sdk.adContent.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.R;
import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.layout.touch.TouchController;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.publisher.MelsadexVideo;

/**
 * BaseInReadTopAdView is a base class to construct InRead top format ad view.
 * Use BaseInReadTopAdView to create a AdContentVideoView specifying a top view.
 *
 */
public abstract class BaseInReadTopAdView extends AnimatedAdContentVideoView {

    private static final String TAG = BaseInReadTopAdView.class.getSimpleName();

    protected MelsadexVideo melsadexVideo;

    private String placementId;

    protected TouchController touchController;
    /**
     * Defaults to true when the XML attribute is absent.
     */
    private boolean autoLoad;

    /**
     * -1 when no top view id is given, which makes the direct parent the measured view.
     */
    private int topViewId;
    private View topView;

    public BaseInReadTopAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    /**
     * Besides reading attributes, turns off the static ViewRestorable flag, which affects every
     * view reading it, keeps the view visible while collapsed and sets the height divisor to 1.8.
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray attributesArray = getContext().obtainStyledAttributes(attrs, R.styleable.melsadex_LiteAdContentVideoView, defStyle, 0);

        placementId = attributesArray.getString(R.styleable.melsadex_LiteAdContentVideoView_pid);
        autoLoad = attributesArray.getBoolean(R.styleable.melsadex_LiteAdContentVideoView_autoload, true);
        topViewId = attributesArray.getResourceId(R.styleable.melsadex_LiteAdContentVideoView_topView, -1);

        attributesArray.recycle();

        ViewRestorable.restorable = false;
        collapsedVisibility = VISIBLE;
        heightFactor = 1.8;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * Starts GONE, unlike the base class which starts in the collapsed visibility.
     */
    @Override
    public void setViewHierarchy() {
        setVisibility(GONE);
        setKeepScreenOn(true);
        View rootView = LayoutInflater.from(getContext()).inflate(MelsadexRes.getIdentifier(getContext(), "layout", "melsadex_ad_view"), this);
        if (rootView != null) {
            videoContainer = (FrameLayout) rootView.findViewById(MelsadexRes.getIdentifier(getContext(), "id", "melsadex_VideoContainerFrameLayout"));

            setControlViews((ViewGroup) rootView);
            requestLayout();

            viewHierarchySetted = true;
        }

    }

    /**
     * topView is only known after attachment; before that, sizing falls back to this view's own
     * width.
     */
    @Override
    public void updateSize(final View measuredView) {
        super.updateSize(topView);
    }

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

    /**
     * The hierarchy is built right after XML inflation, so the control views exist before
     * attachment.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setViewHierarchy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getParent() == null) {

            ConsoleLog.e(TAG, "No parent View, aborting MelsadexVideo construction");

        } else {

            // Walks up the ancestors until one has the id; the loop stops at a parent that is not
            // a View, such as the window root.
            if (topViewId != -1) {
                ViewParent parent = getParent();
                while (parent != null && parent instanceof View && ((View) parent).getId() != topViewId) {
                    parent = parent.getParent();
                }
                if (parent != null && parent instanceof View) {
                    topView = (View) parent;
                } else {
                    ConsoleLog.w(TAG, "Unable to find topView");
                }
            }

            if (topView == null) {
                topView = (View) getParent();
            }

            // A MelsadexVideo is only created with a non-empty placement id and an Activity
            // context, and a new one is created on each attachment.
            if (!TextUtils.isEmpty(placementId)) {
                if (getContext() instanceof Activity) {
                    ConsoleLog.i(TAG, "Instantiate MelsadexVideo");
                    melsadexVideo = createMelsadexVideo((Activity) getContext(), placementId, this);
                    if (autoLoad) {
                        ConsoleLog.i(TAG, "Autoloading MelsadexVideo");
                        if (melsadexVideo != null) {
                            melsadexVideo.load();
                        }
                    }
                } else {
                    ConsoleLog.e(TAG, "Unable to instantiate MelsadexVideo, context is not an Activity");
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (melsadexVideo != null) {
            melsadexVideo.reset();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The listener is told before saving; the superclass then returns only the default state
        // because this class turned the restorable flag off.
        if (layoutListener != null) {
            layoutListener.onSaveState();
        }
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * @return a new instance of MelsadexVideo to be used with this VideoView
     */
    protected abstract MelsadexVideo createMelsadexVideo(final Activity activity, final String placementId, final BaseInReadTopAdView baseInReadTopAdView);
}
