/*
 * Inserts an expandable video ad row into a host ListView or RecyclerView by wrapping or reusing
 * the host's adapter, then follows that row as the list binds and recycles it. The container moves
 * through STATE_CLOSE, STATE_OPENING, STATE_OPEN and STATE_CLOSING. Expand and collapse animations
 * drive the normal transitions, and the adapter's attach and detach callbacks finish any
 * transition that recycling interrupted. adVideoView is the shared link to the bound row and is
 * null whenever no row is attached. Layout changes, app foreground changes, player changes and
 * visibility refreshes all lead back to updateViewState and updateVisibility, which check
 * orientation and visibility again. setupAdapter runs in the constructor, so every later callback
 * can rely on melsadexAdapter.
 */
package tv.melsadex.sdk.adContainer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ListView;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContainer.adapter.BaseRecyclerViewAdapter;
import tv.melsadex.sdk.adContainer.adapter.DecoratedRecyclerViewAdapter;
import tv.melsadex.sdk.adContainer.adapter.MelsadexAdapter;
import tv.melsadex.sdk.adContainer.adapter.MelsadexListViewAdapter;
import tv.melsadex.sdk.adContainer.adapter.MelsadexSpanSizeLookup;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.ui.view.AdapterAdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.VideoView;
import tv.melsadex.sdk.adContent.ui.view.componentView.CloseButtonView;
import tv.melsadex.sdk.adContent.util.CountdownListener;
import tv.melsadex.sdk.adServer.adData.MediaFile;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexError;
import tv.melsadex.sdk.publisher.MelsadexRecyclerViewAdapter;
import tv.melsadex.sdk.util.ApplicationVisibility;
import tv.melsadex.sdk.util.VisibilityChecker;

