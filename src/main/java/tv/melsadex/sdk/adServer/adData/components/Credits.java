/*
 * Settings for the credits line: a display flag, text, link, placement format and a cached
 * formatted text. On its first call, configureView builds the formatted text by turning bracketed
 * parts of the text into colored font spans, then sets it on a CreditsView. Later calls reuse the
 * cached text.
 */
package tv.melsadex.sdk.adServer.adData.components;

import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.google.gson.annotations.SerializedName;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContent.ui.view.componentView.CreditsView;

public class Credits extends Component {

    public static final String CREDIT_DEFAULT_INREAD = "[inRead] invented by KooKY";
    public static final String CREDIT_DEFAULT_LINK_INREAD = "http://inread-experience.kooky.example";
    public static final String CREDIT_DEFAULT_LINK = "http://kooky.example/en/kooky-media/";

    /* Default settings */
    @SerializedName("display")
    public Boolean mDisplay = true;
    @SerializedName("text")
    public String mText;
    @SerializedName("link")
    public String mLink = CREDIT_DEFAULT_LINK_INREAD;

    /**
     * Built once, on the first configureView; text changes made after that do not reach the view.
     */
    public Spanned mSpannedText;
    public String mPlacementFormat;

    /**
     * Null arguments keep the defaults. Text has no default here, so a null text stays null until
     * configureView fills in the default.
     */
    public Credits(Boolean display, String text, String link) {
        if (display != null) {
            this.mDisplay = display;
        }
        if (link != null) {
            this.mLink = link;
        }
        if (text != null) {
            this.mText = text;
        }
    }

    @Override
    public String toString() {
        return "Credits{" +
                "mDisplay=" + mDisplay +
                "mText=" + mText +
                "mLink=" + mLink +
                '}';
    }

    @Override
    public void configureView(View viewToConfigure) {
        if(viewToConfigure != null && viewToConfigure instanceof CreditsView) {
            viewToConfigure.setVisibility(isDisplay() ? View.VISIBLE : View.GONE);
            if(mSpannedText == null) {
                if (mText == null) {
                    mText = CREDIT_DEFAULT_INREAD;
                }
                // The link color comes from a color resource looked up by name. Replacing "#ff"
                // with "#" drops a fully opaque alpha prefix, so "#ff3366cc" becomes "#3366cc" for
                // the HTML font tag.
                String color_link = viewToConfigure.getContext().getString(MelsadexRes.getResourceId(viewToConfigure.getContext(), "color", "melsadex_credit_link_color"));
                color_link = color_link.replace("#ff", "#");
                formatSpannedText(mText, color_link);
            }
            ((CreditsView) viewToConfigure).setText(mSpannedText);
        }
    }

    public boolean isDisplay() {
        return mDisplay;
    }

    public void setDisplay(boolean display) {
        mDisplay = display;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public void setPlacementFormat(String placementFormat) {
        this.mPlacementFormat = placementFormat;
    }

    private void formatSpannedText(String text, String color) {
        // Each bracket is replaced on its own. For example, "[Brand] rest" becomes "<font
        // color='#3366cc'>Brand</font> rest" before Html.fromHtml parses it.
        String s = text.replaceAll("\\[", "<font color='" + color + "'>" );
        s = s.replaceAll("\\]", "</font>");
        mSpannedText = Html.fromHtml(s);

    }
}
