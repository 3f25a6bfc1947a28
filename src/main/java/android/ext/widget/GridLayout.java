/*
 * Places children on a grid of equal cells, each at the column, row and spans in its LayoutParams.
 * Cell size is either fixed or the available size divided among the column or row count; onMeasure
 * and onLayout share this arithmetic, and onLayout saves the resolved size for getItemLocation,
 * getItemWidth and getItemHeight. A lazily built GridMap mirrors the cells each child covers, kept
 * current by the hierarchy callbacks and searched by updateLayoutParams for free space. It also
 * outlines visible children in the divider color and staggers a layout animation.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.ext.support.DrawableCompat;
import android.ext.util.Config;
import android.ext.view.animation.AnimationEx;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;

import com.solvarex.appygeekchina.R;

/**
 * Acts as its own hierarchy listener so each child added or removed updates the occupancy map.
 */
public class GridLayout extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {

    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * GridMap items compare equal by this id alone, so children left at the default id match
         * one another.
         */
        long id = Long.MIN_VALUE;

        /**
         * A column or row of -1 leaves the child unplaced: it is neither measured nor laid out.
         */
        public int column = -1;
        public int columnSpan = 1;

        public int row = -1;
        public int rowSpan = 1;

        public boolean draggable = true;
        public boolean deletable = true;

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

    }

    /**
     * Delays each child by its layout index, optionally wrapped modulo a count so the stagger
     * repeats in waves.
     */
    public static class GridLayoutAnimationController extends LayoutAnimationController {

        private int m_index;
        private int m_modulo;

        private long m_duration;

        public GridLayoutAnimationController(Animation anim, float delay, int index, int modulo) {
            super(anim, delay);
            m_index = index;
            m_modulo = modulo;

            long duration = anim.getDuration();
            // The last slot, modulo - 1, starts after (modulo - 1) * delay * duration and runs one
            // duration: 300 ms, delay 0.1 and modulo 4 give 300 + 3 * 0.1 * 300 = 390 ms, the wait
            // before the end callback.
            m_duration = (long) (duration + (modulo - 1) * delay * duration);
        }

        @Override
        protected long getDelayForView(View view) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            AnimationParameters params = lp.layoutAnimationParameters;

            // The index comes from GridLayout.setLayoutAnimation. Example: m_index 2, child 3 and
            // modulo 4 give (2 + 3) % 4 = 1, so with delay 0.1 and 300 ms the child waits 30 ms; a
            // modulo of 0 or less leaves the index unwrapped.
            int index = m_index + params.index;
            if (m_modulo > 0)
                index %= m_modulo;

            return (long) (index * getDelay() * getAnimation().getDuration());
        }

        public long getDuration() {
            return m_duration;
        }

    }

    private int m_dividerSize;
    /**
     * 0 turns divider outlines off.
     */
    private int m_dividerColor;

    /**
     * -1 means unset: cell width must then come from m_columnWidth, and the map is 256 columns
     * wide.
     */
    private int m_columnCount = -1;
    private int m_rowCount = -1;

    private int m_columnWidth = -1;
    private int m_rowHeight = -1;

    private int m_horizontalSpacing;
    private int m_verticalSpacing;

    /**
     * Cell size from the last onLayout, 0 when it could not be resolved.
     */
    private float m_computedColumnWidth;
    private float m_computedRowHeight;

    private GridLayoutAnimationController m_controller;
    private Animation.AnimationListener m_listener;

    private GridMap m_map;

    private final Paint p = new Paint();

    public GridLayout(Context context) {
        this(context, null);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a;

        int columnCount;
        int rowCount;
        int columnWidth;
        int rowHeight;
        int horizontalSpacing;
        int verticalSpacing;
        Drawable divider;

        // Attributes are read by index, defaulting to the fields' initial values, and passed
        // through the setters so their side effects apply.
        a = context.obtainStyledAttributes(attrs, R.styleable.GridLayout, defStyle, 0);
        columnCount = a.getInteger(6, m_columnCount);
        rowCount = a.getInteger(5, m_rowCount);
        columnWidth = a.getDimensionPixelOffset(2, m_columnWidth);
        rowHeight = a.getDimensionPixelOffset(4, m_rowHeight);
        horizontalSpacing = a.getDimensionPixelOffset(0, m_horizontalSpacing);
        verticalSpacing = a.getDimensionPixelOffset(1, m_verticalSpacing);
        divider = a.getDrawable(3);
        a.recycle();

        setColumnCount(columnCount);
        setRowCount(rowCount);
        setColumnWidth(columnWidth);
        setRowHeight(rowHeight);
        setHorizontalSpacing(horizontalSpacing);
        setVerticalSpacing(verticalSpacing);
        setDivider(divider);

        setOnHierarchyChangeListener(this);
    }

    public void setColumnCount(int columnCount) {
        // A new count changes the map's size, so the map is dropped and rebuilt on next use; no
        // layout is requested here.
        if (m_columnCount != columnCount)
            m_map = null;

        m_columnCount = columnCount;
    }

    public int getColumnCount() {
        return m_columnCount;
    }

    public void setColumnWidth(int columnWidth) {
        m_columnWidth = columnWidth;
    }

    public int getColumnWidth() {
        return m_columnWidth;
    }

    public void setRowCount(int rowCount) {
        if (m_rowCount != rowCount)
            m_map = null;

        m_rowCount = rowCount;
    }

    public int getRowCount() {
        return m_rowCount;
    }

    public void setRowHeight(int rowHeight) {
        m_rowHeight = rowHeight;
    }

    public int getRowHeight() {
        return m_rowHeight;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        m_horizontalSpacing = horizontalSpacing;
    }

    public int getHorizontalSpacing() {
        return m_horizontalSpacing;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        m_verticalSpacing = verticalSpacing;
    }

    public int getVerticalSpacing() {
        return m_verticalSpacing;
    }

    /**
     * Only the drawable's color and intrinsic height are kept; null zeroes both, which disables
     * outlines.
     */
    public void setDivider(Drawable divider) {
        if (divider != null) {
            m_dividerColor = DrawableCompat.getColor(divider);
            m_dividerSize = divider.getIntrinsicHeight();
        } else {
            m_dividerColor = 0;
            m_dividerSize = 0;
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (m_dividerColor != 0) {
            p.setColor(m_dividerColor);
            p.setStyle(Paint.Style.FILL);
            p.setStrokeWidth(m_dividerSize);
            p.setAntiAlias(true);

            // Outlines shift up and left by the larger half of the thickness so they straddle each
            // child's edges: size 3 gives 3 - 3 / 2 = 2.
            int dx = m_dividerSize - m_dividerSize / 2;
            int dy = dx;

            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == VISIBLE)
                    drawRect(canvas, child.getLeft() - dx, child.getTop() - dy,
                            child.getRight() - dx, child.getBottom() - dy, p);
            }
        }
    }

    private void drawRect(Canvas c, int left, int top, int right, int bottom, Paint p) {
        drawLine(c, left, top, right, top, p);
        drawLine(c, left, top, left, bottom, p);
        drawLine(c, right, top, right, bottom, p);
        drawLine(c, left, bottom, right, bottom, p);
    }

    private void drawLine(Canvas c, int x1, int y1, int x2, int y2, Paint p) {
        int w = (int) p.getStrokeWidth();

        // Edges are filled rectangles: a vertical edge widens right by the stroke width, and any
        // other edge thickens downward.
        if (x1 == x2)
            x2 += w;
        else
            y2 += w;

        c.drawRect(x1, y1, x2, y2, p);
    }

    GridMap getMap() {
        if (m_map == null) {
            // An unset count gives 256 cells in that direction.
            int w = m_columnCount != -1 ? m_columnCount : 256;
            int h = m_rowCount != -1 ? m_rowCount : 256;
            m_map = new GridMap(w, h);

            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                // m_map is already assigned, so the nested getMap call in each replayed add
                // returns it.
                onChildViewAdded(this, child);
            }
        }
        return m_map;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // The cast requires GridLayout.LayoutParams on every child.
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        getMap().addItem(new GridMap.Item(lp.id, lp.column, lp.row, lp.columnSpan, lp.rowSpan));
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();

        // Without a map, getMap rebuilds it from the current children; on API level 18 and up this
        // child is added first so its cells are filled for the removal, and a repeated add passes
        // because the occupant shares its id.
        if (m_map == null && Config.API_LEVEL >= 18)
            onChildViewAdded(this, child);

        getMap().removeItem(new GridMap.Item(lp.id, lp.column, lp.row, lp.columnSpan, lp.rowSpan));
    }

    private final Rect r = new Rect();

    /**
     * Returns the first child, in child order, whose hit rectangle contains the point in this
     * view's coordinates, or null; visibility is not checked.
     */
    View getChildAt(int x, int y) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.getHitRect(r);
            if (r.contains(x, y))
                return child;
        }
        return null;
    }

    View getChildById(long id) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.id == id)
                return child;
        }
        return null;
    }

    /**
     * Moves lp to the first free span from its current cell, returning false and leaving lp
     * unchanged when none fits; vertical scans along rows, otherwise down columns.
     */
    boolean updateLayoutParams(LayoutParams lp, boolean vertical) {
        GridMap map = getMap();

        int x = lp.column;
        int y = lp.row;
        int w = map.getWidth();
        int h = map.getHeight();

        // Cells off the map count as taken, so overhanging spans are skipped. Vertically, a start
        // at column -1 moves to 0, and passing column 3 of a 4-wide map wraps to column 0 of the
        // next row.
        while (!map.isAvailable(x, y, lp.columnSpan, lp.rowSpan)) {
            if (vertical) {
                if (++x >= w) {
                    x = 0;
                    if (++y >= h)
                        return false;
                }
            } else {
                if (++y >= h) {
                    y = 0;
                    if (++x >= w)
                        return false;
                }
            }
        }

        lp.column = x;
        lp.row = y;
        return true;
    }

    @Override
    public void setLayoutAnimation(LayoutAnimationController controller) {
        // Clears and replaces every child's animation at once, attaching its child index and the
        // total count.
        int count = getChildCount();

        int index = 0;
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();

            attachLayoutAnimationParameters(child, lp, index++, count);
            {
                child.clearAnimation();
            }
            if (controller != null) {
                Animation anim = controller.getAnimationForView(child);
                child.setAnimation(anim);
                if (anim instanceof AnimationEx) {
                    ((AnimationEx) anim).setView(child);
                    ((AnimationEx) anim).setParent(this);
                }
            }
        }

        // Other controller types are not kept, so startLayoutAnimation then only invalidates.
        m_controller = controller instanceof GridLayoutAnimationController
                ? (GridLayoutAnimationController) controller : null;
    }

    @Override
    public LayoutAnimationController getLayoutAnimation() {
        return m_controller;
    }

    @Override
    public void scheduleLayoutAnimation() {
        // Starts on a later pass of the message queue rather than now.
        post(new Runnable() {

            @Override
            public void run() {
                startLayoutAnimation();
            }

        });
    }

    @Override
    public void startLayoutAnimation() {
        invalidate();
        if (m_controller != null) {
            m_controller.start();
            if (m_listener != null) {
                m_listener.onAnimationStart(m_controller.getAnimation());
                // The end callback is timed by the controller's computed duration, not reported by
                // the animations.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        m_listener.onAnimationEnd(m_controller.getAnimation());
                    }

                }, m_controller.getDuration());
            }
        }
    }

    @Override
    public void setLayoutAnimationListener(Animation.AnimationListener animationListener) {
        m_listener = animationListener;
    }

    @Override
    public Animation.AnimationListener getLayoutAnimationListener() {
        return m_listener;
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * A fixed width wins; otherwise the width minus the gaps is split evenly, and -1.0f marks that
     * neither is set. Example: 430 pixels, 4 columns and spacing 10 give (430 - 30) / 4 = 100.
     */
    private float computeColumnWidth(int w) {
        return m_columnWidth != -1 ? m_columnWidth : m_columnCount != -1
                ? (float) (w - (m_columnCount - 1) * m_horizontalSpacing) / m_columnCount : -1.0f;
    }

    private float computeRowHeight(int h) {
        return m_rowHeight != -1 ? m_rowHeight
                : m_rowCount != -1 ? (float) (h - (m_rowCount - 1) * m_verticalSpacing) / m_rowCount
                        : -1.0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        float cw = computeColumnWidth(w);
        float rh = computeRowHeight(h);

        // With no resolvable cell size the view measures 0 by 0 without measuring children.
        if (cw == -1.0f || rh == -1.0f) {
            setMeasuredDimension(0, 0);
            return;
        }

        int hs = m_horizontalSpacing;
        int vs = m_verticalSpacing;

        float dx = 0;
        float dy = 0;

        // Counted grid extent is count - 1 pitches plus one cell: 3 * 110 + 100 = 430; without a
        // count it comes from the children alone.
        int width = m_columnCount != -1 ? Math.round((m_columnCount - 1) * (hs + cw) + cw) : 0;
        int height = m_rowCount != -1 ? Math.round((m_rowCount - 1) * (vs + rh) + rh) : 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if (lp.column != -1 && lp.row != -1) {
                float x = dx + lp.column * (hs + cw);
                float y = dy + lp.row * (vs + rh);
                // A span includes the gaps inside it: columnSpan 2 with 100-pixel cells and
                // spacing 10 gives 210.
                float iw = cw + (lp.columnSpan - 1) * (hs + cw);
                float ih = rh + (lp.rowSpan - 1) * (vs + rh);

                // Edges are rounded rather than the size, as in onLayout.
                int left = Math.round(x);
                int top = Math.round(y);
                int right = Math.round(x + iw);
                int bottom = Math.round(y + ih);

                int cwms = MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY);
                int chms = MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY);

                child.measure(cwms, chms);

                width = Math.max(width, right);
                height = Math.max(height, bottom);
            }
        }

        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        // resolveSize caps the size at the spec's size for AT_MOST and uses the spec's size
        // outright for EXACTLY.
        w = resolveSize(width, widthMeasureSpec);
        h = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        // Recomputed from the final bounds, which may differ from the measured spec.
        float cw = computeColumnWidth(w);
        float rh = computeRowHeight(h);

        if (cw == -1.0f || rh == -1.0f) {
            m_computedColumnWidth = 0;
            m_computedRowHeight = 0;
            return;
        }

        int hs = m_horizontalSpacing;
        int vs = m_verticalSpacing;

        // With a count the grid is centered and padding ignored: width 450 and a 430-pixel grid
        // give (450 - 430) / 2 = 10 by integer division.
        float dx = m_columnCount != -1 ? (w - Math.round((m_columnCount - 1) * (hs + cw) + cw)) / 2
                : getPaddingLeft();
        float dy = m_rowCount != -1 ? (h - Math.round((m_rowCount - 1) * (vs + rh) + rh)) / 2
                : getPaddingTop();

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if (lp.column != -1 && lp.row != -1) {
                float x = dx + lp.column * (hs + cw);
                float y = dy + lp.row * (vs + rh);
                float iw = cw + (lp.columnSpan - 1) * (hs + cw);
                float ih = rh + (lp.rowSpan - 1) * (vs + rh);

                child.layout(Math.round(x), Math.round(y), Math.round(x + iw), Math.round(y + ih));
            }
        }

        m_computedColumnWidth = cw;
        m_computedRowHeight = rh;
    }

    /**
     * Maps a point to a cell, column then row, using the last layout's sizes and onLayout's
     * offset. Half a cell is added before dividing by the pitch, treating the point as an item's
     * top-left corner: dx 10, cell 100, spacing 10 and x 165 give (165 - 10 + 50) / 110 = 1.86, so
     * column 1.
     */
    void getItemLocation(int x, int y, int[] location) {
        int w = getWidth();
        int h = getHeight();

        float cw = m_computedColumnWidth;
        float rh = m_computedRowHeight;
        int hs = m_horizontalSpacing;
        int vs = m_verticalSpacing;

        float dx = m_columnCount != -1 ? (w - Math.round((m_columnCount - 1) * (hs + cw) + cw)) / 2
                : getPaddingLeft();
        float dy = m_rowCount != -1 ? (h - Math.round((m_rowCount - 1) * (vs + rh) + rh)) / 2
                : getPaddingTop();

        // The cast truncates toward zero, and the result is not clamped to the grid.
        location[0] = (int) ((x - dx + cw / 2) / (hs + cw));
        location[1] = (int) ((y - dy + rh / 2) / (vs + rh));
    }

    /**
     * Pixel size of a span at the last layout's cell size; span 2 of 100-pixel cells with spacing
     * 10 gives 210.
     */
    int getItemWidth(int columnSpan) {
        return Math.round((columnSpan - 1) * (m_horizontalSpacing + m_computedColumnWidth) +
                m_computedColumnWidth);
    }

    int getItemHeight(int rowSpan) {
        return Math.round((rowSpan - 1) * (m_verticalSpacing + m_computedRowHeight) +
                m_computedRowHeight);
    }

}
