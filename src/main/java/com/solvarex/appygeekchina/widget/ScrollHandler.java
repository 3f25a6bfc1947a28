/*
 * Drives the activity's action bar and header decorations from the scroll positions that scrolling
 * content reports. On phones it slides the action bar away as content scrolls down; when no tab
 * bar is visible, it also fades the bar by how far the header has scrolled. Tablets get neither
 * effect. Header child views named by id are shifted: vertically for single content and
 * horizontally across a two-page swipe. The handler keeps the last scrollable and position to work
 * out per-event deltas and a same-direction total, which triggers the action-button hook.
 */
package com.solvarex.appygeekchina.widget;

import android.ext.view.ViewUtils;
import android.ext.widget.Scrollable;
import android.view.View;

import com.solvarex.appygeekchina.BaseActivity;

public class ScrollHandler {

    /**
     * Last scrollable seen. Switching to another one restarts delta tracking, so the gap between
     * their positions is not taken as a scroll.
     */
    private Object ref = null;
    private int oldY = 0;
    /**
     * Scroll distance added up in the current direction; it is reset when the direction reverses.
     */
    private int dy = 0;

    private boolean m_move = false;
    private boolean m_fade = false;

    private int SCROLL_THRESHOLD = 0;
    private int ACTION_BAR_HEIGHT = 0;

    private BaseActivity m_activity;

    public ScrollHandler(BaseActivity activity) {
        // 16dp in pixels. The added-up distance must pass this before the action-button hook
        // fires.
        SCROLL_THRESHOLD = activity.dip(16);
        ACTION_BAR_HEIGHT = activity.getActionBarHeight();

        m_activity = activity;

        boolean tablet = activity.isTablet();
        View tabsBar = activity.getTabsBar();
        boolean hasTabs = tabsBar != null && tabsBar.getVisibility() == View.VISIBLE;

        // The mode is fixed here, so a tab bar whose visibility changes later does not change
        // fading.
        m_move = !tablet;
        m_fade = !tablet && !hasTabs;
    }

    public void onScrollChanged(Scrollable scrollable, int scrollY, View header, int[] animatedViews) {
        if (scrollable != null) {
            // Maximum scroll offset. For example, a range of 1500 with an extent of 1000 clamps
            // scrollY into 0..500, so an overscroll of -30 becomes 0. When the content fits (range
            // 0 or less), only negative values are clamped.
            int scrollRange = scrollable.getScrollRange() - scrollable.getScrollExtent();
            if (scrollRange <= 0) {
                scrollRange = Integer.MAX_VALUE;
            }
            scrollY = clamp(0, scrollY, scrollRange);
        }

        if (ref != scrollable) {
            ref = scrollable;
            oldY = scrollY;
            dy = 0;
        }
        int _dy = scrollY - oldY;
        oldY = scrollY;

        // A zero delta counts as not positive, so it also clears a downward total. For example, a
        // total of 20 followed by a delta of -5 resets to 0 and then becomes -5.
        if (_dy > 0 != dy > 0) {
            // scroll direction has changed
            dy = 0;
        }
        dy += _dy;

        if (m_move) {
            moveActionBar(header, scrollY, _dy);
        }
        if (m_fade) {
            fadeActionBar(header, scrollY);
        }
        if (header != null) {
            // Header views move at half the scroll speed. The division is done on ints before the
            // float conversion, so a scrollY of 7 gives 3.0.
            float offset = scrollY / 2;
            setViewsTranslationY(header, animatedViews, offset);
        }

        // A total past the threshold calls the hook on every event, not just once. Scrolling up
        // (total below 0) passes visible as true.
        if (Math.abs(dy) > SCROLL_THRESHOLD) {
            onActionButtonVisibilityChanged(scrollable, dy < 0);
        }
    }

    public void onScrollChanged(Scrollable left, int leftScrollY, View leftHeader,
                                Scrollable right, int rightScrollY, View rightHeader,
                                int[] animatedViews, float offset) {
        if (m_move) {
            moveActionBar(left, leftScrollY, right, rightScrollY, offset);
        }
        if (m_fade) {
            fadeActionBar(leftHeader, leftScrollY, rightHeader, rightScrollY, offset);
        }

        if (leftHeader != null) {
            // Offset 0 shows the left page and 1 the right. For example, at 0.5 with 400-pixel
            // headers, the left views move by 100 and the right by -100.
            setViewsTranslationX(leftHeader, animatedViews, offset * leftHeader.getWidth() / 2);
        }
        if (rightHeader != null) {
            setViewsTranslationX(rightHeader, animatedViews, (offset - 1) * rightHeader.getWidth() / 2);
        }
    }

    private void moveActionBar(View header, int scrollY, int dy) {
        if (header != null && dy > 0) {
            // A downward delta is capped by how far scrollY is past the header height minus the
            // bar height. With a 300 header, a 56 bar, scrollY 250 and a delta of 20, the delta
            // becomes min(20, 6) = 6. Below a scrollY of 244 the cap goes negative, which slides
            // the bar back in.
            int headerHeightDiff = header.getHeight() - ACTION_BAR_HEIGHT;
            dy = Math.min(dy, scrollY - headerHeightDiff);
        }
        int ofsY = -m_activity.getActionBarOffset() + dy;
        // The activity's offset is 0 or negative. The hidden amount is clamped to 0..bar height
        // and passed back negated.
        m_activity.setActionBarOffset(-clamp(0, ofsY, ACTION_BAR_HEIGHT));
    }

    private void moveActionBar(Scrollable left, int leftScrollY, Scrollable right, int rightScrollY, float offset) {
    }

    private void setViewsTranslationX(View root, int[] viewIds, float translationX) {
        for (int id : viewIds) {
            View view = ViewUtils.findViewById(root, id);
            if (view != null) {
                view.setTranslationX(translationX);
            }
        }
    }

    private void setViewsTranslationY(View root, int[] viewIds, float translationY) {
        for (int id : viewIds) {
            View view = ViewUtils.findViewById(root, id);
            if (view != null) {
                view.setTranslationY(translationY);
            }
        }
    }

    /**
     * Hook for subclasses; it does nothing in this class.
     */
    protected void onActionButtonVisibilityChanged(Scrollable scrollable, boolean visible) {
    }

    private static int clamp(int a, int v, int b) {
        return Math.min(Math.max(a, v), b);
    }

    private static float clamp(float a, float v, float b) {
        return Math.min(Math.max(a, v), b);
    }

    private void fadeActionBar(View view, int scrollY) {
        float alpha = alpha(view, scrollY);
        m_activity.setActionBarAlpha(alpha);
    }

    private void fadeActionBar(View left, int leftScrollY, View right, int rightScrollY, float offset) {
        float leftAlpha = alpha(left, leftScrollY);
        float rightAlpha = alpha(right, rightScrollY);
        // Linear blend between the pages. At offset 0.25, with the left page opaque and the right
        // one clear, the result is 0.75.
        float alpha = leftAlpha * (1 - offset) + rightAlpha * offset;
        m_activity.setActionBarAlpha(clamp(0, alpha, 1));
    }

    private float alpha(View view, int scrollY) {
        float alpha = 1;
        if (view != null) {
            // Fraction of the header scrolled past. For a 300 header and a 56 bar, 244 pixels are
            // available, so scrollY 122 gives 0.5. With no view, the bar stays fully opaque.
            int availableScrollPixels = view.getHeight() - ACTION_BAR_HEIGHT;
            alpha = scrollY / (float) availableScrollPixels;
            alpha = clamp(0, alpha, 1);
        }
        return alpha;
    }

}
