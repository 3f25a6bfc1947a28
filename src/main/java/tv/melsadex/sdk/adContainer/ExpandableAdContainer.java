package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.ui.view.AnimatedAdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.ScrollViewAdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.VideoView;
import tv.melsadex.sdk.adContent.ui.view.WebViewAdContentVideoView;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexError;
import tv.melsadex.sdk.util.ApplicationVisibility;
import tv.melsadex.sdk.util.VisibilityChecker;

/**
 * This class inherits AdContainer
 * It's the parent class of all AdContainer that can display expandable ad
 */
public abstract class ExpandableAdContainer extends FullAdContainer implements VideoView.VideoViewCallback {

    /**
     * Logger tag
     */
    private static String TAG = ExpandableAdContainer.class.getSimpleName();

    // The type of the AdContainer, correspond to the AdViewContainer
    protected AdContainerType containerType;
    // Set once the view reports it is ready
    protected boolean viewReady;

    // ViewGroup that contains created views
    public ViewGroup topGroup;
    public ViewGroup bottomGroup;

    // WebView holding the video ad and scroll
    private WebView webView;
    /**
     * Set only by setContainerTypeFromParent, when the publisher's view or an ancestor is a
     * ScrollView.
     */
    protected ScrollView scrollView;

    // Container view which displays a video
    protected AnimatedAdContentVideoView adContentView;

    // Web view client to retrieve several callbacks from the webview
    protected WebViewClient webViewClient;

    // Layout listening
    protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * True between onViewAttached and onBundleRestored; while set, setAdContent calls
     * addViewListener again.
     */
    private boolean attachPending;
    /**
     * Guards addViewListener and removeViewListener so listeners are registered once and removed
     * only if registered.
     */
    private boolean viewListenerAttached;
    protected ApplicationVisibility applicationVisibility;

    // Variables to know if the container is expanded or not and if it's currently animated
    protected boolean expanded, animating;

    // Bundle to care about internal android objects savings
    protected Bundle savedState;

