/*
 * Moves and resizes grid items inside a parent ViewGroup by touch. A long press lifts the child
 * under the pointer and puts a placeholder with the same layout params in its slot. onDraw draws a
 * floating, 1.1x scaled copy of the lifted view, and each move maps that copy to a grid cell and
 * repacks the other items on a cloned GridMap. Releasing puts the view back and enters edition,
 * where dragging the arrow frame's edges resizes the item. m_dragged and m_edited choose which
 * phase the pointer callbacks serve; m_map and m_edge are shared by both phases. The parent must
 * forward draw, touch, key and focus events, and setAdapter and setLayout must be called before a
 * long press.
 */
package android.ext.widget;

import android.content.res.Resources;
import android.ext.widget.GridMap.Item;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.solvarex.appygeekchina.R;

import java.util.ArrayList;

class DragManager implements GestureDetector.OnGestureListener {

    /**
     * Distance from a parent edge, in pixels, that counts as touching that edge during a drag; the
     * constructor replaces it with four times the scaled edge slop.
     */
    private float EDGE_SLOP = 12;
    /**
     * Milliseconds before the first edge callback, then between repeats while the listener keeps
     * returning true.
     */
    private int EDGE_DELAY = 500;
    private int EDGE_REPEAT_DELAY = 250;
    /**
     * Touch tolerance around the resize frame, given in dp and scaled by the constructor; at
     * density 2 it becomes 48 px.
     */
    private float ARROWS_SLOP = 24;
    private int SLIDE_DURATION = 150;
    private ViewGroup m_parent;
    private View m_placeholder;
    private View m_trash;
    private Drawable m_shadow;
    private Drawable m_arrows;
    private GestureDetector m_gesture;
    private GridLayout m_layout;
    private DragListener m_listener;
    private ArrayAdapter m_adapter;

    public interface DragListener {
        public abstract void onViewUpdated(ViewGroup parent, View view);

        /**
         * The return value decides whether the dropped view is removed from the adapter and its
         * layout.
         */
        public abstract boolean onViewDeleted(View view);

        /**
         * Returning true schedules the same edge callback again after EDGE_REPEAT_DELAY.
         */
        public abstract boolean onEdgeDetected(int edge);
    }

    /**
     * The trash view is added to the parent at once but stays GONE until a drag starts; the
     * placeholder joins a layout only during a drag.
     */
    public DragManager(ViewGroup parent) {
        m_parent = parent;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        m_placeholder = inflater.inflate(R.layout.drag_placeholder, m_parent, false);
        m_trash = inflater.inflate(R.layout.drag_trash, m_parent, false);
        m_trash.setVisibility(View.GONE);
        m_parent.addView(m_trash);
        m_shadow = parent.getResources().getDrawable(R.drawable.shadow);
        m_arrows = parent.getResources().getDrawable(R.drawable.drag_arrows);
        // Passing -1 for both means no span limit during resizing.
        setConstraints(-1, -1);
        ViewConfiguration configuration = ViewConfiguration.get(parent.getContext());
        EDGE_SLOP = 4 * configuration.getScaledEdgeSlop();
        ARROWS_SLOP *= parent.getResources().getDisplayMetrics().density;
        m_gesture = new GestureDetector(parent.getContext(), parent.getHandler(), this);
    }

    public void setAdapter(ArrayAdapter adapter) {
        m_adapter = adapter;
    }

    /**
     * A non-null layout first cancels any drag against the old layout, then rebuilds the working
     * map from the new one. The placeholder's cell is taken out of that map so it is not treated
     * as occupied. The origin is set to -1 so a later cancel does not send the item back to a cell
     * of another layout.
     */
    public void setLayout(GridLayout layout) {
        if (layout == null) {
            m_layout = null;
        } else {
            if (m_dragged != null) {
                onDragCanceled();
            }
            m_layout = layout;
            if (m_dragged != null) {
                m_map = (GridMap) m_layout.getMap().clone();
                if (m_placeholder.getParent() == m_layout) {
                    GridLayout.LayoutParams lp = (GridLayout.LayoutParams) m_placeholder
                            .getLayoutParams();
                    GridMap.Item item = new GridMap.Item(lp.id, lp.column, lp.row, lp.columnSpan,
                            lp.rowSpan);
                    m_map.removeItem(item);
                }
                m_y0 = m_x0 = -1;
            }
        }
    }

