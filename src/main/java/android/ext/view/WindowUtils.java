/*
 * Reads the system bar insets through SystemBarTintManager and adds a shadow image over the
 * activity's content. The overlay gets a fixed id, which is how getContentOverlay finds it later.
 */
package android.ext.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvarex.appygeekchina.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public final class WindowUtils {

    public static Rect getWindowInsets(Activity activity) {
        SystemBarTintManager.SystemBarConfig config = new SystemBarTintManager(activity).getConfig();
        // The left inset is always 0; the top, right and bottom come from the bar configuration.
        return new Rect(0, config.getPixelInsetTop(false),
                config.getPixelInsetRight(), config.getPixelInsetBottom());
    }

    public static void addContentOverlay(Activity activity, int marginTop) {
        ImageView view = new ImageView(activity);
        view.setId(R.id.content_overlay);
        Resources res = activity.getResources();
        view.setImageDrawable(res.getDrawable(R.drawable.shadow_down));
        // The overlay spans the full width and takes its drawable's natural height.
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must come after addContentView, which attaches the params that setMargins casts;
        // marginTop pushes the shadow down by that many pixels.
        ViewUtils.setMargins(view, 0, marginTop, 0, 0);
    }

    public static View getContentOverlay(Activity activity) {
        return activity.findViewById(R.id.content_overlay);
    }
}
