/*
 * Text and type of the end screen call button, defaulting to "Learn More" and the learn-more call
 * type. copy merges another instance, taking text and type only when non-empty, so a null argument
 * or empty strings keep the current values.
 */
package tv.melsadex.sdk.adServer.adData.components;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class EndscreenCallButton {
    public static final String DEFAULT_CALLBUTTON_TEXT = "Learn More";
    /**
     * Matches the learn-more case of the icon switch in EndScreen.configureView.
     */
    public static final String DEFAULT_CALLBUTTON_TYPE = EndScreen.CALL_TYPE_LEARN_MORE;

    @SerializedName("text")
    public String mText = DEFAULT_CALLBUTTON_TEXT;
    @SerializedName("type")
    public String mType = DEFAULT_CALLBUTTON_TYPE;

    public void copy(EndscreenCallButton data) {
        if (data != null) {
            if (!TextUtils.isEmpty(data.mText)) {
                mText = data.mText;
            }
            if (!TextUtils.isEmpty(data.mType)) {
                mType = data.mType;
            }
        }
    }
}
