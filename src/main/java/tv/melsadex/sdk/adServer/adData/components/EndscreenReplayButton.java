/*
 * Replay button text, defaulting to "Replay". copy takes the other text only when the argument is
 * non-null and its text is non-empty.
 */
package tv.melsadex.sdk.adServer.adData.components;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class EndscreenReplayButton {

    public static final String DEFAULT_REPLAY_TEXT = "Replay";

    @SerializedName("text")
    public String mText = DEFAULT_REPLAY_TEXT;

    public void copy(EndscreenReplayButton data) {
        if (data != null && !TextUtils.isEmpty(data.mText)) {
            mText = data.mText;
        }
    }
}
