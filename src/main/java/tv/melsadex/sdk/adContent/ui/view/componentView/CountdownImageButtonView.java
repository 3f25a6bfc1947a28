/*
 * Binds the two children used by the detached countdown base: the countdown text and the image
 * button, both looked up by resource name. The image starts hidden, so only the countdown shows at
 * first.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.melsadex.sdk.MelsadexRes;

public class CountdownImageButtonView extends DetachedCountdownView {
    public CountdownImageButtonView(Context context) {
        super(context);
    }

    public CountdownImageButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownImageButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
protected void onFinishInflate() {
    super.onFinishInflate();
    // super.onFinishInflate has already set mClickable to false and mVisibleCountdown to true
    // before the children are bound.
    mCountDownView = (TextView) findViewById(
            MelsadexRes.getResourceId(getContext(), "id", "melsadex_countdown"));
    mButtonView = findViewById(MelsadexRes.getResourceId(getContext(), "id", "melsadex_ic_image"));
    // Stays hidden until configureClickableButton or showButton makes it visible.
    if (mButtonView != null) mButtonView.setVisibility(INVISIBLE);
    mAnimationDuration = 500;
}
}