@TargetApi(12)
public class ExpandableAdapterAdContainer extends FullAdContainer implements View.OnAttachStateChangeListener, AdMovedListener,
    VideoView.VideoViewCallback, CountdownListener {

  /**
   * Height of the AdView saved when the view is detached
   */
  protected int savedHeight;
  /**
   * Height of the video container saved when the view is detached
   */
  protected int savedVideoContainerHeight;

  /**
   * Position of the ad row in the host list, taken from the configuration and handed to both the
   * adapter and the grid span lookup.
   */
  protected int adPosition;

  /**
   * Created lazily in setAdContentView and set to null by resetAdContainer and
   * unregisterViewListeners. It pauses playing content when the app is hidden and checks
   * visibility again when the app is shown.
   */
  protected ApplicationVisibility applicationVisibility;
  /**
   * The ad row view the list currently has bound. It is set in onAdViewAttached and cleared in
   * onAdViewDetached, which is why most methods return early when it is null.
   */
  protected AdapterAdContentVideoView adVideoView;
  protected MelsadexAdapter melsadexAdapter;

  /**
   * The two transitional states block view resizing and visibility updates until the animation
   * ends or the row detaches.
   */
  public int state = STATE_CLOSE;
  public boolean adViewAttached = false;

  /**
   * True only in landscape when the media's width divided by its height is below 0.95. It keeps
   * the row collapsed and makes showAdContainer do nothing.
   */
  protected boolean collapsedForLandscape;

  protected ViewGroup containerView;

  /**
   * Built once here but added to the ad view's tree only by registerViewListeners and removed by
   * unregisterViewListeners.
   */
  protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

  /**
   * Keeps the layout and touch listeners from being added twice; only unregisterViewListeners
   * clears it.
   */
  private boolean viewListenerSet;
  /**
   * Starts at 0, which differs from a defined orientation, so the first onLayoutChanged always
   * evaluates the landscape state.
   */
  private int lastOrientation;

  @TargetApi(12) public ExpandableAdapterAdContainer(Context context,
      AdContainerCallbacks callbacks, ViewGroup container, MelsadexConfiguration melsadexConfiguration) {
    super(context, callbacks, melsadexConfiguration);

    // The display is used by checkVisibility to measure the closed row against the screen.
    this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    display = this.windowManager.getDefaultDisplay();

    // Only these two host types are supported; any other ViewGroup fails here before an adapter is
    // touched.
    if (container instanceof ListView || container instanceof RecyclerView) {
      this.containerView = container;
    } else {
      throw new ClassCastException(
          "The view given to Melsadex SDK is not an compatible view for this format");
    }

    adPosition = melsadexConfiguration.adPosition;
    // Must run before the attach listener and readiness are set, because later callbacks use
    // melsadexAdapter without a null check.
    setupAdapter(adPosition);

    // When the host list leaves the window, onViewDetachedFromWindow tears this container down.
    this.containerView.addOnAttachStateChangeListener(this);
    this.ready = true;

    // The listener is created now but registered only once an ad row attaches.
    globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        onLayoutChanged();
      }
    };
  }

  /**
   * ListView adapters are wrapped in MelsadexListViewAdapter and installed in place of the
   * original. A RecyclerView adapter is reused if it already extends MelsadexRecyclerViewAdapter
   * and is otherwise wrapped in DecoratedRecyclerViewAdapter. A missing adapter throws
   * NullPointerException. A ListView adapter that is not a BaseAdapter is logged and its
   * ClassCastException rethrown.
   */
  private void setupAdapter(int adPosition) {
    if (containerView instanceof ListView) {
      BaseAdapter adapter;
      try {
        adapter = (BaseAdapter) ((ListView) containerView).getAdapter();
      } catch (ClassCastException e) {
        ConsoleLog.e("ExpandableAdapterAdContainer",
            "The ListView adapter is not compatible with the Melsadex SDK. Please contact sdk-support@vendor.example");
        throw e;
      }

      if (adapter == null) {
        throw new NullPointerException("The ListView does not have an adapter");
      }

      melsadexAdapter = new MelsadexListViewAdapter(context, adapter, (ListView) containerView);
      ((ListView) containerView).setAdapter((MelsadexListViewAdapter) melsadexAdapter);
    } else if (containerView instanceof RecyclerView) {
      RecyclerView.Adapter adapter = ((RecyclerView) containerView).getAdapter();

      if (adapter instanceof MelsadexRecyclerViewAdapter) {
        try {
          melsadexAdapter = (MelsadexRecyclerViewAdapter) adapter;
        } catch (ClassCastException e) {
          ConsoleLog.e("ExpandableAdapterAdContainer",
              "You need to extends your RecyclerView.Adapter from MelsadexRecyclerViewAdapter or BaseRecyclerViewAdapter");
          throw e;
        }
      } else {
        if (adapter == null) {
          throw new NullPointerException("The RecyclerView does not have an adapter");
        }

        melsadexAdapter = new DecoratedRecyclerViewAdapter(this, adapter);
        ((RecyclerView) containerView).setAdapter((DecoratedRecyclerViewAdapter) melsadexAdapter);
      }

      RecyclerView.LayoutManager layoutManager =
          ((RecyclerView) containerView).getLayoutManager();

      // A grid gets a MelsadexSpanSizeLookup built from the grid, its previous lookup and the ad
      // position. Staggered grids are rejected outright.
      if (layoutManager instanceof GridLayoutManager) {
        ((GridLayoutManager) layoutManager).setSpanSizeLookup(
            new MelsadexSpanSizeLookup((GridLayoutManager) layoutManager,
                ((GridLayoutManager) layoutManager).getSpanSizeLookup(), this.adPosition));
      } else if (layoutManager instanceof StaggeredGridLayoutManager) {
        throw new IllegalArgumentException(
            "The StaggeredGridLayoutManager is not compatible with the Melsadex SDK. Please contact sdk-support@vendor.example");
      }
    }

    // Only BaseRecyclerViewAdapter subclasses report ad moves back through AdMovedListener.
    if (melsadexAdapter instanceof BaseRecyclerViewAdapter) {
      ((BaseRecyclerViewAdapter) melsadexAdapter).setAdMovedListener(this);
    }

    // Every adapter path ends here, so the adapter always knows this container and the ad
    // position.
    melsadexAdapter.setAdContainer(this);
    melsadexAdapter.setAdPosition(adPosition);
  }

  /**
   * The new content reaches a row only if one is already bound; otherwise it is applied later
   * through onAdViewAttached, which calls setAdContentView.
   */
  @Override public void setAdContent(AdContent adContent) {
    super.setAdContent(adContent);

    if (adVideoView != null) {
      if (containerView instanceof ListView && getAdContent() != null) {
        adVideoView.configure(getAdContent().getAdData());
        adVideoView.setRatio(getAdContent().getAdData().getMediaFile());
      }

      setAdContentView();
      melsadexAdapter.setAdInserted(true);

      // The layout listener is set only when the bound view has none, so repeated setAdContent
      // calls keep the first one.
      if(adVideoView.getLayoutListener() == null){
        adVideoView.setLayoutListener(this, false);
      }
    }
  }

  /**
   * Binds the current content to the bound row by configuring its data and ratio. It then syncs
   * the expanded or collapsed size, checks visibility again and re-registers the controls if the
   * container is already open.
   */
  @Override public void setAdContentView() {
    if (adVideoView == null) {
      ConsoleLog.d("ExpandableAdapterAdContainer", "setView null layout mState:" + state);
      return;
    }

    ConsoleLog.d("ExpandableAdapterAdContainer", "setView");

    AdContent content = getAdContent();

    // With no content the row is still sized for the current state, which is collapsed when
    // closed.
    if (content == null) {
      updateViewState();
    } else {
      if (adVideoView != null) {
        adVideoView.configure(getAdContent().getAdData());
        adVideoView.setRatio(getAdContent().getAdData().getMediaFile());
      }
      updateViewState();
      getAdContent().setAdView(adVideoView);
    }

    updateVisibility();

    if (state == STATE_OPEN) {
      registerControls();
    }

    // Created only once until resetAdContainer or unregisterViewListeners sets it to null. A
    // hidden app pauses playback only when content is actually playing.
    if (applicationVisibility == null) {
      applicationVisibility =
          new ApplicationVisibility(context, new ApplicationVisibility.VisibilityListener() {
            @Override public void onAppVisible() {
              updateVisibility();
            }

            @Override public void onAppHidden() {
              if (getAdContent() == null || !getAdContent().isPlaying()) {
                return;
              }

              getAdContent().pause();
            }
          });
    }
  }

  // --------------------------------------
  // ----------- Public Methods -----------
  // --------------------------------------

  @Override public void showAdContainer() {
    // Ignored when there is no content, when the container is already open or opening, or when it
    // is collapsed for landscape.
    if (getAdContent() == null || state == STATE_OPEN || state == STATE_OPENING ||
        collapsedForLandscape) {
      return;
    }

    final AdContent content = getAdContent();

    ConsoleLog.d("ExpandableAdapterAdContainer", "showAdContainer");

    // The animated path needs a bound row that the adapter reports as visible, and the state stays
    // STATE_OPENING until the animation ends. Otherwise the container opens at once, and
    // onAdOpened still finishes setup if a row exists.
    if (adVideoView != null && melsadexAdapter.isAdVisible()) {
      state = STATE_OPENING;
      melsadexAdapter.setAdInserted(true);
      // Controls stay hidden during the expand animation and are shown again in onAdOpened.
      adVideoView.setControlVisibility(View.INVISIBLE);
      registerViewListeners();
      adVideoView.expand(new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {
          content.adContainerWillOpen();
        }

        @Override public void onAnimationEnd(Animation animation) {
          // The row can be recycled mid-animation; adVideoView is then null, and onAdViewDetached
          // has already moved the state to STATE_OPEN.
          if (adVideoView != null) {
            onAdOpened();
          }
        }

        @Override public void onAnimationRepeat(Animation animation) {

        }
      });
    } else {
      state = STATE_OPEN;

      melsadexAdapter.setAdInserted(true);

      content.adContainerWillOpen();
      onAdOpened();
    }
  }

  /**
   * Does nothing when no row is bound. A landscape-collapsed row is already collapsed, so the
   * close callbacks fire at once; otherwise they are split around the collapse animation.
   */
  @Override public void collapseAdContainer() {
    if (adVideoView != null) {
      melsadexAdapter.setAdInserted(false);

      state = STATE_CLOSING;

      if (collapsedForLandscape) {
        if (getAdContent() != null) {
          getAdContent().adContainerWillClose();
        }

        if (applicationVisibility != null) {
          applicationVisibility.unregister();
        }

        onAdClosed();
      } else {
        adVideoView.collapse(new Animation.AnimationListener() {
          @Override public void onAnimationStart(Animation animation) {
            ConsoleLog.d("ExpandableAdapterAdContainer", "closeAdContainer start");

            if (getAdContent() != null) {
              getAdContent().adContainerWillClose();
            }

            if (applicationVisibility != null) {
              applicationVisibility.unregister();
            }
          }

          @Override public void onAnimationEnd(Animation animation) {
            ConsoleLog.d("ExpandableAdapterAdContainer", "closeAdContainer end");

            onAdClosed();
          }

          @Override public void onAnimationRepeat(Animation animation) {

          }
        });
      }
    }
  }

  // --------------------------------------
  // ----------- Private Methods ----------
  // --------------------------------------

  private void onAdOpened() {
    // The state is set before the null check, so an open that finishes with no bound row is still
    // recorded as STATE_OPEN.
    state = STATE_OPEN;

    if (adVideoView == null) {
      return;
    }

    registerControls();
    ConsoleLog.d("ExpandableAdapterAdContainer", "onOpen");

    updateViewState();
    updateVisibility();

    adVideoView.setControlVisibility(View.VISIBLE);

    if (getAdContent() != null) {
      getAdContent().adContainerDidOpen();
    }
  }

  /**
   * If a new open started before the collapse animation ended, the late end is ignored so it
   * cannot override STATE_OPENING.
   */
  private void onAdClosed() {
    if (state == STATE_OPENING) {
      return;
    }

    state = STATE_CLOSE;

    if (adVideoView != null) {
      adVideoView.setCollapsed();
    }

    if (getAdContent() != null) {
      ConsoleLog.d("ExpandableAdapterAdContainer", "getAdContent.adContainerDidClose");
      getAdContent().adContainerDidClose();
    }
  }

  /**
   * Example: a 720x1280 media file gives a quotient below 0.95, so it collapses in landscape,
   * while 1280x720 gives at least 1 and never does. If the media data is missing, the previous
   * value is kept.
   */
  private void updateLandscapeState() {
    if (getAdContent() != null) {
      try {
        final boolean isLandscape =
            context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        MediaFile mediaFile = getAdContent().getAdData().getMediaFile();

        // Collapse in landscape only when the video is narrower than it is high
        if (mediaFile.width / mediaFile.height < 0.95f) {
          collapsedForLandscape = isLandscape;
        } else {
          collapsedForLandscape = false;
        }
      } catch (NullPointerException e) {
        ConsoleLog.w("ExpandableAdapterAdContainer", "Unable to get ratio from adContent");
      }
    }
  }

  /**
   * Returns the container to an empty, reusable state with listeners removed, the row collapsed,
   * content reset and removed, and the state set to STATE_CLOSE. slotReached is cleared so the
   * next attach reports the slot again.
   */
  @Override public void resetAdContainer() {
    if (adContentId != null) {
      ConsoleLog.d("ExpandableAdapterAdContainer", "#" + Integer.toString(adContentId) + " resetAdContainer");
    }

    unregisterViewListeners();

    if (adVideoView != null) {
      adVideoView.resetViews(false);
      adVideoView.setCollapsed();
    }

    if (getAdContent() != null) {
      getAdContent().reset();
      removeAdContent();
    }

    ConsoleLog.d("ExpandableAdapterAdContainer", "resetAdContainer to STATE_CLOSE");
    state = STATE_CLOSE;

    if (applicationVisibility != null) {
      applicationVisibility.unregister();
      applicationVisibility = null;
    }

    this.slotReached = false;
  }

  /**
   * Full teardown, reached when the host list leaves the window. It also cleans the view and the
   * content and marks the ad as not inserted before notifying the adapter. It stops listening to
   * the host's attach state, so this container does not react again.
   */
  @TargetApi(12) @Override public void clean() {
    super.clean();
    if (adContentId != null) {
      ConsoleLog.d("ExpandableAdapterAdContainer", "#" + Integer.toString(adContentId) + " cleanAdContainer");
    } else {
      ConsoleLog.d("ExpandableAdapterAdContainer", "# null adContentId");
    }

    unregisterViewListeners();

    if (applicationVisibility != null) {
      applicationVisibility.unregister();
    }

    if (adVideoView != null) {
      adVideoView.cleanView();
    }

    ConsoleLog.d("ExpandableAdapterAdContainer", "cleanAdContainer to STATE_CLOSE");
    state = STATE_CLOSE;

    melsadexAdapter.setAdInserted(false);
    melsadexAdapter.notifyDataSetChangedDelegated();
    melsadexAdapter.notifyDataSetInvalidatedDelegated();

    if (getAdContent() != null) {
      getAdContent().clean();
      removeAdContent();
    }

    if (containerView != null) {
      containerView.removeOnAttachStateChangeListener(this);
    }
  }

  /**
   * Called when the global layout of the ad view is changed
   */
  public void onLayoutChanged() {
    // Skipped while fullscreen. Orientation is checked again only when it differs from the last
    // layout. A landscape-collapsed row stays collapsed and skips the visibility update. A change
    // in collapsedForLandscape, such as turning back to portrait, resizes the row even when it is
    // closed.
    if (getAdContent() == null || getAdContent().isFullscreen()) return;

    final boolean oldCollapsedForLandscape = collapsedForLandscape;

    if (lastOrientation != context.getResources().getConfiguration().orientation) {
      lastOrientation = context.getResources().getConfiguration().orientation;
      updateLandscapeState();
    }

    if (adVideoView != null) {
      adVideoView.forcedCollapse = collapsedForLandscape;

      if (collapsedForLandscape) {
        adVideoView.setCollapsed();
        return;
      }

    }

    if ((state == STATE_OPEN || (oldCollapsedForLandscape != collapsedForLandscape))
        && adVideoView != null) {
      updateViewState();
    }

    updateVisibility();
  }

  /**
   * Called when the player changes
   *
   * @param surfaceAvailable true if the surface is available, false otherwise
   */
  @Override
  public void onPlayerChange(boolean surfaceAvailable) {
    // A new or lost surface can change what counts as visible, so visibility is checked again.
    ConsoleLog.d("ExpandableAdapterAdContainer", "onPlayerChange surfaceAvailable: " + surfaceAvailable);

    updateVisibility();
  }

  /**
   * Check if the container is visible
   *
   * @return true if visible, false otherwise
   */
  public boolean isVisible() {
    // A percentVisible of 0 with no auto-hide is the default check used by updateVisibility.
    return this.checkVisibility(0, false);
  }

  /**
   * Returns false during transitions, while collapsed for landscape, without a bound row or video
   * container, or when the adapter reports the ad row as off screen. A closed row is measured
   * against the display and other states against the view itself. Both use the threshold from the
   * ad's visibility settings.
   */
  public boolean checkVisibility(int percentVisible, boolean withAutoHide) {
    if (getAdContent() != null && adVideoView != null && adVideoView.getVideoContainer() != null
        && state != STATE_OPENING && state != STATE_CLOSING && !collapsedForLandscape) {

      if (melsadexAdapter != null && !melsadexAdapter.isAdVisible()) {
        return false;
      }

      boolean visible;

      if (state == STATE_CLOSE) {
        visible = VisibilityChecker.isVisibleOnDisplay(display, adVideoView,
            getAdContent().getAdData().getVisibilitySettings().getThreshold(), percentVisible);
      } else {
        visible = VisibilityChecker.isVisible(adVideoView,
            getAdContent().getAdData().getVisibilitySettings().getThreshold(), percentVisible);
      }

      return visible;
    }

    return false;
  }

  // --------------------------------------
  // ------------- Listeners --------------
  // --------------------------------------

  @Override public void openFullscreen() {
    // FullscreenActivity receives the container type and adContentId as extras.
    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that need not be an Activity.
    Intent intent = new Intent(context, FullscreenActivity.class);
    intent.putExtra(FullscreenActivity.MELSADEX_INTENT_CONTAINER_TYPE, 3);
    intent.putExtra("adcontent_id", adContentId);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override public void notifyPublisherLoad() {
  }

  /**
   * Availability is always reported as 0 and then as 1 once the constructor has finished. Slot
   * reached is reported once while a row is attached; otherwise slotReached is cleared so a later
   * call can report it.
   */
  @Override public void addViewListener() {
    callbacks.onSlotAvailability(0);

    if (ready) {
      callbacks.onSlotAvailability(1);
      if (adVideoView != null && adViewAttached && !slotReached) {
        slotReached = true;
        callbacks.onSlotReached();
      } else {
        slotReached = false;
      }
    }
  }

  /**
   * Idempotent through viewListenerSet. The remove before the add keeps the global layout listener
   * from being registered twice on the same tree. Builds before Jelly Bean only have the older
   * removal method.
   */
  public void registerViewListeners() {
    if (adVideoView == null) {
      return;
    }

    if (viewListenerSet) {
      ConsoleLog.d("ExpandableAdapterAdContainer", "ViewListener already set");
      return;
    }

    ConsoleLog.d("ExpandableAdapterAdContainer", "setViewListener");
    adVideoView.setTouchListener(containerView, this);

    ViewTreeObserver viewTreeObserver = adVideoView.getViewTreeObserver();

    if (viewTreeObserver.isAlive()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
      } else {
        viewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
      }
      viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
    }

    viewListenerSet = true;
  }

  /**
   * Also drops applicationVisibility, so the next setAdContentView creates a fresh one.
   */
  protected void unregisterViewListeners() {
    if (!viewListenerSet) {
      return;
    }

    ConsoleLog.d("ExpandableAdapterAdContainer", "removeViewListener");

    if (applicationVisibility != null) {
      applicationVisibility.unregister();
      applicationVisibility = null;
    }

    if (adVideoView != null) {
      ViewTreeObserver getterTreeObserver = adVideoView.getViewTreeObserver();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        getterTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
      } else {
        getterTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
      }
    }

    viewListenerSet = false;
  }

  /**
   * Forced or landscape collapse always wins, and transitional states are left to the animation.
   * An open row is sized to the container and expanded. A closed row is resized only when its
   * ratio is known, then collapsed.
   */
  protected void updateViewState() {
    if (adVideoView == null) {
      return;
    }

    if (adVideoView.forcedCollapse || collapsedForLandscape) {
      adVideoView.setCollapsed();
      return;
    }

    if (state == STATE_OPENING || state == STATE_CLOSING) {
      return;
    }

    if (state == STATE_OPEN) {
      adVideoView.updateSize(containerView);
      adVideoView.setExpanded();
    } else {
      if (adVideoView.getRatio() != null) {
        adVideoView.updateSize(containerView);
      }
      adVideoView.setCollapsed();
    }
  }

  /**
   * The landscape state is evaluated again on every call before the computed visibility is passed
   * to the two-argument overload.
   */
  protected void updateVisibility() {
    if (getAdContent() == null || getAdContent().isFullscreen() || adVideoView == null
        || state == STATE_CLOSING || state == STATE_OPENING) {
      return;
    }

    updateLandscapeState();

    boolean visible = isVisible();

    updateVisibility(visible, false);
  }

  /**
   * Connects the close button's countdown view to the content with this container as listener,
   * then shows the controls. Both callers check adVideoView for null before calling.
   */
  protected void registerControls() {
    ConsoleLog.i("ExpandableAdapterAdContainer", "registerControls");
    CloseButtonView closeButtonView = (CloseButtonView) adVideoView.findViewById(
        MelsadexRes.getResourceId(context, "id", "melsadex_close_button"));
    if (closeButtonView != null && getAdContent() != null) {
      ConsoleLog.i("ExpandableAdapterAdContainer", "registerSkipTextView");
      getAdContent().registerSkipTextView(closeButtonView.getCountDownView(), this);
    }
    adVideoView.setControlVisibility(View.VISIBLE);

    registerViewListeners();
  }

  // --------------------------------------
  // --------- Listener Methods -----------
  // --------------------------------------

  @Override public void onError(MelsadexError e) {
    // NoSlotAvailable is reported as availability -1 even without content; other errors are
    // forwarded only while content is set.
    if (e.equals(MelsadexError.NoSlotAvailable)) {
      callbacks.onSlotAvailability(-1);
    } else if (getAdContent() != null) {
      callbacks.onContainerError(e);
    }
  }

  @Override public void onVideoVisibilityChanged() {
    updateVisibility();
  }

  @Override public void onAdResized() {
    updateViewState();
  }

  /**
   * Called when the list binds the ad row. Slot reached is reported on the first attach. Without
   * content, or when collapsed for landscape, the row stays collapsed. The switch finishes
   * transitions that recycling interrupted: closing becomes closed with adContainerDidClose,
   * opening becomes open, and an open row gets back the heights saved at detach.
   */
  @Override public void onAdViewAttached(View view) {
    String toLog = "viewAttached";

    if (!slotReached) {
      slotReached = true;
      callbacks.onSlotReached();
    }

    adViewAttached = true;
    adVideoView = (AdapterAdContentVideoView) view;
    adVideoView.setVisibility(View.VISIBLE);
    adVideoView.setContainerView(containerView);
    setAdContentView();

    if (getAdContent() == null || collapsedForLandscape) {
      toLog += " setCollapsed";
      adVideoView.setCollapsed();
      registerViewListeners();
      ConsoleLog.d("ExpandableAdapterAdContainer", toLog);
      return;
    }

    if (getAdContent().isFullscreen()) {
      return;
    }

    registerViewListeners();

    switch (state) {
      case STATE_CLOSING:
        toLog += " STATE_CLOSING";
        state = STATE_CLOSE;
        toLog += " to STATE_CLOSE";

        if (getAdContent() != null) {
          getAdContent().adContainerDidClose();
        }

        toLog += " call adContainerDidClose";
        break;

      case STATE_CLOSE:
        toLog += " STATE_CLOSE";
        break;

      case STATE_OPENING:
        toLog += " STATE_OPENING";
        state = STATE_OPEN;
        toLog += " to STATE_OPEN";
        break;

      case STATE_OPEN:
        toLog += " STATE_OPEN";
        ConsoleLog.d("ExpandableAdapterAdContainer", "setHeight : mSavedHeight: " +
            savedHeight +
            " mSavedVideoContainerHeight:" +
            savedVideoContainerHeight);
        adVideoView.setHeight(savedHeight, savedVideoContainerHeight);
        break;
      default:
        break;
    }

    ConsoleLog.d("ExpandableAdapterAdContainer", toLog);
  }

  /**
   * Called when the list recycles the ad row; a second detach without an attach is ignored.
   */
  @Override public void onAdViewDetached(Bundle bundle) {
    ConsoleLog.d("ExpandableAdapterAdContainer", "viewDetached");
    if (!adViewAttached) {
      return;
    }

    String toLog = "viewDetached";

    // Heights are saved only when not force-collapsed, so collapsed sizes never overwrite the
    // expanded ones restored in onAdViewAttached.
    if (!adVideoView.forcedCollapse) {
      savedHeight = adVideoView.getOptimalHeight();
      savedVideoContainerHeight = adVideoView.getVideoContainerOptimalHeight();
    }

    adVideoView = null;

    adViewAttached = false;

    unregisterViewListeners();

    switch (state) {
      case STATE_OPEN:
        toLog += " STATE_OPEN";
        break;

      // With the row gone, an interrupted open is completed as STATE_OPEN and reported as not
      // visible.
      case STATE_OPENING:
        toLog += " STATE_OPENING";

        state = STATE_OPEN;
        toLog += " to STATE_OPEN";

        updateVisibility(false, true);
        break;

      case STATE_CLOSE:
        toLog += " STATE_CLOSE";
        break;

      // An interrupted close is completed here because the animation end may never arrive once the
      // row is gone.
      case STATE_CLOSING:
        toLog += " STATE_CLOSING";
        state = STATE_CLOSE;

        if (getAdContent() != null) {
          getAdContent().adContainerDidClose();
        }
        toLog += " to STATE_CLOSE";

        break;

      default:
    }

    ConsoleLog.d("ExpandableAdapterAdContainer", toLog);
  }

  // --------------------------------------
  // --------- View Listener Methods ------
  // --------------------------------------

  @Override public void onViewAttachedToWindow(View view) {
    // Do nothing here, the initialization is done on viewAttached
  }

  /**
   * Teardown happens only when content is present.
   */
  @Override public void onViewDetachedFromWindow(View view) {
    if (getAdContent() != null) {
      getAdContent().onContainerDetached();
      clean();
    }
  }

  @Override public void onAdPaused() {
  }

  @Override public void onAdClicked() {
  }

  /**
   * Skipped during transitions, since the view's size is still changing.
   */
  @Override public void onVisibilityRefresh() {
    if (state == STATE_OPENING || state == STATE_CLOSING) {
      return;
    }

    updateVisibility();
  }

  @Override public void onAdComplete() {
  }

  /**
   * Shows the skip button on the bound row; ignored when no row is attached.
   */
  @Override public void onSkipAvailable() {
    if (adVideoView != null) {
      adVideoView.displaySkipButton(true);
    }
  }
}
