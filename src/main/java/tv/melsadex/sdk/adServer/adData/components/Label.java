/*
 * Settings for the advertising label: a display flag and text, defaulting to shown and
 * "Advertising", filled from JSON through their SerializedName keys. configureView sets visibility
 * and text on a LabelView.
 */
package tv.melsadex.sdk.adServer.adData.components;

import android.view.View;

import com.google.gson.annotations.SerializedName;

import tv.melsadex.sdk.adContent.ui.view.componentView.LabelView;

public class Label extends Component {

    public static final String ADVERTISING_DEFAULT = "Advertising";

    /* Default settings */
    @SerializedName("display")
    private Boolean mDisplay = true;
    @SerializedName("text")
    private String mText = ADVERTISING_DEFAULT;

    public Label() {
        //default settings
    }

    /**
     * Null arguments keep the defaults. For example, (false, null) hides the label but keeps
     * "Advertising".
     */
    public Label(Boolean display, String text) {
        if (display != null) {
            this.mDisplay = display;
        }
        if (text != null) {
            this.mText = text;
        }
    }

    @Override
    public String toString() {
        return "Label{" +
                "mDisplay=" + mDisplay +
                "mText=" + mText +
                '}';
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    @Override
    public void configureView(View viewToConfigure) {
        // A null view or a view of any other type is ignored.
        if(viewToConfigure != null && viewToConfigure instanceof LabelView) {
            viewToConfigure.setVisibility(mDisplay ? View.VISIBLE : View.GONE);
            ((LabelView) viewToConfigure).setText(mText);
        }
    }

    public boolean isDisplay() {
        return mDisplay;
    }

    public void setDisplay(boolean display) {
        mDisplay = display;
    }
}
