/*
 * End screen with a replay button, a call button and a DonutProgress countdown ring, each bound by
 * resource name in onFinishInflate. Callers set the countdown length, the texts, the call button's
 * icon and the click listeners. A click on either button hides the ring before the caller's
 * listener runs, and resetView shows it again. mCountDown and mAutoclose are only stored and
 * returned here.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.melsadex.sdk.MelsadexRes;

public class EndScreenView extends RelativeLayout {
    /**
     * Static and public, so it is shared by every instance; nothing in this class reads it.
     */
    public static int sAnimDuration = 500;

    private TextView mReplayBtn;
    private TextView mCallBtn;
    private DonutProgress mDonutProgress;

    public int mCountDown;
    public boolean mAutoclose;

    public EndScreenView(Context context) {
        super(context);
    }

    public EndScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EndScreenView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDonutProgress = (DonutProgress) findViewById(
                MelsadexRes.getResourceId(getContext(), "id", "melsadex_end_screen_donut_progress"));
        mReplayBtn = (TextView) findViewById(
                MelsadexRes.getResourceId(getContext(), "id", "melsadex_end_screen_replay_btn"));
        mCallBtn = (TextView) findViewById(
                MelsadexRes.getResourceId(getContext(), "id", "melsadex_end_screen_call_btn"));
    }

    public void setCountDown(int countDown) {
        mCountDown = countDown;
        // The ring's maximum is in milliseconds, so a countDown of 5 gives a max of 5000 and
        // progress values for the ring use the same scale.
        mDonutProgress.setMax(countDown * 1000);
    }

    public void setReplayClickListener(OnClickListener listener) {
        // Wrapping makes a replay click remove the countdown ring before the listener runs.
        mReplayBtn.setOnClickListener(new OnClickEndScreenListener(listener));
    }

    public void setCallClickListener(OnClickListener listener) {
        mCallBtn.setOnClickListener(new OnClickEndScreenListener(listener));
    }

    public void setReplayText(String text) {
        mReplayBtn.setText(text);
    }

    public void setCallButtonText(String text) {
        mCallBtn.setText(text);
    }

    public void resetView() {
        mDonutProgress.setVisibility(VISIBLE);
    }

    public void setDrawableResCallBtn(int id) {
        // The drawable is placed on the left side; 0 leaves the top, right and bottom without a
        // drawable.
        mCallBtn.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
    }

    public void removeCountdown() {
        // GONE also frees the ring's layout space, unlike INVISIBLE.
        mDonutProgress.setVisibility(GONE);
    }

    public int getCountDown() {
        return mCountDown;
    }

    public boolean isAutoclose() {
        return mAutoclose;
    }

    public void setAutoclose(boolean autoclose) {
        mAutoclose = autoclose;
    }

    public DonutProgress getDonutProgress() {
        return mDonutProgress;
    }

    private class OnClickEndScreenListener implements OnClickListener {

        private OnClickListener clickListener;

        public OnClickEndScreenListener(OnClickListener l) {
            clickListener = l;
        }

        @Override
        public void onClick(View view) {
            // The ring is hidden first, so a listener that calls resetView leaves it visible.
            removeCountdown();
            clickListener.onClick(view);
        }
    }
}
