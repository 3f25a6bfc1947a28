/*
 * Text view with the Lato Light typeface from LatoTextView and no added behaviour; only the first
 * three constructors are offered.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;

public class TimerMelsadexView extends LatoTextView {
    public TimerMelsadexView(Context context) {
        super(context);
    }

    public TimerMelsadexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerMelsadexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
