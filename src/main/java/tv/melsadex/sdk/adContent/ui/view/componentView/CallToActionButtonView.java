/*
 * Call-to-action variant of the countdown button, whose revealed child is the text view with id
 * melsadex_textbutton, shown with a 500 ms fade.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.melsadex.sdk.MelsadexRes;

public class CallToActionButtonView extends AttachedCountdownView {

  public CallToActionButtonView(Context context) {
    super(context);
  }

  public CallToActionButtonView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CallToActionButtonView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    // The id is resolved by name through MelsadexRes, and base class methods dereference mButton,
    // so the layout must contain this view.
    mButton = findViewById(MelsadexRes.getResourceId(getContext(), "id", "melsadex_textbutton"));
    mAnimationDuration = 500;
  }

  public void setText(String text) {
    // Does nothing when the button is missing or is not a TextView.
    if (mButton == null || !(mButton instanceof TextView)) return;
    ((TextView) mButton).setText(text);
  }
}
