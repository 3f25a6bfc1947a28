/*
 * Settings for the end screen: replay and call button sub-settings, an auto-close flag, a
 * countdown and a type. configureView pushes auto-close and countdown to an EndScreenView,
 * overrides the button texts when set, and picks a call-button icon from the call type.
 * ContentComponents merges JSON into this instance through the setters, and the button setters
 * copy into the existing sub-objects instead of replacing them.
 */
package tv.melsadex.sdk.adServer.adData.components;

import android.view.View;

import com.google.gson.annotations.SerializedName;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContent.ui.view.componentView.EndScreenView;

public class EndScreen extends Component {

    /* Call Button Types */
    public static final String CALL_TYPE_SUBSCRIBE = "subscribe";
    /**
     * Call types matched by the icon switch in configureView; the match is exact and
     * case-sensitive.
     */
    public static final String CALL_TYPE_DOWNLOAD = "download";
    public static final String CALL_TYPE_LEARN_MORE = "learnMore";
    public static final String CALL_TYPE_SHOP_NOW = "shopNow";
    public static final String CALL_TYPE_BOOK_NOW = "bookNow";
    public static final String CALL_TYPE_CONTACT_US = "contactUs";
    public static final String CALL_TYPE_WATCH_MORE = "watchMore";


    /* EndScreen Types */
    public static final String TYPE_SIMPLE = "simple";

    @SerializedName("replayButton")
    private EndscreenReplayButton mReplayButton = new EndscreenReplayButton();
    @SerializedName("callButton")
    private EndscreenCallButton mCallButton = new EndscreenCallButton();
    @SerializedName("autoClose")
    private Boolean mAutoclose = true;
    @SerializedName("countdown")
    private int mCountdown = 6;

    @SerializedName("type")
    private String mType = TYPE_SIMPLE;

    public EndScreen() {
    }

    /**
     * Null arguments keep the field defaults, for example autoclose true and countdown 6.
     */
    public EndScreen(EndscreenReplayButton replayButton, EndscreenCallButton callButton, Boolean autoclose, Integer countdown, String type) {
        if (replayButton != null) {
            this.mReplayButton = replayButton;
        }
        if (callButton != null) {
            this.mCallButton = callButton;
        }
        if (autoclose != null) {
            this.mAutoclose = autoclose;
        }
        if (countdown != null) {
            this.mCountdown = countdown;
        }
        if (type != null) {
            this.mType = type;
        }
    }

    public EndscreenReplayButton getReplayButton() {
        return mReplayButton;
    }

    public void setReplayButton(EndscreenReplayButton replayButton) {
        // copy ignores a null argument and empty text, so setReplayButton(null) keeps the current
        // text.
        mReplayButton.copy(replayButton);
    }

    public EndscreenCallButton getCallButton() {
        return mCallButton;
    }

    public void setCallButton(EndscreenCallButton callButton) {
        // copy ignores a null argument and keeps current text and type when the incoming ones are
        // empty.
        mCallButton.copy(callButton);
    }

    public Boolean getAutoclose() {
        return mAutoclose;
    }

    public void setAutoclose(Boolean autoclose) {
        mAutoclose = autoclose;
    }

    public int getCountdown() {
        return mCountdown;
    }

    public void setCountdown(int countdown) {
        mCountdown = countdown;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public String toString() {
        return "EndScreen{" +
                "mReplayButton=" + mReplayButton +
                " mCallButton=" + mCallButton +
                " mAutoclose=" + mAutoclose +
                " mCountdown=" + mCountdown +
                " mType=" + mType +
                '}';
    }

    @Override
    public void configureView(View viewToConfigure) {
        if (viewToConfigure != null && viewToConfigure instanceof EndScreenView) {
            ((EndScreenView) viewToConfigure).setAutoclose(mAutoclose);
            ((EndScreenView) viewToConfigure).setCountDown(mCountdown);

            // A null text leaves whatever text the view already has.
            if (mReplayButton.mText != null) {
                ((EndScreenView) viewToConfigure).setReplayText(mReplayButton.mText);
            }
            if (mCallButton.mText != null) {
                ((EndScreenView) viewToConfigure).setCallButtonText(mCallButton.mText);
            }

            // The switch compares with String.equals. For example, "shopNow" picks the shop-now
            // drawable, while "ShopNow" or any unknown type falls to the default. Both watchMore
            // and the default use the learn-more drawable, and each drawable is looked up by name
            // on every call.
            switch (mCallButton.mType) {
                case CALL_TYPE_LEARN_MORE:
                    ((EndScreenView) viewToConfigure).setDrawableResCallBtn(
                            MelsadexRes.getResourceId(viewToConfigure.getContext(), "drawable", "ic_melsadex_sdk_learn_more"));
                    break;
                case CALL_TYPE_BOOK_NOW:
                    ((EndScreenView) viewToConfigure).setDrawableResCallBtn(
                            MelsadexRes.getResourceId(viewToConfigure.getContext(), "drawable", "ic_melsadex_sdk_book_now"));
                    break;
                case CALL_TYPE_SUBSCRIBE:
                    ((EndScreenView) viewToConfigure).setDrawableResCallBtn(
                            MelsadexRes.getResourceId(viewToConfigure.getContext(), "drawable", "ic_melsadex_sdk_subscribe"));
                    break;
                case CALL_TYPE_CONTACT_US:
                    ((EndScreenView) viewToConfigure).setDrawableResCallBtn(
                            MelsadexRes.getResourceId(viewToConfigure.getContext(), "drawable", "ic_melsadex_sdk_contact_us"));
                    break;
                case CALL_TYPE_DOWNLOAD:
                    ((EndScreenView) viewToConfigure).setDrawableResCallBtn(
                            MelsadexRes.getResourceId(viewToConfigure.getContext(), "drawable", "ic_melsadex_sdk_download"));
                    break;
                case CALL_TYPE_SHOP_NOW:
                    ((EndScreenView) viewToConfigure).setDrawableResCallBtn(
                            MelsadexRes.getResourceId(viewToConfigure.getContext(), "drawable", "ic_melsadex_sdk_shop_now"));
                    break;
                case CALL_TYPE_WATCH_MORE:
                    ((EndScreenView) viewToConfigure).setDrawableResCallBtn(
                            MelsadexRes.getResourceId(viewToConfigure.getContext(), "drawable", "ic_melsadex_sdk_learn_more"));
                    break;
                default:
                    ((EndScreenView) viewToConfigure).setDrawableResCallBtn(
                            MelsadexRes.getResourceId(viewToConfigure.getContext(), "drawable", "ic_melsadex_sdk_learn_more"));
            }
        }
    }
}
