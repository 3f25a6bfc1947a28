/*
 * Settings for the call-to-action button: a display flag, a countdown and the button text, filled
 * from JSON through their SerializedName keys. configureView applies them to a
 * CallToActionButtonView, multiplying the countdown by 1000 on the way, so the default 3 reaches
 * initCountdown as 3000.
 */
package tv.melsadex.sdk.adServer.adData.components;

import android.view.View;

import com.google.gson.annotations.SerializedName;

import tv.melsadex.sdk.adContent.ui.view.componentView.CallToActionButtonView;

public class CallToActionButton extends Component {

    public static final String CALL_TO_ACTION_DEFAULT = "Learn More";

    /* Default settings */
    @SerializedName("display")
    protected boolean mDisplay = true;
    @SerializedName("countdown")
    private int mCountdown = 3;
    @SerializedName("text")
    private String mText = CALL_TO_ACTION_DEFAULT;

    public CallToActionButton() {

    }

    /**
     * Null arguments keep the defaults. For example, (null, 5, null) gives a shown button with
     * countdown 5 and the default text.
     */
    public CallToActionButton(Boolean display, Integer countdown, String text) {
        if (display != null) {
            this.mDisplay = display;
        }
        if (countdown != null) {
            this.mCountdown = countdown;
        }
        if (text != null) {
            this.mText = text;
        }
    }

    public int getCountdown() {
        return mCountdown;
    }

    public void setCountdown(int countdown) {
        this.mCountdown = countdown;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    @Override
    public String toString() {
        return "CallToActionButton{" +
                "mDisplay=" + mDisplay +
                "mCountdown=" + mCountdown +
                "mText=" + mText +
                '}';

    }

    @Override
    public void configureView(View viewToConfigure) {
        // A null view or a view of any other type is left untouched.
        if(viewToConfigure != null && viewToConfigure instanceof CallToActionButtonView) {
            viewToConfigure.setVisibility(isDisplay() ? View.VISIBLE : View.GONE);
            ((CallToActionButtonView) viewToConfigure).initCountdown(mCountdown * 1000);
            ((CallToActionButtonView) viewToConfigure).setText(mText);
        }
    }

    public boolean isDisplay() {
        return mDisplay;
    }
}
