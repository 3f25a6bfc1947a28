/*
 * Hosts an MRAID ad in a WebView and pushes state and screen-size updates into the page's
 * JavaScript bridge. Each update goes through fireNativeCall, which loads a javascript: URL that
 * calls the bridge object's callFromNative with a method name and JSON text. collapse moves the
 * view from the expanded container back into its default container, sized from the ad
 * configuration. It then resets this view and any linked view to DEFAULT, restores the saved
 * orientation and notifies the close callback. On configuration changes the shared ScreenSize
 * values are refreshed and resent, and the layout is reapplied according to the current state.
 */
package com.misavo.ssp.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.misavo.ssp.internal.Size;
import com.misavo.ssp.internal.dev.Debug;
import com.misavo.ssp.internal.dto.AdapterConfiguration;
import com.misavo.ssp.internal.mraid.commands.CustomCloseListener;
import com.misavo.ssp.internal.mraid.commands.ScreenSize;

import org.json.JSONException;
import org.json.JSONObject;

public class MraidView extends WebView {

    private int forcedOrientation;
    private int previousOrientation;
    private CloseCallback closeCallback;
    private ViewState state;
    private BridgeTarget bridgeTarget;
    private FrameLayout placeholder;
    private RelativeLayout expandedLayout;
    private RelativeLayout defaultContainer;
    private RelativeLayout expandedContainer;
    private AdapterConfiguration adConfiguration;
    private int width;
    private int height;
    private MraidView linkedView;
    private CustomCloseListener customCloseListener;

    /**
     * Does nothing until a bridge target is set, so state and size updates sent before that never
     * reach the page.
     */
    private void fireNativeCall(String method, JSONObject data) {
        if (this.bridgeTarget == null) {
            return;
        }
        loadJavascript(this.bridgeTarget.objectName + ".callFromNative('" + this.bridgeTarget.functionName + "', '" + method + "', '" + data.toString() + "')");
    }

    private void loadJavascript(String text) {
        if (text != null) {
            loadUrl("javascript:" + text);
        }
    }

    public void collapse() {
        // The view's context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) getContext();
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);

        // When the expanded views are missing, this only logs, but the state reset, orientation
        // restore and close callback below still run.
        if (this.expandedLayout == null || this.expandedContainer == null) {
            Debug.e("state set to expanded but no expanded view set.");
        } else {
            // The view is detached first because Android refuses to add a view that still has a
            // parent to another container.
            this.expandedContainer.removeView(this);
            if (this.defaultContainer != null) {
                Size size = this.adConfiguration.getAdSize();
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                // Converts the ad size from dp to pixels, and a non-positive dimension becomes -1
                // (MATCH_PARENT). For example, width 320 at density 2.0 gives 640 px.
                int width = size.getWidth() > 0 ? (int) (((float) size.getWidth()) * metrics.density) : -1;
                int height = size.getHeight() > 0 ? (int) (((float) size.getHeight()) * metrics.density) : -1;
                setSize(width, height);
                this.defaultContainer.addView(this);
            }

            content.removeView(this.expandedLayout);
            clearExpandedViews();
        }
        // Runs whether or not the view was moved, and setState also tells the page.
        setState(ViewState.DEFAULT);

        if (this.linkedView != null) {
            this.linkedView.setState(ViewState.DEFAULT);
        }

        // Restores the value stored by setPreviousScreenOrientation, which is 0 if it was never
        // set.
        activity.setRequestedOrientation(getPreviousScreenOrientation());
        if (this.closeCallback != null) {
            this.closeCallback.onClose();
        }

        setMRAIDCustomCloseListener(null);
    }

    /**
     * Remembers the size so that onConfigurationChanged can reapply it when the view is not
     * expanded.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }

    public void clearExpandedViews() {
        if (this.expandedLayout != null) {
            this.expandedLayout.removeAllViews();
        }
        // With these cleared, a later collapse takes the logging branch instead of moving views.
        this.expandedLayout = null;
        this.expandedContainer = null;
    }

    public void notifyStateChanged(String state) {
        JSONObject data = new JSONObject();
        try {
            data.put("state", state);
        } catch (JSONException e) {
            Debug.e(e.toString());
        }
        fireNativeCall("setState", data);
    }

    @Override
    public void destroy() {
        this.expandedLayout = null;
        this.placeholder = null;
        this.closeCallback = null;
        getSettings().setJavaScriptEnabled(false);
        setWebViewClient(null);
        loadUrl("about:blank");
        super.destroy();
        // The listener is cleared after super.destroy, and JavaScript is disabled and the page
        // blanked before it.
        setMRAIDCustomCloseListener(null);
    }

    public void sendSizeInfo() {
        JSONObject data = new JSONObject();
        try {
            data.put("width", ScreenSize.width);
            data.put("height", ScreenSize.height);
        } catch (JSONException e) {
            Debug.e(e.toString());
        }
        fireNativeCall("setScreenSize", data);
        // The same screen dimensions are sent as both the screen size and the max size.
        fireNativeCall("setMaxSize", data);
    }

    public int getForcedOrientation() {
        return this.forcedOrientation;
    }

    public int getPreviousScreenOrientation() {
        return this.previousOrientation;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        int width;
        int height;
        ScreenSize.update(getContext());
        sendSizeInfo();
        // When expanded, the view fills the screen and swaps the cached dimensions if they
        // disagree with the new orientation (2 is landscape, 1 is portrait). For example,
        // 1080x1920 with landscape gives params 1920x1080.
        if (this.state == ViewState.EXPANDED) {
            width = ScreenSize.width > 0 ? ScreenSize.width : -1;
            height = ScreenSize.height > 0 ? ScreenSize.height : -1;
            if (width < height && newConfig.orientation == 2) {
                setLayoutParams(new RelativeLayout.LayoutParams(height, width));
            } else if (width <= height || newConfig.orientation != 1) {
                setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            } else {
                setLayoutParams(new RelativeLayout.LayoutParams(height, width));
            }
        } else if (this.width != 0 && this.height != 0) {
            setLayoutParams(new RelativeLayout.LayoutParams(this.width, this.height));
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is BACK. Pressing it while expanded collapses the ad and consumes the event,
        // and any other key passes through.
        if (keyCode != 4 || this.state != ViewState.EXPANDED) {
            return super.onKeyDown(keyCode, event);
        }
        collapse();
        return true;
    }

    public void setMRAIDCustomCloseListener(CustomCloseListener listener) {
        this.customCloseListener = listener;
    }

    public void setPreviousScreenOrientation(int value) {
        this.previousOrientation = value;
    }

    public void setState(ViewState state) {
        this.state = state;
        // Every state change is forwarded to the page as the enum's toString text.
        notifyStateChanged(state.toString());
    }

    protected MraidView(Context context) {
        super(context);
    }
}
