/*
 * TextView that applies the Lato Light font from assets when built through any of its first three
 * constructors. The typeface is loaded once and cached in a static field shared by all instances.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class LatoTextView extends TextView {
    /**
     * Stays null until a load succeeds, and is never cleared after that.
     */
    private static Typeface sTypeface;

    public LatoTextView(Context context) {
        super(context);
        init();
    }

    public LatoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LatoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LatoTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Does not call init, so views built this way keep the default typeface.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init() {
        // Skipped in the layout editor's preview.
        if (!this.isInEditMode()) {
            if (null == sTypeface) {
                // A RuntimeException during loading leaves the cache null. The text keeps its
                // default typeface, and the next construction tries to load the font again.
                try {
                    sTypeface = Typeface.createFromAsset(getContext().getAssets(),
                            "fonts/Lato-Light.ttf");
                } catch (RuntimeException e) {
                    // Silent final catch
                }
            }

            if (null != sTypeface) {
                this.setTypeface(sTypeface);
            }
        }
    }
}