    /**
     * -1 becomes 65536, which acts as no limit in the span check of onEditionDragMoved.
     */
    public void setConstraints(int maxColumnSpan, int maxRowSpan) {
        m_maxColumnSpan = maxColumnSpan == -1 ? 65536 : maxColumnSpan;
        m_maxRowSpan = maxRowSpan == -1 ? 65536 : maxRowSpan;
    }

    public boolean isDragging() {
        return m_dragged != null;
    }

    public boolean isEditing() {
        return m_edited != null;
    }

    /**
     * Ends the drag as a normal drop, so the view stays where the placeholder last sat.
     */
    public void cancel() {
        if (m_dragged != null) {
            onDragEnded(0, 0);
        }
    }

    // Dragging

    private static final ColorFilter RED_TINT = new PorterDuffColorFilter(
            0x80FF0000, PorterDuff.Mode.SRC_ATOP);
    private final Paint m_paint = new Paint();
    /**
     * Maps the dragged view's own coordinates into the parent: a 1.1x scale about the view's
     * center, plus every drag delta added so far.
     */
    private final Matrix m_matrix = new Matrix();
    /**
     * Top-left of the dragged view's unscaled box in parent coordinates, moved by each delta; it
     * selects the target cell.
     */
    private final PointF m_point = new PointF();

    // Edition

    private final RectF m_bounds = new RectF();
    private final Rect m_rect = new Rect();
    private final RectF m_rectf = new RectF();
    /**
     * Working copy of the layout's map; during a drag the dragged item is left out of it; null
     * outside drag and edition.
     */
    private GridMap m_map = null;
    /**
     * During a drag, one Gravity value for the screen edge being touched; during edition, a
     * bitmask of the frame edges grabbed.
     */
    private int m_edge = 0;

    private final Runnable EDGE = new Runnable() {

        @Override
        public void run() {
            if (onEdgeDetected(m_edge)) {
                m_parent.postDelayed(EDGE, EDGE_REPEAT_DELAY);
            }
        }
    };

    private int m_maxColumnSpan;

    private int m_maxRowSpan;

    /**
     * Column and row the drag started from, used to restore the item; -1 turns that restore off.
     */
    private int m_x0;

    private int m_y0;

    /**
     * True while the pointer is inside the trash's hit rectangle.
     */
    private boolean m_delete = false;

    private View m_dragged;

    private View m_edited;

    /**
     * saveLayer with alpha 204 (80%) and the optional tint applies the transparency to the shadow
     * and the view together. The shadow bounds are widened by the drawable's padding so it
     * surrounds the view. The arrow frame is likewise widened by its own padding.
     */
    public void onDraw(Canvas canvas) {
        if (m_dragged != null) {
            m_paint.setAlpha(204);
            m_paint.setColorFilter(m_delete ? RED_TINT : null);
            m_rectf.set(m_parent.getLeft(), m_parent.getTop(), m_parent.getRight(),
                    m_parent.getBottom());
            canvas.saveLayer(m_rectf, m_paint);
            canvas.concat(m_matrix);
            m_shadow.getPadding(m_rect);
            m_shadow.setBounds(0 - m_rect.left, 0 - m_rect.top,
                    m_dragged.getWidth() + m_rect.right, m_dragged.getHeight() + m_rect.bottom);
            m_shadow.draw(canvas);
            m_dragged.draw(canvas);
            canvas.restore();
        }
        if (m_edited != null) {
            m_arrows.getPadding(m_rect);
            m_arrows.setBounds((int) m_bounds.left - m_rect.left,
                    (int) m_bounds.top - m_rect.top, (int) m_bounds.right + m_rect.right,
                    (int) m_bounds.bottom + m_rect.bottom);
            m_arrows.draw(canvas);
        }
    }

