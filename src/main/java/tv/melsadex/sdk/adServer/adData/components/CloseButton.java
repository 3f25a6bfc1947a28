/*
 * Settings for the close button: a display flag and a countdown. configureView applies only the
 * visibility to a CloseButtonView. ContentComponents reads and rewrites the countdown against its
 * start timeout, treating a null countdown as not set.
 */
package tv.melsadex.sdk.adServer.adData.components;

import android.view.View;

import com.google.gson.annotations.SerializedName;

import tv.melsadex.sdk.adContent.ui.view.componentView.CloseButtonView;

public class CloseButton extends Component {

    /* Default settings */
    @SerializedName("display")
    protected boolean mDisplay = true;
    @SerializedName("countdown")
    private Integer mCountdown = null;

    public CloseButton() {
        mCountdown=0;
    }

    /**
     * Null arguments keep the current values, so a null countdown leaves mCountdown null, unlike
     * the no-arg constructor.
     */
    public CloseButton(Boolean display, Integer countdown) {
        if (display != null) {
            this.mDisplay = display;
        }
        if (countdown != null) {
            this.mCountdown = countdown;
        }
    }

    public Integer getCountdown() {
        return mCountdown;
    }

    public void setCountdown(int countdown) {
        this.mCountdown = countdown;
    }

    public boolean isDisplay() {
        return mDisplay;
    }

    public void setDisplay(boolean display) {
        mDisplay = display;
    }

    @Override
    public String toString() {
        return "CloseButton{" +
                "mDisplay=" + mDisplay +
                "mCountdown=" + (mCountdown == null ? "0" : mCountdown) +
                '}';
    }

    @Override
    public void configureView(View viewToConfigure) {
        // Only visibility is applied here; the countdown is not passed to the view.
        int visibility = View.VISIBLE;
        if (!isDisplay()) {
            visibility = View.GONE;
        }
        if(viewToConfigure != null & viewToConfigure instanceof CloseButtonView) {
            viewToConfigure.setVisibility(visibility);
        }

    }
}
