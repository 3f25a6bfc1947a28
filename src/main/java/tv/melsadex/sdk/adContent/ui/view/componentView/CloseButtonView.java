/*
 * Skip/close variant of the countdown image button. It sets the skip icon on the image and fires
 * clicks only after the view has become clickable. After each forwarded click it resets itself to
 * the hidden, non-clickable state.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import tv.melsadex.sdk.MelsadexRes;

public class CloseButtonView extends CountdownImageButtonView {
    public CloseButtonView(Context context) {
        super(context);
    }

    public CloseButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloseButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
protected void onFinishInflate() {
    super.onFinishInflate();
    // mButtonView is found by the superclass, and the cast expects that view to be an ImageView.
    if (mButtonView != null) {
        ((ImageView) mButtonView).setImageResource(
                MelsadexRes.getResourceId(getContext(), "drawable", "ic_melsadex_sdk_skip_ad"));
    }
    mAnimationDuration = 500;
}

  @Override public void setOnClickListener(OnClickListener l) {
    // Neither superclass wraps listeners, so this wrapper is the only gate; null clears the
    // listener.
    super.setOnClickListener(l == null ? null : new OnClickComponentListener(l));
  }

  private class OnClickComponentListener implements OnClickListener {

    private OnClickListener clickListener;

    public OnClickComponentListener(OnClickListener l) {
      clickListener = l;
    }

    @Override public void onClick(View view) {

      // mClickable becomes true in configureClickableButton or showButton. resetView clears it
      // again, so a second click is ignored until the button is re-enabled.
      if (mClickable) {
        clickListener.onClick(view);
        resetView();
      }
    }
  }
}
