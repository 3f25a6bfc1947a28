/*
 * Text view with no behaviour of its own; it gets the shared Lato Light typeface from
 * LatoTextView's constructors.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;

public class CreditsView extends LatoTextView {

  public CreditsView(Context context) {
    super(context);
  }

  public CreditsView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreditsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
}
