/*
 * Base Animation that, on initialize, measures the on-screen rectangles of an optional view and
 * parent and the screen size, then hands them to a subclass hook. resolveSize turns a typed value
 * into pixels, adding a screen-relative mode to the platform's absolute, self and parent modes.
 * Subclasses override the rect-based initialize and call resolveSize there.
 */
package android.ext.view.animation;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class AnimationEx extends Animation {

    /**
     * Optional; when set, its global visible rect replaces the size-only rectangle, and it
     * supplies the display metrics.
     */
    private View m_view;

    private ViewGroup m_parent;

    public AnimationEx() {
        this(null, null);
    }

    public AnimationEx(View view, ViewGroup parent) {
        setView(view);
        setParent(parent);
    }

    public void setView(View view) {
        m_view = view;
    }

    public void setParent(ViewGroup parent) {
        m_parent = parent;
    }

    /**
     * ABSOLUTE, RELATIVE_TO_SELF and RELATIVE_TO_PARENT are 0, 1 and 2, and 3 adds screen-relative
     * values; any other type returns value unchanged. Parent example: parentSize 400, value 0.5,
     * offset 100 and parentOffset 20 give 200 - 80 = 120.
     */
    protected float resolveSize(int type, float value, int offset, int size, int parentOffset, int parentSize, int screenSize) {
        switch (type) {
        case Animation.ABSOLUTE:
            return value;

        case Animation.RELATIVE_TO_SELF:
            return value * size;

        case Animation.RELATIVE_TO_PARENT:
            return (parentSize * value) - (offset - parentOffset);

        // relative to screen
        case 3:
            // A screenSize of 1080, value 1 and offset 0 give 1080, a full-screen shift.
            return (screenSize * value) - offset;
        }
        return value;
    }

    @Override
    public final void initialize(int width, int height, int parentWidth, int parentHeight) {
        // initialize is final, so the platform's size-based setup always runs first and subclasses
        // only see the rect hook.
        super.initialize(width, height, parentWidth, parentHeight);

        Rect rect = new Rect(0, 0, width, height);
        if (m_view != null) {
            m_view.getGlobalVisibleRect(rect);
        }

        Rect parentRect = new Rect(0, 0, parentWidth, parentHeight);
        if (m_parent != null) {
            m_parent.getGlobalVisibleRect(parentRect);
        }

        // Without a view the screen size stays 0, so screen-relative values then resolve to minus
        // the offset.
        int screenWidth = 0, screenHeight = 0;
        if (m_view != null) {
            DisplayMetrics metrics = m_view.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }

        initialize(rect, parentRect, screenWidth, screenHeight);
    }

    /**
     * Does nothing by default; subclasses compute their pixel values here.
     */
    public void initialize(Rect rect, Rect parentRect, int screenWidth, int screenHeight) {
    }

}
