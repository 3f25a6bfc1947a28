/*
 * Static helpers that change a view's margins, padding, vertical translation and sizes, plus a
 * tag-based cache for child lookups. The cache keeps each lookup result in the starting view's
 * tags, keyed by the searched id, with a shared placeholder standing for "not found".
 * resetViewHolders clears that tag up the parent chain so the next lookup searches the tree again.
 * scale walks the whole view tree recursively.
 */
package android.ext.view;

import android.ext.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewUtils {

    /**
     * Stored in a tag when a lookup finds nothing, so misses are cached too, while a null tag
     * means "not looked up yet". Creating it needs the application instance when the class loads.
     */
    private static final View NULL = new View(Application.getInstance());

    private static String DEFAULT_PACKAGE = "";

    private static float DENSITY = 1.0f;

    /**
     * Casts the layout params to margin params, so the view's parent must supply
     * MarginLayoutParams or a ClassCastException follows.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).setMargins(l, t, r, b);
    }

    public static int getMarginLeft(View v) {
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin;
    }

    /**
     * Adds to the current padding instead of replacing it; a left padding of 8 with left 4 becomes
     * 12.
     */
    public static void addPadding(View v, int left, int top, int right, int bottom) {
        v.setPadding(v.getPaddingLeft() + left, v.getPaddingTop() + top,
                v.getPaddingRight() + right, v.getPaddingBottom() + bottom);
    }

    public static void setPaddingTop(View v, int pt) {
        v.setPadding(v.getPaddingLeft(), pt, v.getPaddingRight(), v.getPaddingBottom());
    }

    public static void setTranslationY(final View v, int translationY, boolean animate) {
        if (animate) {
            // Positive targets slide with deceleration and zero or negative ones with
            // acceleration, over 250 ms; without animate the translation is set at once.
            Interpolator interpolator = translationY > 0 ? new DecelerateInterpolator() : new AccelerateInterpolator();
            v.animate().setInterpolator(interpolator)
            .setDuration(250)
            .translationY(translationY)
            .start();
        } else {
            v.setTranslationY(translationY);
        }
    }

    // Caches the lookup result in the view's tags; NULL marks a view that was not found
    public static View findViewById(View view, int id) {
        View v = (View) view.getTag(id);
        if (v != null) {
            v = v != NULL ? v : null;
        } else {
            v = view.findViewById(id);
            // The id doubles as the tag key, so it must be a resource id as setTag(int, Object)
            // requires.
            view.setTag(id, v != null ? v : NULL);
        }
        return v;
    }

    /**
     * Clears the cached entry for viewId on this view and every ancestor, so later findViewById
     * calls from any of them search again. Without this, a reference to a replaced or removed
     * child would stay cached.
     */
    public static void resetViewHolders(View view, int viewId) {
        view.setTag(viewId, null);
        if (view.getParent() instanceof View) {
            resetViewHolders((View) view.getParent(), viewId);
        }
    }

    public static void scale(View v, float scale) {
        LayoutParams lp = v.getLayoutParams();
        // Only positive sizes are scaled because MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
        // markers that must stay intact; a width of 100 at scale 1.5 becomes 150.
        if (lp.width > 0) {
            lp.width = scale(lp.width, scale);
        }
        if (lp.height > 0) {
            lp.height = scale(lp.height, scale);
        }
        if (lp instanceof MarginLayoutParams) {
            MarginLayoutParams p = (MarginLayoutParams) lp;
            p.setMargins(scale(p.leftMargin, scale), scale(p.topMargin, scale), scale(p.rightMargin, scale), scale(p.bottomMargin, scale));
        }

        v.setPadding(scale(v.getPaddingLeft(), scale), scale(v.getPaddingTop(), scale),
                scale(v.getPaddingRight(), scale), scale(v.getPaddingBottom(), scale));

        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setCompoundDrawablePadding(scale(tv.getCompoundDrawablePadding(), scale));
        }

        if (v instanceof ImageView) {
            ImageView iview = (ImageView) v;
        }

        // Recurses into every child, so one call rescales the whole subtree, including nested
        // margins and padding.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, cc = vg.getChildCount(); i < cc; ++i) {
                View cv = vg.getChildAt(i);
                scale(cv, scale);
            }
        }

        v.invalidate();
    }

    /**
     * The cast truncates toward zero: 15 at scale 1.5 gives 22.5 and becomes 22, so repeated
     * scaling can drift.
     */
    private static int scale(float value, float scale) {
        return (int) (value * scale);
    }

}