    /**
     * Losing focus ends edition, so the frame is never left showing on an unfocused view.
     */
    public void onFocusChange(View view, boolean focused) {
        if (!focused && m_edited != null) {
            onEditionEnded();
        }
    }

    /**
     * While editing, Back is consumed on both down and up, but edition ends only on up.
     */
    public boolean onKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: {
                if (m_edited != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        onEditionEnded();
                    }
                    return true;
                }
            }
                break;
        }
        return false;
    }

    /**
     * Every event reaches the gesture detector even when not intercepted, so it can detect the
     * long press. Once a drag or edition is active, ancestors are told not to intercept, and this
     * view takes the events.
     */
    public boolean onInterceptTouchEvent(MotionEvent e) {
        m_gesture.onTouchEvent(e);
        if (m_dragged != null || m_edited != null) {
            m_parent.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return m_dragged != null || m_edited != null;
    }

    public boolean onTouchEvent(MotionEvent e) {
        m_gesture.onTouchEvent(e);
        return true;
    }

    @Override
    public void onPointerDown(float x, float y) {
        if (m_edited != null) {
            onEditionDragStarted(x, y);
        }
    }

    @Override
    public void onPointerDrag(float x, float y, float dx, float dy) {
        if (m_dragged != null) {
            onDragMoved(x, y, dx, dy);
        }
        if (m_edited != null) {
            onEditionDragMoved(x, y, dx, dy);
        }
    }

    /**
     * After a drop, edition starts on the dropped view. The m_edited check that follows then calls
     * onEditionDragEnded, which does nothing because onDragEnded reset m_edge to 0.
     */
    @Override
    public void onPointerUp(float x, float y) {
        if (m_dragged != null) {
            onDragEnded(x, y);
            onEditionStarted();
        }
        if (m_edited != null) {
            onEditionDragEnded(x, y);
        }
    }

    @Override
    public void onPointerClick(float x, float y) {}

    /**
     * Any open edition is closed before trying a new drag; the press is consumed even when no
     * draggable child is found.
     */
    @Override
    public boolean onPointerLongClick(float x, float y) {
        if (m_edited != null) {
            onEditionEnded();
        }
        onDragStarted(x, y);
        return true;
    }

    /**
     * Adds each ancestor's offset minus its scroll, walking up from child until parent is reached.
     */
    private void getLocationInParent(ViewGroup parent, View child, int[] location) {
        location[0] = 0;
        location[1] = 0;
        while (child != parent) {
            location[0] += child.getLeft() - child.getScrollX();
            location[1] += child.getTop() - child.getScrollY();
            child = (View) child.getParent();
        }
    }

    /**
     * The pointer is turned into layout coordinates to find the child, and only children whose
     * params are draggable are picked up. The matrix scales about the view's center. For a 100x80
     * view whose top-left is at (20,30) in the parent, cx=50 and cy=40; point (0,0) goes to
     * (-50,-40), then (-55,-44), then (15,-14), so the view grows evenly around (70,70). The trash
     * slides in from one of its own heights below.
     */
    private void onDragStarted(float x, float y) {
        int[] p = new int[2];
        getLocationInParent(m_parent, m_layout, p);
        View view = m_layout.getChildAt((int) x - p[0], (int) y - p[1]);
        if (view != null) {
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) view.getLayoutParams();
            if (lp.draggable) {
                setScrollOutsideBounds(true);
                m_layout.removeView(view);
                m_layout.addView(m_placeholder, lp);
                m_dragged = view;
                m_dragged.setPressed(false);
                m_x0 = lp.column;
                m_y0 = lp.row;
                float cx = m_dragged.getWidth() / 2f;
                float cy = m_dragged.getHeight() / 2f;
                p[0] += m_dragged.getLeft();
                p[1] += m_dragged.getTop();
                m_matrix.setScale(1.1f, 1.1f);
                m_matrix.preTranslate(-cx, -cy);
                m_matrix.postTranslate(p[0] + cx, p[1] + cy);
                m_point.set(p[0], p[1]);
                m_parent.invalidate();
                m_map = (GridMap) m_layout.getMap().clone();
                Item item = new Item(lp.id, lp.column, lp.row, lp.columnSpan, lp.rowSpan);
                m_map.removeItem(item);
                m_edge = 0;
                Animation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
                        TranslateAnimation.ABSOLUTE, 0);
                anim.setDuration(SLIDE_DURATION);
                m_trash.setVisibility(View.VISIBLE);
                m_trash.startAnimation(anim);
                m_parent.performHapticFeedback(0, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }
    }

    /**
     * The floating view and m_point follow the finger, and m_point is turned into a cell stored
     * back into p. Edges are tested left, top, right, bottom, and only the first match counts.
     * When the edge changes, the pending callback is removed and a new one is scheduled after
     * EDGE_DELAY. Over the trash, the item returns to its origin; otherwise it is moved to the
     * computed cell.
     */
    private void onDragMoved(float x, float y, float dx, float dy) {
        int[] p = new int[2];
        getLocationInParent(m_parent, m_layout, p);
        m_matrix.postTranslate(dx, dy);
        m_point.offset(dx, dy);
        m_parent.invalidate();
        m_layout.getItemLocation((int) m_point.x - p[0], (int) m_point.y - p[1], p);
        int i = 0;
        if (x - m_parent.getLeft() < EDGE_SLOP) {
            i = Gravity.LEFT;
        } else if (y - m_parent.getTop() < EDGE_SLOP) {
            i = Gravity.TOP;
        } else if (m_parent.getRight() - x < EDGE_SLOP) {
            i = Gravity.RIGHT;
        } else if (m_parent.getBottom() - y < EDGE_SLOP) {
            i = Gravity.BOTTOM;
        }
        if (m_edge != i) {
            if (m_edge != 0) {
                m_parent.removeCallbacks(EDGE);
            }
            if (i != 0) {
                m_parent.postDelayed(EDGE, EDGE_DELAY);
            }
            m_edge = i;
        }
        m_trash.getHitRect(m_rect);
        m_delete = m_rect.contains((int) x, (int) y);
        if (m_delete) {
            onDragCanceled();
        } else {
            onViewMoved(p[0], p[1]);
        }
    }

    /**
     * Puts the placeholder back at its starting cell unless setLayout has cleared the origin.
     */
    private void onDragCanceled() {
        if (m_x0 != -1 && m_y0 != -1) {
            onViewMoved(m_x0, m_y0);
        }
    }

    /**
     * The placeholder's current parent is used, and the dragged view is put back with the
     * placeholder's params, which hold the last cell it reached. A pending deletion happens only
     * after the view is back in a layout, because onViewDeleted reads its parent. The trash then
     * slides down and is hidden.
     */
    private void onDragEnded(float x, float y) {
        GridLayout layout = (GridLayout) m_placeholder.getParent();
        GridLayout.LayoutParams lp = (GridLayout.LayoutParams) m_placeholder.getLayoutParams();
        setScrollOutsideBounds(false);
        layout.removeView(m_placeholder);
        layout.addView(m_dragged, lp);
        if (m_delete) {
            onViewDeleted(m_dragged);
            m_delete = false;
        }
        m_dragged = null;
        m_matrix.reset();
        m_point.set(0, 0);
        m_adapter.notifyDataSetChanged();
        m_map = null;
        m_edge = 0;
        Animation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1);
        anim.setDuration(SLIDE_DURATION);
        m_trash.startAnimation(anim);
        m_trash.setVisibility(View.GONE);
    }

    // Dragging

    private static float sum(float[] values) {
        float sum = 0;
        for (float value : values) {
            sum += value;
        }
        return sum;
    }

    /**
     * Population variance, E[x²] minus E[x]². For {0,2}: sum2=4, avg=1, 4/2-1=1. It is only called
     * from the recursive search, whose arrays have at least one element.
     */
    private static float variance(float[] values) {
        float sum = 0, sum2 = 0;
        for (float value : values) {
            sum += value;
            sum2 += value * value;
        }
        int n = values.length;
        float avg = sum / n;
        return sum2 / n - avg * avg;
    }

    /**
     * Runs only if the placeholder's size can go at (x,y) on the map that leaves out the dragged
     * item. A clone evicts the items overlapping the target, places the dragged item there, and
     * re-adds the evicted ones with the least-displacement search. On success, the layout's map is
     * cleared and rebuilt from each item's params; the placeholder is moved into m_layout if it
     * sat in another layout.
     */
    private void onViewMoved(int x, int y) {
        GridLayout.LayoutParams lp = (GridLayout.LayoutParams) m_placeholder.getLayoutParams();
        if (m_map.isPossible(x, y, lp.columnSpan, lp.rowSpan)) {
            GridMap map = (GridMap) m_map.clone();
            ArrayList<Item> items = map.getItems(x, y, lp.columnSpan, lp.rowSpan);
            for (Item item : items) {
                map.removeItem(item);
            }
            Item item = new Item(lp.id, x, y, lp.columnSpan, lp.rowSpan);
            map.addItem(item);
            if (addItems(map, items, false)) {
                if (m_placeholder.getParent() != m_layout) {
                    GridLayout layout = (GridLayout) m_placeholder.getParent();
                    layout.removeView(m_placeholder);
                }
                m_layout.getMap().clear();
                if (m_placeholder.getParent() != m_layout) {
                    updateParams(m_placeholder, item);
                    m_layout.addView(m_placeholder);
                }
                for (Item _item : map.getItems()) {
                    View view = m_layout.getChildById(_item.id);
                    updateParams(view, _item);
                    m_layout.onChildViewAdded(m_layout, view);
                }
                m_layout.requestLayout();
            }
        }
    }

    /**
     * Counts search nodes across the whole recursion; it is reset before each search.
     */
    private static long m_searchSteps;

    /**
     * Fails at once if the total area of the items exceeds the map's free area. bestLengths holds
     * the best total displacement and its variance. In full mode the search undoes its placements,
     * so the best order is replayed here; addItem gives the same cells again because every item's
     * x and y were restored. In quick mode the first complete placement is left on the map.
     * Recursion that overflows the stack counts as failure.
     */
    private static boolean addItems(GridMap map, ArrayList<Item> items, boolean quick) {
        int N = items.size();
        if (N == 0) {
            return true;
        }
        int size = 0;
        for (Item item : items) {
            size += item.w * item.h;
        }
        if (size > map.getAvailableSize()) {
            return false;
        }
        boolean[] used = new boolean[N];
        int[] result = new int[N];
        float[] lengths = new float[N];
        int[] bestResult = null;
        float[] bestLengths = { Float.MAX_VALUE, Float.MAX_VALUE };
        m_searchSteps = 0;
        try {
            bestResult = addItems(map, items, used, 0, result, lengths, bestResult,
                    bestLengths, quick);
            if (bestResult == null) {
                return false;
            }
            if (!quick) {
                for (int index : bestResult) {
                    Item item = items.get(index);
                    if (addItem(map, item) == Float.MAX_VALUE) {
                        throw new RuntimeException("Implementation error");
                    }
                }
            }
        } catch (StackOverflowError e) {
            return false;
        }
        return true;
    }

    /**
     * Backtracking over the order in which items are placed; each choice puts the item at its own
     * cell or the nearest free one. A full order in full mode wins by the lowest total distance,
     * and ties go to the lower variance: two shifts of 1 and 1 (sum 2, variance 0) beat 0 and 2
     * (sum 2, variance 1). A branch stops when its partial sum passes the best, or once 1000
     * non-leaf steps are used, keeping the best found so far.
     */
    private static int[] addItems(GridMap map, ArrayList<Item> items, boolean[] used, int n,
            int[] result, float[] lengths, int[] bestResult, float[] bestLengths, boolean quick) {
        int N = used.length;
        if (n == N) {
            if (!quick) {
                float s = sum(lengths);
                float v = variance(lengths);
                if (s < bestLengths[0] || s == bestLengths[0] && v < bestLengths[1]) {
                    bestLengths[0] = s;
                    bestLengths[1] = v;
                    bestResult = result.clone();
                }
            } else {
                bestResult = result;
            }
        } else if (++m_searchSteps > 1000) {
            return bestResult;
        } else if (!quick && sum(lengths) > bestLengths[0]) {
            return bestResult;
        } else {
            for (int i = 0; i < N; i++) {
                if (!used[i]) {
                    Item item = items.get(i);
                    int x = item.x;
                    int y = item.y;
                    float d = addItem(map, item);
                    if (d != Float.MAX_VALUE) {
                        used[i] = true;
                        result[n] = i;
                        lengths[n] = d;
                        bestResult = addItems(map, items, used, n + 1, result, lengths, bestResult,
                                bestLengths, quick);
                        // In quick mode, returning here skips the undo below, so the successful
                        // placements stay on the map.
                        if (quick && bestResult != null) {
                            return bestResult;
                        }
                        map.removeItem(item);
                        item.x = x;
                        item.y = y;
                        result[n] = 0;
                        lengths[n] = 0;
                        used[i] = false;
                    }
                }
            }
        }
        return bestResult;
    }

    /**
     * Returns 0 if the item's own cell is free. Otherwise it scans columns, then rows, for the
     * free top-left nearest by Euclidean distance, and a tie keeps the first found. From (2,1),
     * free cells (0,1) at distance 2 and (3,3) at about 2.24 give (0,1). The item's x and y are
     * rewritten to the chosen cell; MAX_VALUE means nothing fits and the map is unchanged.
     */
    private static float addItem(GridMap map, Item item) {
        float D;
        if (map.isAvailable(item.x, item.y, item.w, item.h)) {
            map.addItem(item);
            D = 0;
        } else {
            int w = map.getWidth();
            int h = map.getHeight();
            int X = -1;
            int Y = -1;
            D = Float.MAX_VALUE;
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    if (map.isAvailable(x, y, item.w, item.h)) {
                        float d = (float) Math.hypot(x - item.x, y - item.y);
                        if (d < D) {
                            D = d;
                            X = x;
                            Y = y;
                        }
                    }
                }
            }
            if (X == -1 || Y == -1) {
                D = Float.MAX_VALUE;
            } else {
                item.x = X;
                item.y = Y;
                map.addItem(item);
            }
        }
        return D;
    }

    /**
     * Without a listener, edge callbacks never repeat.
     */
    private boolean onEdgeDetected(int gravity) {
        return m_listener != null ? m_listener.onEdgeDetected(gravity) : false;
    }

    /**
     * Adapter notifications are suppressed while the entry is removed, then the previous setting
     * is restored. If the id has no adapter position, the view is still removed from its layout.
     */
    private void onViewDeleted(View view) {
        boolean notifyOnChange = m_adapter.setNotifyOnChange(false);
        if (onViewDeleted_(view)) {
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) view.getLayoutParams();
            int n = m_adapter.getPosition(lp.id);
            if (n != -1) {
                m_adapter.remove(n);
            }
            GridLayout parent = (GridLayout) view.getParent();
            parent.removeView(view);
        }
        m_adapter.setNotifyOnChange(notifyOnChange);
    }

    /**
     * The listener decides if there is one; otherwise the view's deletable flag does.
     */
    private boolean onViewDeleted_(View view) {
        return m_listener != null ? m_listener.onViewDeleted(view)
                : ((GridLayout.LayoutParams) view.getLayoutParams()).deletable;
    }

    // Edition

    private boolean equals(float f, float g) {
        return Math.abs(f - g) < ARROWS_SLOP;
    }

    /**
     * Finds the view carrying the placeholder's id, which is the view onDragEnded just put back.
     * The frame starts at the placeholder's last laid-out bounds, moved into parent coordinates,
     * and the working map is a full clone. The gesture detector's drag slop is turned off for the
     * edition.
     */
    private void onEditionStarted() {
        int[] p = new int[2];
        getLocationInParent(m_parent, m_layout, p);
        GridLayout.LayoutParams lp = (GridLayout.LayoutParams) m_placeholder.getLayoutParams();
        View edited = m_layout.getChildById(lp.id);
        if (edited != null) {
            setScrollOutsideBounds(true);
            m_edited = edited;
            m_bounds.set(m_placeholder.getLeft() + p[0], m_placeholder.getTop() + p[1],
                    m_placeholder.getRight() + p[0], m_placeholder.getBottom() + p[1]);
            m_parent.invalidate();
            m_map = (GridMap) m_layout.getMap().clone();
            m_gesture.setDragSlopEnabled(false);
        }
    }

    /**
     * Tests a strip 2*ARROWS_SLOP wide along each side, so a corner sets two bits, such as
     * LEFT|TOP. If a narrow frame puts the pointer in both the left and right strips, the masked
     * value is neither LEFT nor RIGHT, and no horizontal edge moves. A touch outside every strip
     * ends the edition.
     */
    private void onEditionDragStarted(float x, float y) {
        float d = ARROWS_SLOP;
        float l = m_bounds.left;
        float t = m_bounds.top;
        float r = m_bounds.right;
        float b = m_bounds.bottom;
        m_edge = 0;
        m_rectf.set(l - d, t - d, l + d, b + d);
        if (m_rectf.contains(x, y)) {
            m_edge |= Gravity.LEFT;
        }
        m_rectf.set(l - d, t - d, r + d, t + d);
        if (m_rectf.contains(x, y)) {
            m_edge |= Gravity.TOP;
        }
        m_rectf.set(r - d, t - d, r + d, b + d);
        if (m_rectf.contains(x, y)) {
            m_edge |= Gravity.RIGHT;
        }
        m_rectf.set(l - d, b - d, r + d, b + d);
        if (m_rectf.contains(x, y)) {
            m_edge |= Gravity.BOTTOM;
        }
        if (m_edge == 0) {
            onEditionEnded();
        }
    }

    /**
     * An edge moves only if its new position stays within ARROWS_SLOP of the pointer, so a grabbed
     * edge follows the finger and does not jump. Cells are read from the frame's corners before
     * the minimum-size clamp, which pushes the grabbed edge back to keep the frame at least
     * 2*ARROWS_SLOP across. Spans are the differences between the corner cells; for example, left
     * cell 1 and right cell 3 give width 2. A resize is tried only when both spans are positive
     * and within the limits.
     */
    private void onEditionDragMoved(float x, float y, float dx, float dy) {
        if (m_edge != 0) {
            int[] p = new int[2];
            getLocationInParent(m_parent, m_layout, p);
            if ((m_edge & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT
                    && equals(m_bounds.left + dx, x)) {
                m_bounds.left += dx;
            }
            if ((m_edge & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
                    && equals(m_bounds.top + dy, y)) {
                m_bounds.top += dy;
            }
            if ((m_edge & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT
                    && equals(m_bounds.right + dx, x)) {
                m_bounds.right += dx;
            }
            if ((m_edge & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                    && equals(m_bounds.bottom + dy, y)) {
                m_bounds.bottom += dy;
            }
            m_parent.invalidate();
            int[] _l = new int[2];
            m_layout.getItemLocation((int) m_bounds.left - p[0], (int) m_bounds.top - p[1], _l);
            int[] _r = new int[2];
            m_layout.getItemLocation((int) m_bounds.right - p[0], (int) m_bounds.bottom - p[1], _r);
            float d = 2 * ARROWS_SLOP;
            if (m_bounds.width() < d) {
                if ((m_edge & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                    m_bounds.left = m_bounds.right - d;
                }
                if ((m_edge & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                    m_bounds.right = m_bounds.left + d;
                }
            }
            if (m_bounds.height() < d) {
                if ((m_edge & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                    m_bounds.top = m_bounds.bottom - d;
                }
                if ((m_edge & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                    m_bounds.bottom = m_bounds.top + d;
                }
            }
            int w = _r[0] - _l[0];
            int h = _r[1] - _l[1];
            if (w > 0 && w <= m_maxColumnSpan && h > 0 && h <= m_maxRowSpan) {
                onViewResized(_l[0], _l[1], w, h);
            }
        }
    }

    /**
     * Snaps the frame to the edited view's real bounds once the finger lifts.
     */
    private void onEditionDragEnded(float x, float y) {
        if (m_edge != 0) {
            int[] p = new int[2];
            getLocationInParent(m_parent, m_layout, p);
            m_edge = 0;
            m_bounds.set(m_edited.getLeft() + p[0], m_edited.getTop() + p[1],
                    m_edited.getRight() + p[0], m_edited.getBottom() + p[1]);
            m_parent.invalidate();
        }
    }

    private void onEditionEnded() {
        setScrollOutsideBounds(false);
        m_edited = null;
        m_bounds.set(0, 0, 0, 0);
        m_adapter.notifyDataSetChanged();
        m_map = null;
        m_gesture.setDragSlopEnabled(true);
    }

    /**
     * Clears every item from a clone and places the resized item first. The remaining items are
     * then added with quick mode, which keeps the first full arrangement found instead of the
     * least-displacement one.
     */
    private void onViewResized(int x, int y, int w, int h) {
        if (m_map.isPossible(x, y, w, h)) {
            GridMap map = (GridMap) m_map.clone();
            ArrayList<Item> items = map.getItems();
            for (Item item : items) {
                map.removeItem(item);
            }
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) m_edited.getLayoutParams();
            Item item = new Item(lp.id, x, y, w, h);
            map.addItem(item);
            items.remove(item);
            if (addItems(map, items, true)) {
                m_layout.getMap().clear();
                for (Item _item : map.getItems()) {
                    View view = m_layout.getChildById(_item.id);
                    updateParams(view, _item);
                    m_layout.onChildViewAdded(m_layout, view);
                }
                m_layout.requestLayout();
            }
        }
    }

    /**
     * A change is either a different cell or span, or the view not being a child of m_layout. The
     * listener is given the dragged view in place of the placeholder, with adapter notifications
     * suppressed during the callback.
     */
    private void updateParams(View view, Item item) {
        boolean changed = view.getParent() != m_layout;
        GridLayout.LayoutParams lp = (GridLayout.LayoutParams) view.getLayoutParams();
        if (lp.column != item.x) {
            changed = true;
            lp.column = item.x;
        }
        if (lp.columnSpan != item.w) {
            changed = true;
            lp.columnSpan = item.w;
        }
        if (lp.row != item.y) {
            changed = true;
            lp.row = item.y;
        }
        if (lp.rowSpan != item.h) {
            changed = true;
            lp.rowSpan = item.h;
        }
        if (changed) {
            boolean notifyOnChange = m_adapter.setNotifyOnChange(false);
            if (m_listener != null) {
                m_listener.onViewUpdated(m_layout, view == m_placeholder ? m_dragged : view);
            }
            m_adapter.setNotifyOnChange(notifyOnChange);
        }
    }

    /**
     * Only a GridView parent is affected: 256 rows while dragging or editing, -1 afterwards.
     */
    private void setScrollOutsideBounds(boolean enabled) {
        if (m_parent instanceof GridView) {
            m_layout.setRowCount(enabled ? 256 : -1);
        }
    }

    // Interface

    public void setListener(DragListener listener) {
        m_listener = listener;
    }
}