    /**
     * ExpandableAdContainer constructor
     *
     * @param context the Context where the AdContainer is called
     * @param callbacks to handle the different events typically callbacks
     * @param adContainer view given by the publisher
     * @param configuration needed to specify configuration parameters to the container
     * @param webViewClient WebViewClient to get the different callbacks of the WebView
     * @param topGroup ViewGroup that contains created views
     * @param bottomGroup ViewGroup that contains created views
     */
    public ExpandableAdContainer(Context context, AdContainerCallbacks callbacks, final ViewGroup adContainer,
                                 MelsadexConfiguration configuration, WebViewClient webViewClient, ViewGroup topGroup, ViewGroup bottomGroup) {
        super(context, callbacks, configuration);

        // The display is passed to VisibilityChecker for the on-screen slot checks.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        // ViewGroups that hold created views
        this.topGroup = topGroup;
        this.bottomGroup = bottomGroup;

        // Initialize different variables
        expanded = false;
        animating = false;

        // Assign the given WebViewClient to web view
        this.webViewClient = webViewClient;

        // Initialization of the ContainerView
        // Get the AdContainerType
        // Initialize the adContentView according to the container type
        initAdContentView(adContainer, configuration, this.topGroup, this.bottomGroup);

        // Views start collapsed, matching expanded = false above.
        adContentView.setCollapsed();

        // Initialize the Layout global listener
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Registered in addViewListener and removed in removeViewListener.
                onLayoutChanged();
            }
        };
    }

    /**
     * Initializes the AdContainerView with the given view from the publisher
     *
     * @param adContainer View given by the publisher
     */
    protected void initAdContentView(final ViewGroup adContainer, MelsadexConfiguration configuration,
                                     ViewGroup topGroup, ViewGroup bottomGroup) {
        // Check the class of the view given by the publisher and
        // get the correct container type and assign the view to a WebView or ScrollView
        boolean classFound = false;
        // FrameLayout case: the container may be nested, look further up
        if (adContainer instanceof FrameLayout) {
            // A ScrollView is also a FrameLayout, so it is recognised directly. Other FrameLayouts
            // leave classFound false and go to the ancestor search.
            if (adContainer instanceof ScrollView) {
                classFound = setContainerTypeFromParent(adContainer);
            }
        } else {
            // A view that is not a FrameLayout must itself be a ScrollView or WebView. Otherwise
            // the error is printed and no adContentView is created.
            classFound = setContainerTypeFromParent(adContainer);
            if (!classFound) {
                new RuntimeException("The view given to Melsadex SDK is not compatible with the container type. Unable to find a ScrollView")
                        .printStackTrace();
                return;
            }
        }
        if (!classFound) {
            // Object is nested, try to find upperclasses workable for Ad display
            ViewParent parent = adContainer.getParent();

            // Climbs one ancestor at a time, starting above the direct parent. It stops at the
            // first ScrollView or WebView, or when the next step has no parent.
            do {
                if (parent.getParent() == null)
                    break;

                parent = parent.getParent();
            } while (!setContainerTypeFromParent(parent));
        }

        // The container type picks the adContentView subclass and which publisher view it wraps.
        switch (containerType) {
            // Initializes the adContentView as a WebAd
            case AdContainerWebView:
                try {
                    // The webView field was set during type detection. ready stays false for
                    // WebViews until onViewReady.
                    adContentView = new WebViewAdContentVideoView(context);
                    ((WebViewAdContentVideoView) adContentView).init(webView,
                            configuration, webViewClient, topGroup, bottomGroup);
                    adContentView.setViewHierarchy();
                } catch (ClassCastException e) {
                    ConsoleLog.e(TAG, "Unable to get WebView from the viewGroup given", e);
                }
                break;
            // Initializes the adContentView as an InApp Ad
            case AdContainerScrollView:
                try {
                    adContentView = new ScrollViewAdContentVideoView(context);
                    ((ScrollViewAdContentVideoView) adContentView).init(adContainer, scrollView);
                    adContentView.setViewHierarchy();
                    // A ScrollView container is ready as soon as its view is built; WebView
                    // containers wait for onViewReady.
                    ready = true;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }

                break;

            default:
                new ClassCastException("The view given to Melsadex SDK is not compatible with the container type")
                        .printStackTrace();
                break;
        }
    }

    /**
     * Set the container type according to the object given from the publisher The associated ad is
     * set to the object (WebView,ScrollView object)
     *
     * @param object : Object given by the publisher
     * @return boolean : True if the type is found
     */
    protected boolean setContainerTypeFromParent(ViewParent object) {
        // Side effect: sets containerType and the matching view field, overwriting any earlier
        // match.
        boolean classFound = false;
        if (object instanceof ScrollView) {
            classFound = true;
            containerType = AdContainerType.AdContainerScrollView;
            scrollView = (ScrollView) object;
        } else if (object instanceof WebView) {
            classFound = true;
            containerType = AdContainerType.AdContainerWebView;
            webView = (WebView) object;
        }

        return classFound;
    }

    /**
     * ** TOUCH EVENT **************************
     * Process relatives to the Touch event
     */
    @Override
    public void addViewListener() {
        // Attach can be requested from both onViewAttached and setAdContent; this flag makes the
        // second call do nothing.
        if (!viewListenerAttached) {
            // Reports 0 while attaching. Availability 1 follows at the end only if the container
            // is already ready.
            callbacks.onSlotAvailability(0);

            ConsoleLog.d(TAG, "setViewListener #" + adContentId);
            switch (containerType) {
                case AdContainerWebView:
                    adContentView.setTouchListener(webView, this);

                    adContentView.setLayoutListener(this, false);

                    ((WebViewAdContentVideoView) adContentView).attachListeners();
                    break;

                case AdContainerScrollView:
                    adContentView.setTouchListener(scrollView, this);
                    break;

                default:
                    ConsoleLog.e(
                            TAG,
                            "Unable to listen for view event!"
                                    + " Error : not managed AdContainerType");
                    break;

            }

            // Track the application visibility: check the slot in foreground,
            // update the playback in background
            applicationVisibility = new ApplicationVisibility(context,
                    new ApplicationVisibility.VisibilityListener() {
                        @Override
                        public void onForeground() {
                            checkSlotReached();
                        }

                        @Override
                        public void onBackground() {
                            if (getAdContent() != null
                                    && getAdContent().isPlaying()) {
                                getAdContent().updatePlaybackState();
                            }
                        }
                    }
            );

            // Touching a ViewTreeObserver that is no longer alive throws, so registration is
            // skipped in that case.
            ViewTreeObserver viewTreeObserver = adContentView.getViewTreeObserver();

            // Bind the layout listener to the adContentView
            if (viewTreeObserver.isAlive())
                viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);

            viewListenerAttached = true;

            // WebView containers that are not yet ready report 1 later, from onViewReady.
            if (ready) {
                callbacks.onSlotAvailability(1);
            }
        }
    }

    /**
     * Removes all different listeners added, unregister to the application visibility system and the
     * Global layout listener related to the view
     */
    protected void removeViewListener() {
        if (viewListenerAttached) {
            ConsoleLog.d(TAG, "removeViewListener");
            // Removes the touch event listener from the different view according to the
            // container type
            switch (containerType) {
                case AdContainerWebView:
                    adContentView.removeTouchListener();
                    break;
                case AdContainerScrollView:
                    adContentView.removeTouchListener();
                    break;
                default:
                    break;
            }
            // Unregister the application visibility
            if (applicationVisibility != null) {
                applicationVisibility.unregister();
            }

            // Removes the GlobalLayoutListener according to the android SDK api Level
            ViewTreeObserver viewTreeObserver = adContentView.getViewTreeObserver();

            // removeOnGlobalLayoutListener exists from API 16; older releases only have
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= 16)
                viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
            else
                viewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener);

            viewListenerAttached = false;
        }
    }

    /**
     * Sets the associated adContent to this adContainer, configures the view with it and
     * checks if there is an attachment pending
     *
     * @param adContent to be associated to this adContainer
     */
    @Override
    public void setAdContent(AdContent adContent) {
        ConsoleLog.d(TAG, "setAdContent");
        super.setAdContent(adContent);

        if (getAdContent() != null) {
            // For WebViews, the content is marked not view-ready until the view reports ready.
            if (containerType == AdContainerType.AdContainerWebView) {
                // Wait for the view to be ready
                if (!adContentView.isReady())
                    getAdContent().setViewReady(false);
            }

            // Settings are applied before the ratio, which also comes from the same settings.
            adContentView.configure(getAdContent().getSettings());

            adContentView.setRatio(getAdContent().getSettings().getRatio());
        }

        // Covers a view that attached before this content was set.
        if (attachPending)
            addViewListener();
    }

    /**
     * Gives the content view to the AdContent, updates the size and checks the slot
     */
    @Override
    public void setAdContentView() {
        ConsoleLog.d(TAG, "setAdContentView");

        // Check if the adContentView is attached to the publisher's view.
        if (!adContentView.isAttached()) {
            // Only logged; the content view is still handed over and sized.
            ConsoleLog.w(TAG,
                    "View is not attached"
            );
        }

        if (getAdContent() != null) {
            getAdContent().setContentView(adContentView);
        }

        // Sizes the view first so the slot check below measures its current dimensions.
        updateSize();
        // Verify the reached slot to notify the ad
        checkSlotReached();

        // Make control visible when ad content is set
        if (expanded) {
            adContentView.setControlVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the containerView size according to its current state
     */
    protected void updateSize() {
        // If the container is in the middle of an animation, the view is resized when the animation
        // is done
        if (!animating) {
            // Forced collapse overrides the expanded state. During an animation nothing is
            // resized, and the end handler resizes instead.
            if (adContentView.forcedCollapse) {
                adContentView.setCollapsed();
            } else if (expanded) {
                adContentView.updateSize(null);
                adContentView.setExpanded();
            } else {
                adContentView.updateSize(null);
                adContentView.setCollapsed();
            }
        }
    }

    /**
     * Display the ad container in an animation, notifying the adContent when the expand
     * animation starts and ends
     */
    @Override
    public void showAdContainer() {
        // Ignored once expanded or while forcibly collapsed.
        if (!expanded && !adContentView.forcedCollapse) {
            ConsoleLog.d(TAG, "showAdContainer");
            adContentView.expand(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Notify the ad content that it start to expand
                    if (getAdContent() != null) {
                        getAdContent().onExpandStart();
                    }

                    // While set, updateSize, layout reapplication and visibility updates are
                    // skipped until onAnimationEnd.
                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Nothing to do here when repeating the animation
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    expanded = true;
                    animating = false;

                    // The slot check runs only after expanded is true, so the expanded visibility
                    // rules apply.
                    if (adContentView != null) {
                        updateSize();

                        // Verify the reached slot to notify the ad if expanded container is fully
                        // visible
                        checkSlotReached();

                        // Add control layer to video on animation end
                        adContentView.setControlVisibility(View.VISIBLE);

                        switch (containerType) {
                            case AdContainerWebView:
                                ((WebViewAdContentVideoView) adContentView).onExpanded(false);
                                break;
                            default:
                                break;
                        }

                        if (getAdContent() != null) {
                            getAdContent().onExpandEnd();
                        }
                    }
                }
            });
        }
    }

    /**
     * Collapse the ad container in an animation, notifying the adContent when the collapse
     * animation starts and ends
     */
    @Override
    public void collapseAdContainer() {
        // Forced collapse has no animation. Start and end are sent back to back, and expanded and
        // animating are left as they are.
        if (adContentView.forcedCollapse) {
            if (getAdContent() != null) {
                getAdContent().onCollapseStart();
            }

            if (getAdContent() != null) {
                getAdContent().onCollapseEnd();
            }
        } else {
            // Set before collapse starts, not in onAnimationStart, so layout handling pauses at
            // once.
            animating = true;
            // Start the collapse animation to apply on the ad content
            adContentView.collapse(new Animation.AnimationListener() {

                /**
                 * Notify the ad content that it start to collapse
                 */
                @Override
                public void onAnimationStart(Animation animation) {
                    if (getAdContent() != null)
                        getAdContent().onCollapseStart();

                    // Foreground and background tracking stops as soon as the collapse starts.
                    if (applicationVisibility != null)
                        applicationVisibility.unregister();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Nothing to do when collapse animation repeats
                }

                /**
                 * Notify the ad content that it just collapsed
                 */
                @Override
                public void onAnimationEnd(Animation animation) {
                    expanded = false;
                    animating = false;

                    if (getAdContent() != null)
                        getAdContent().onCollapseEnd();
                }
            });

        }
    }

    /**
     * Reset the AdContainer calling the different methods in order to stop the AdContent, clean all
     * the ad views and remove the ad content
     */
    @Override
    public void resetAdContainer() {
        if (adContentId != null) {
            ConsoleLog.d(TAG, "#" + Integer.toString(adContentId)
                    + " resetAdContainer");
        }

        // Listeners go first so no touch or layout callback runs while the views are being reset.
        removeViewListener();

        adContentView.resetViews(false);

        adContentView.setCollapsed();

        // The content is reset while still registered, then removed.
        if (getAdContent() != null) {
            getAdContent().reset();
            removeAdContent();
        }

        // Set the ready state to false if the container type is a WebView
        if (containerType == AdContainerType.AdContainerWebView)
            ready = false;

        slotReached = false;
        expanded = false;
        animating = false;

        // removeViewListener unregisters only when listeners were attached; this also covers the
        // case where they were not.
        if (applicationVisibility != null) applicationVisibility.unregister();
    }

    /**
     * Remove the listeners, clean the view, reset the state and clean the AdContent
     */
    @Override
    public void clean() {
        super.clean();

        if (adContentId != null) {
            ConsoleLog.d(TAG, "#" + Integer.toString(adContentId)
                    + " cleanAdContainer");
        } else {
            ConsoleLog.d(TAG, "# null adContentId");
        }

        removeViewListener();

        adContentView.cleanView();

        slotReached = false;
        // Unlike resetAdContainer, clean clears ready for every container type.
        ready = false;
        expanded = false;
        animating = false;

        if (applicationVisibility != null) applicationVisibility.unregister();

        if (getAdContent() != null) {
            getAdContent().clean();
            removeAdContent();
        }
    }

    /** ** VIEW VISIBILITY **************************
     * Process relatives to the visibility of the view
     */

    /**
     * Called when the global layout of the view changes
     */
    public void onLayoutChanged() {
        if (adContentView != null) {
            // onLayoutChange is forwarded only when forced collapse, expansion or an invalid size
            // needs the view re-laid out.
            if ((adContentView.forcedCollapse || expanded
                    || !adContentView.isSizeValid())) {
                adContentView.onLayoutChange();
            }

            if (expanded || !adContentView.isSizeValid()) {
                // Forced collapse always wins. Otherwise the state is reapplied only when not
                // animating and content is present.
                if (adContentView.forcedCollapse) {
                    adContentView.setCollapsed();
                } else if (!animating && getAdContent() != null) {
                    if (expanded) {
                        adContentView.setExpanded();
                    } else {
                        adContentView.setCollapsed();
                    }
                }
            }
        }
    }

    /**
     * Starts the FullscreenActivity for the ad content of this container
     */
    @Override
    public void openFullscreen() {
        // Prepare a FullScreen intent
        Intent openFullscreenIntent = new Intent(context, FullscreenActivity.class);

        openFullscreenIntent.putExtra(FullscreenActivity.EXTRA_TYPE, 3);

        // Add Melsadex adContentId to the intent
        openFullscreenIntent.putExtra("adcontent_id", adContentId);

        // Start the activity in a new task
        openFullscreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // adContentId is the registry key for the content. Starting an Activity from a
        // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(openFullscreenIntent);
    }

    /**
     * Forwards the publisher load notification to the WebViewAdContentVideoView
     */
    @Override
    public void notifyPublisherLoad() {
        ConsoleLog.d(TAG, "publisherNotifyLoad");
        if (this.containerType == AdContainerType.AdContainerWebView) {
            if (this.adContentView != null && this.adContentView instanceof WebViewAdContentVideoView) {
                ((WebViewAdContentVideoView) this.adContentView).notifyPublisherLoad();
            }
        }
    }

    /**
     * Test if the surfaceAvailable boolean from the view is available or not We can consider here
     * the adContentView not attached or not visible if surfaceAvailable is false If
     * surfaceAvailable is true we can verify the position of the video slot
     *
     * @param surfaceAvailable Tells if the surface is available or not
     */
    @Override
    public void onPlayerChange(boolean surfaceAvailable) {
        ConsoleLog.d(TAG, "onPlayerChange surfaceAvailable: " + surfaceAvailable);
        // Only the field changes, not the content. A later updateVisibility(true) then counts as a
        // change and notifies the content again.
        if (!surfaceAvailable) {
            // Player is not ready or has been detached, don't signal any attached view visible.
            // The visibility of the adContent is not updated here.
            visible = false;
        } else {
            //Verify the position of the video slot since the surface is available
            checkSlotReached();
        }
    }

    /**
     * Check if the slot is visible
     *
     * @return boolean true if the slot is visible
     */
    public boolean isAdVisible() {
        // Mode 0 and no optimal-height check: this measures the actual view, not the slot.
        return checkVisibility(0, false);
    }

    /**
     * Check the visibility of the slot
     *
     * @param mode passed to the visibility checks of non WebView containers
     * @param forceCheck checks the slot with its optimal height
     * @return boolean true or false according to the visibility
     */
    public boolean checkVisibility(int mode, boolean forceCheck) {
        boolean isVisible = false;

        if (adContentView != null) {
            if (adContentView.forcedCollapse) {
                // In case view is in forced collapse state, notify now for invisible flag
                isVisible = false;
            } else {
                if (forceCheck) {
                    // Without content, the optimal height assumes 16:9, e.g. width 1080 gives 607.
                    // Without a ratio in the settings, the previous value is kept.
                    if (this.optimalHeight == 0 && getAdContent() == null) {
                        this.optimalHeight = (int) (adContentView.getWidth() / 1.7777778F);
                    } else if (getAdContent() != null && getAdContent().getSettings().getRatio() != null) {
                        this.optimalHeight = adContentView.getOptimalHeight();
                    }

                    int visibilityThreshold;

                    if (getAdContent() == null) {
                        // With no content there are no settings, so 50 is used as the threshold.
                        visibilityThreshold = 50;
                    } else {
                        visibilityThreshold = getAdContent().getSettings().getVisibility().getThreshold();
                    }

                    // The WebView variants of VisibilityChecker take no mode argument.
                    if (this.containerType == AdContainerType.AdContainerWebView) {
                        isVisible = VisibilityChecker.isSlotVisible(display, adContentView,
                                visibilityThreshold, this.optimalHeight, this.optimalHeight);
                    } else {
                        isVisible = VisibilityChecker.isSlotVisible(display, adContentView,
                                visibilityThreshold, mode, this.optimalHeight, this.optimalHeight);
                    }
                } else if (getAdContent() != null && adContentView.getVideoContainer() != null) {
                    // A container in mid-animation always counts as not visible.
                    if (animating) {
                        isVisible = false;
                    } else {
                        // Only video content is checked in a WebViewAdContentVideoView
                        if (adContentView instanceof WebViewAdContentVideoView
                                && !((WebViewAdContentVideoView) adContentView).isVideoContent()) {
                            isVisible = false;
                        } else {
                            // Collapsed containers are checked on screen against the display;
                            // expanded ones use the expanded check.
                            if (!expanded) {
                                // The container is not expanded
                                if (this.containerType == AdContainerType.AdContainerWebView) {
                                    isVisible = VisibilityChecker.isVisible(display, adContentView,
                                            getAdContent().getSettings().getVisibility().getThreshold());
                                } else {
                                    isVisible = VisibilityChecker.isVisible(display, adContentView,
                                            getAdContent().getSettings().getVisibility().getThreshold(), mode);
                                }
                            } else {
                                // The container is expanded !
                                if (this.containerType == AdContainerType.AdContainerWebView) {
                                    isVisible = VisibilityChecker.isExpandedVisible(adContentView,
                                            getAdContent().getSettings().getVisibility().getThreshold());
                                } else {
                                    isVisible = VisibilityChecker.isExpandedVisible(adContentView,
                                            getAdContent().getSettings().getVisibility().getThreshold(), mode);
                                }
                            }
                        }
                    }
                } else {
                    isVisible = false;
                }
            }
        }

        return isVisible;
    }

    /**
     * Check if the slot is reached and notify the AdContent if the visibility changes
     */
    protected void checkSlotReached() {
        // slotReached latches, so onSlotReached fires at most once until resetAdContainer or clean
        // clears it.
        if (adContentView != null && !slotReached) {

            if (checkVisibility(0, true)) {
                slotReached = true;

                callbacks.onSlotReached();
            }
        }

        // Visibility updates continue after the slot is reached, but pause during animations and
        // while fullscreen.
        if (getAdContent() != null && adContentView != null)
            if (!animating) {
                if (!getAdContent().isFullscreen()) {
                    updateVisibility(isAdVisible(), false);
                }
            }

    }

    @Override
    public void onClick() {
        ConsoleLog.i(TAG, "onClick");
    }

    @Override
    public void onVisibilityChanged() {
        checkSlotReached();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onPageLoaded() {
        // For WebViews, the slot check runs 50 ms after page load, on the Handler of the current
        // thread.
        if (this.containerType == AdContainerType.AdContainerWebView) {
            // Check the slot shortly after the page has loaded
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkSlotReached();
                }
            }, 50);
        }
    }

    @Override
    public void onVideoReady() {
        if (this.containerType == AdContainerType.AdContainerWebView) {
            updateSize();
        }
    }

    @Override
    public void onError(MelsadexError error) {
        // NoSlotAvailable is reported as availability -1. Other errors reach the callback only
        // while content is set.
        if (error.equals(MelsadexError.NoSlotAvailable))
            callbacks.onSlotAvailability(-1);
        else if (getAdContent() != null)
            callbacks.onContainerError(error);
    }

    @Override
    public void onViewAttached(View container) {
        // Remembered so a later setAdContent also runs addViewListener.
        attachPending = true;
        // Register touch listener and layout listener
        addViewListener();
    }

    @Override
    public void onBundleRestored(Bundle bundle) {
        // A restored bundle is handled as a detach: the pending attach and the listeners are
        // dropped.
        attachPending = false;

        savedState = bundle;

        // Remove all listeners associated to the adContainer (View Listener, Application Visibility)
        removeViewListener();

        if (getAdContent() != null && getAdContent().isPlaying()) {
            getAdContent().updatePlaybackState();
        }

        if (getAdContent() != null && !getAdContent().isFullscreen() && !animating) {
            // persistentView keeps the content and its state. Otherwise the collapse end is sent
            // and the container is fully reset.
            if (configuration.persistentView) {
                ConsoleLog.d(TAG, "persisentDetached");

                animating = false;

                if (applicationVisibility != null) applicationVisibility.unregister();
            } else {
                getAdContent().onCollapseEnd();
                resetAdContainer();
            }
        } else {
            if (applicationVisibility != null) applicationVisibility.unregister();
        }
    }

    @Override
    public void onViewReady() {
        ConsoleLog.d(TAG, "viewReady");
        viewReady = true;

        // Only when already ready and holding content is the content told the view is ready. For
        // WebViews, the content view is handed over if it is still missing.
        if (getAdContent() != null && ready) {
            getAdContent().setViewReady(true);

            switch (containerType) {
                case AdContainerWebView:

                    if (getAdContent().getContentView() == null) {
                        ConsoleLog.d(TAG, "viewReady setAdContentView");
                        setAdContentView();
                    }

                    break;

                default:
                    break;
            }

        } else if (containerType == AdContainerType.AdContainerWebView && !ready) {
            // A WebView that was not ready only becomes ready here and reports 1. Content present
            // at that moment is told the view is ready on a later call.
            ready = true;

            callbacks.onSlotAvailability(1);
        }
    }
}
