/*
 * Lays out the views from an ArrayAdapter in a grid that scrolls along one axis. Each content view
 * is wrapped in a pooled FrameLayout cell, and the cells sit in a GridLayout inside a vertical or
 * horizontal scroll view. The data set observer rebuilds the grid on each change: it recycles
 * every cell, asks the adapter for each view again, turns its stored packed position and spans
 * into grid coordinates, and writes back where the cell ended up. Layout and scroll changes
 * recompute the first and last visible rows, which drive visibility callbacks. When drag is
 * enabled, a DragManager gets touch, key, focus and draw events and reports moves and deletions
 * back through the DragListener methods.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.ext.util.Config;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.solvarex.appygeekchina.R;

import java.util.ArrayList;

/**
 * A scrolling grid of adapter views with optional drag and drop.
 */
public class GridView extends FrameLayout implements DragManager.DragListener, Scrollable {
    /**
     * Step in pixels for each edge scroll during a drag; it is multiplied by the display density
     * when a scroll view is created in initView.
     */
    private float SCROLL_AMOUNT = 20;

    /**
     * Starts at -1, so the constructor's first setOrientation call always differs and builds the
     * views; 1 means vertical and any other value horizontal.
     */
    private int m_orientation = -1;
    private int m_numColumns;
    private int m_columnWidth;
    private int m_rowHeight;
    private int m_selector;
    private boolean m_drawSelectorOnTop;
    /**
     * First and last visible row (column when horizontal) as last reported to the visibility
     * listener; -1 makes the next scroll check report again.
     */
    private int m_first = -1;
    private int m_last = -1;
    private boolean m_clipChildren = true;
    /**
     * Set by onInterceptTouchEvent and onTouchEvent and cleared at the start of each dispatch, so
     * dispatchTouchEvent can tell whether either ran for the current event.
     */
    private boolean m_called = false;

    private Recycler m_recycler = null;
    /**
     * Pool of spare cell wrappers, taken by obtainView() and refilled by recycle(FrameLayout).
     */
    private final ArrayList<FrameLayout> m_views = new ArrayList<FrameLayout>();
    /**
     * Update callbacks queued while the grid is rebuilt and run in order once every cell is
     * placed.
     */
    private final ArrayList<Runnable> m_notifs = new ArrayList<Runnable>();

    private ViewGroup m_scroll;
    private GridLayout m_layout;
    private ArrayAdapter m_adapter;
    private DataSetObserver m_observer;
    private DragManager m_drag;
    private AdapterView.OnItemClickListener m_click;
    private AdapterView.OnItemLongClickListener m_longClick;
    private OnItemUpdatedListener m_update;
    private OnItemDeletedListener m_delete;
    private Scrollable.OnScrollChangedListener m_listener;
    private OnVisibilityChangeListener m_visibilityListener;

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        TypedArray data = context.obtainStyledAttributes(attrs, R.styleable.GridView, defStyle, 0);

        int orientation = 1;
        int numColumns = 1;
        int columnWidth = -1;
        int rowHeight = -1;
        int selector = 0;
        boolean drawSelectorOnTop = false;
        int horizontalSpacing = 0;
        int verticalSpacing = 0;
        Drawable divider = null;

        // Only attributes present in the set are visited; each known styleable index overrides one
        // of the defaults above, and other indices are ignored.
        int count = data.getIndexCount();

        for (int i = 0; i < count; ++i) {
            int attr = data.getIndex(i);

            switch (attr) {
                case 0: orientation = data.getInt(attr, orientation); break;
                case 6: numColumns = data.getInt(attr, numColumns); break;
                case 5: columnWidth = data.getDimensionPixelOffset(attr, columnWidth); break;
                case 8: rowHeight = data.getDimensionPixelOffset(attr, rowHeight); break;
                case 1: selector = data.getResourceId(attr, selector); break;
                case 2: drawSelectorOnTop = data.getBoolean(attr, drawSelectorOnTop); break;
                case 3: horizontalSpacing = data.getDimensionPixelOffset(attr, horizontalSpacing); break;
                case 4: verticalSpacing = data.getDimensionPixelOffset(attr, verticalSpacing); break;
                case 7: divider = data.getDrawable(attr); break;
            }
        }

        // Released before the setters run, because every value needed has already been copied into
        // locals.
        data.recycle();

        // Orientation must come first: it creates the scroll view and grid layout that the spacing
        // and divider setters write to directly.
        setOrientation(orientation);
        setNumColumns(numColumns);
        setColumnWidth(columnWidth);
        setRowHeight(rowHeight);
        setSelector(selector);
        setDrawSelectorOnTop(drawSelectorOnTop);
        setHorizontalSpacing(horizontalSpacing);
        setVerticalSpacing(verticalSpacing);
        setDivider(divider);
        setFocusableInTouchMode(true);
    }

    public GridView(Context context) {
        // Null attributes still go through the styled constructor, so every default above applies.
        this(context, null);
    }

    public GridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    /**
     * Builds or reconfigures the tree GridView > scroll view > GridLayout. With orientationChanged
     * set, it replaces the scroll view and moves this view's padding onto it. Otherwise it only
     * pushes the current column count and sizes into the existing layout.
     */
    private void initView(Context context, boolean orientationChanged) {
        boolean vertical = m_orientation == 1;

        if (orientationChanged) {
            // Detaches the grid layout from the old scroll view so it can be added to the new one
            // below with its children intact.
            if (m_scroll != null) {
                m_scroll.removeAllViews();
                removeAllViews();
            }

            // Read before the new scroll view is assigned: the getters return the old scroll
            // view's padding when one exists, or this view's own padding on the first call.
            Rect padding = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

            m_scroll = vertical ? new ScrollView_(context) : new HorizontalScrollView_(context);

            addView(m_scroll, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

            m_scroll.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            // Lets content draw within the padding area while scrolling instead of being clipped
            // at its edge.
            m_scroll.setClipToPadding(false);

            // Calls the superclass directly, because the override would forward to the scroll
            // view; the padding now lives only on the scroll view.
            super.setPadding(0, 0, 0, 0);

            SCROLL_AMOUNT *= context.getResources().getDisplayMetrics().density;
        }

        if (m_layout == null) {
            m_layout = new GridLayout(context);
            m_layout.setClipChildren(this.getClipChildren());
        }

        // In horizontal mode the axes swap: the configured column count becomes the row count, and
        // column width and row height trade places. Callers therefore always describe the grid as
        // if it scrolled vertically; e.g. 3 columns horizontal gives 3 rows.
        if (vertical) {
            m_layout.setColumnCount(m_numColumns);
            m_layout.setColumnWidth(m_columnWidth);
            m_layout.setRowHeight(m_rowHeight);
        } else {
            m_layout.setRowCount(m_numColumns);
            m_layout.setColumnWidth(m_rowHeight);
            m_layout.setRowHeight(m_columnWidth);
        }

        if (orientationChanged) {
            m_scroll.addView(m_layout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        }
    }

    /**
     * Forces a visibility refresh. Clearing m_first and m_last guarantees the scroll view's
     * handler sees a change, and passing the current offset as both new and old position reruns
     * the handler without moving.
     */
    private void notifyScrollChanged() {
        m_first = -1;
        m_last = -1;

        int sx = m_scroll.getScrollX();
        int sy = m_scroll.getScrollY();

        if (m_orientation == 1) {
            ((ScrollView_) m_scroll).onScrollChanged(sx, sy, sx, sy);
        } else {
            ((HorizontalScrollView_) m_scroll).onScrollChanged(sx, sy, sx, sy);
        }
    }

    /**
     * Runs after every layout pass, because cell positions and the viewport size may have changed,
     * and with them the visible rows.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        notifyScrollChanged();
    }

    /**
     * Swaps the data source: detaches the old observer, drops the old recycler, and clears the
     * grid without pooling its wrappers. A non-null adapter gets a fresh recycler and observer,
     * and calling onChanged directly builds the grid at once instead of waiting for a data change.
     * With null the grid stays empty.
     */
    @SuppressWarnings("rawtypes")
    public void setAdapter(ArrayAdapter adapter) {
        if (m_adapter != null) {
            m_adapter.unregisterDataSetObserver(m_observer);
            m_observer = null;
        }

        m_adapter = adapter;
        m_recycler = null;

        if (m_drag != null) {
            m_drag.setAdapter(m_adapter);
            // The drag manager's layout is cleared here and is set again only by
            // setDragEnabled(true).
            m_drag.setLayout(null);
        }

        m_layout.removeAllViews();

        if (adapter != null) {
            m_recycler = new Recycler(adapter);
            m_observer = new GridViewObserver();

            m_adapter.registerDataSetObserver(m_observer);
            m_observer.onChanged();
        }
    }

    /**
     * Only a real change rebuilds the scroll view; the same value does nothing.
     */
    public void setOrientation(int orientation) {
        if (m_orientation != orientation) {
            m_orientation = orientation;
            initView(getContext(), true);
        }
    }

    public int getOrientation() {
        return m_orientation;
    }

    /**
     * Each size setter reapplies all sizes to the grid layout but does not rebuild the cells.
     */
    public void setNumColumns(int numColumns) {
        m_numColumns = numColumns;
        initView(getContext(), false);
    }

    public int getNumColumns() {
        return m_numColumns;
    }

    public void setColumnWidth(int columnWidth) {
        m_columnWidth = columnWidth;
        initView(getContext(), false);
    }

    public int getColumnWidth() {
        return m_columnWidth;
    }

    public void setRowHeight(int rowHeight) {
        m_rowHeight = rowHeight;
        initView(getContext(), false);
    }

    public int getRowHeight() {
        return m_rowHeight;
    }

    public void setSelector(int resourceId) {
        m_selector = resourceId;
    }

    /**
     * Each call asks Resources for the drawable again, so every wrapper gets its own Drawable
     * object; obtainView calls this only when a selector is set.
     */
    public Drawable getSelector() {
        return getResources().getDrawable(m_selector);
    }

    public void setDrawSelectorOnTop(boolean drawSelectorOnTop) {
        m_drawSelectorOnTop = drawSelectorOnTop;
    }

    /**
     * Spacing and divider go straight to the grid layout and are not swapped for horizontal mode.
     */
    public void setHorizontalSpacing(int horizontalSpacing) {
        m_layout.setHorizontalSpacing(horizontalSpacing);
    }

    public int getHorizontalSpacing() {
        return m_layout.getHorizontalSpacing();
    }

    public void setVerticalSpacing(int verticalSpacing) {
        m_layout.setVerticalSpacing(verticalSpacing);
    }

    public int getVerticalSpacing() {
        return m_layout.getVerticalSpacing();
    }

    public void setDivider(Drawable divider) {
        m_layout.setDivider(divider);
    }

    /**
     * Once the scroll view exists, padding is forwarded to it and this view keeps zero padding, so
     * content scrolls within the padded area. Before that, padding is stored normally, and
     * initView moves it across.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (m_scroll != null) {
            m_scroll.setPadding(left, top, right, bottom);
            left = top = right = bottom = 0;
        }

        super.setPadding(left, top, right, bottom);
    }

    /**
     * Padding getters report the scroll view's padding, matching where setPadding stored it.
     */
    @Override
    public int getPaddingLeft() {
        return m_scroll != null ? m_scroll.getPaddingLeft() : super.getPaddingLeft();
    }

    @Override
    public int getPaddingTop() {
        return m_scroll != null ? m_scroll.getPaddingTop() : super.getPaddingTop();
    }

    @Override
    public int getPaddingRight() {
        return m_scroll != null ? m_scroll.getPaddingRight() : super.getPaddingRight();
    }

    @Override
    public int getPaddingBottom() {
        return m_scroll != null ? m_scroll.getPaddingBottom() : super.getPaddingBottom();
    }

    @Override
    protected void recomputePadding() {
        // Do nothing; padding is handled by the scroll view.
    }

    @Override
    public void setClipChildren(boolean clipChildren) {
        // Kept for getClipChildren() below API level 18.
        m_clipChildren = clipChildren;

        super.setClipChildren(clipChildren);
    }

    @Override
    public boolean getClipChildren() {
        return Config.API_LEVEL < 18 ? m_clipChildren : super.getClipChildren();
    }

    /**
     * Scroll offset, range and extent all delegate to the current scroll view, which must
     * implement Scrollable.
     */
    @Override
    public void setScrollOffset(int offset) {
        ((Scrollable) m_scroll).setScrollOffset(offset);
    }

    @Override
    public int getScrollOffset() {
        return ((Scrollable) m_scroll).getScrollOffset();
    }

    @Override
    public int getScrollRange() {
        return ((Scrollable) m_scroll).getScrollRange();
    }

    @Override
    public int getScrollExtent() {
        return ((Scrollable) m_scroll).getScrollExtent();
    }

    /**
     * Called during a drag. It scrolls only when the direction lies on the scroll axis and returns
     * true only then; e.g. LEFT on a vertical grid falls through to false.
     */
    @Override
    public boolean onEdgeDetected(int direction) {
        // Scroll towards the edge the drag has reached.

        switch (direction) {
        case Gravity.LEFT:
            if (!(m_scroll instanceof HorizontalScrollView)) {
                break;
            }

            ((HorizontalScrollView) m_scroll).smoothScrollBy(-(int)SCROLL_AMOUNT, 0);
            return true;
        case Gravity.RIGHT:
            if (!(m_scroll instanceof HorizontalScrollView)) {
                break;
            }

            ((HorizontalScrollView) m_scroll).smoothScrollBy((int)SCROLL_AMOUNT, 0);
            return true;
        case Gravity.TOP:
            if (!(m_scroll instanceof ScrollView)) {
                break;
            }

            ((ScrollView) m_scroll).smoothScrollBy(0, -(int)SCROLL_AMOUNT);
            return true;
        case Gravity.BOTTOM:
            if (!(m_scroll instanceof ScrollView)) {
                break;
            }

            ((ScrollView) m_scroll).smoothScrollBy(0, (int)SCROLL_AMOUNT);
            return true;
        }

        return false;
    }

    /**
     * Scratch buffers shared by every instance and both scroll view classes; each pair is filled
     * and read within one onScrollChanged call.
     */
    private static final int[] firstLocation = new int[2];
    private static final int[] lastLocation = new int[2];

    /**
     * Rebuilds the whole grid whenever the adapter reports a change, and once directly from
     * setAdapter.
     */
    private class GridViewObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            boolean vertical = m_orientation == 1;

            // Cancel any in-progress drag.

            if (m_drag != null) {
                // Cancelled first because the cells the drag refers to are about to be recycled.
                m_drag.cancel();
            }

            // Remove all views.

            recycleAllViews();

            // Short-circuit if the adapter is empty.

            if (m_adapter.getCount() == 0) {
                // Still reruns the scroll handler, so visibility and scroll listeners hear of the
                // emptied grid.
                notifyScrollChanged();
                return;
            }

            // Iterate all adapter views and place them in the grid.

            int position = 0;
            int length = m_adapter.getCount();

            for (int i = 0; i < length; ++i) {

                // Obtain the adapter's view for this position.

                View view = obtainView(i);
                // The adapter's views must carry GridView.LayoutParams; position, spans and the
                // draggable and deletable flags are read from them.
                LayoutParams params = (LayoutParams) view.getLayoutParams();

                // Obtain a FrameLayout wrapper to hold the view.

                FrameLayout wrapper = obtainView();

                // The wrapper takes the view's visibility.

                wrapper.setVisibility(view.getVisibility());
                wrapper.addView(view);

                // Build the grid cell from the view's LayoutParams, swapping spans when horizontal.

                GridLayout.LayoutParams cell = new GridLayout.LayoutParams();
                // The cell stores the item id rather than the index; click, update and delete
                // callbacks turn it back into the adapter's current index.
                cell.id = m_adapter.getItemId(i);
                // Spans are clamped to at least 1, and the span across the columns to at most the
                // column count; e.g. a span of 6 in a 4-column grid becomes 4.
                cell.columnSpan = clampColumnSpan(vertical ? params.columnSpan : params.rowSpan);
                cell.rowSpan = clampRowSpan(vertical ? params.rowSpan : params.columnSpan);
                cell.draggable = params.draggable;
                cell.deletable = params.deletable;

                // Use the stored position, or the running position if none is set.

                int pos = params.position != -1
                        ? params.position
                        : position;

                // Packed positions are always in vertical terms, so horizontal mode swaps the
                // unpacked values. E.g. pos 515 unpacks to column 3, row 2; a horizontal grid puts
                // the cell at column 2, row 3.
                cell.column = vertical ? unpackColumn(pos) : unpackRow(pos);
                cell.row = vertical ? unpackRow(pos) : unpackColumn(pos);

                // Place the view.

                m_layout.updateLayoutParams(cell, vertical);
                m_layout.addView(wrapper, cell);

                // Re-read from the cell after updateLayoutParams and addView, so the stored
                // position is where the cell was actually placed.
                pos = vertical
                    ? position(cell.column, cell.row)
                    : position(cell.row, cell.column);

                // Keeps the largest packed position seen so far, which is the fallback for the
                // next item that has no stored position.
                if (pos > position) {
                    position = pos;
                }

                // Only a moved or newly placed item is written back and reported; an item that
                // kept its stored position raises no callback.
                if (pos != params.position) {
                    params.position = pos;

                    // Queue a notification that the view's position has changed.

                    postNotifyUpdate(wrapper);
                }
            }

            // Perform all pending updates.

            postNotifyUpdates();

            // Refresh visibility and scroll notifications.

            notifyScrollChanged();
        }
    }

    /**
     * Vertical scroll view that turns each scroll into a visible row range and a scroll callback
     * with the vertical offset.
     */
    private class ScrollView_ extends ScrollView {
        public ScrollView_(Context context) {
            super(context);
        }

        @Override
        public void onScrollChanged(int l, int t, int ol, int ot) {
            // Locate the first and last visible rows, offset by half an item.

            int cw = m_layout.getItemWidth(1);

            // Index 1 of each result is taken as the row at the top and bottom edges of the
            // viewport.
            m_layout.getItemLocation(0, t - cw / 2, firstLocation);
            m_layout.getItemLocation(0, t + getHeight() - cw / 2, lastLocation);

            // The visibility pass over all cells runs only when the first or last visible row
            // changes, not on every scroll step.
            if (firstLocation[1] != m_first || lastLocation[1] != m_last) {
                notifyVisibilityChanged(firstLocation[1], lastLocation[1]);

                m_first = firstLocation[1];
                m_last = lastLocation[1];
            }

            // Reports the offset to the scroll listener on every call, even when the visible rows
            // did not change.
            notifyScrollChanged(t);
        }
    }

    /**
     * Horizontal counterpart: uses item height for the half-item offset, index 0 of each result as
     * the column, and the horizontal offset for the scroll callback.
     */
    private class HorizontalScrollView_ extends HorizontalScrollView {
        public HorizontalScrollView_(Context context) {
            super(context);
        }

        @Override
        public void onScrollChanged(int l, int t, int ol, int ot) {
            int ch = m_layout.getItemHeight(1);

            m_layout.getItemLocation(l - ch / 2, 0, firstLocation);
            m_layout.getItemLocation(l + getWidth() - ch / 2, 0, lastLocation);

            if (firstLocation[0] != m_first || lastLocation[0] != m_last) {
                notifyVisibilityChanged(firstLocation[0], lastLocation[0]);

                m_first = firstLocation[0];
                m_last = lastLocation[0];
            }

            notifyScrollChanged(l);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The drag manager draws after the children, so the dragged item appears above the grid.
        super.dispatchDraw(canvas);

        if (m_drag != null) {
            m_drag.onDraw(canvas);
        }
    }

    /**
     * Called by the drag manager after a cell has moved or been resized. It copies the cell's new
     * position and spans back into the content view's params in vertical terms, so a later rebuild
     * places the item at the same spot.
     */
    @Override
    public void onViewUpdated(ViewGroup parent, View view) {
        // Get the content view.

        View child = ((FrameLayout) view).getChildAt(0);

        // Store the cell's new position and spans in the content view's layout params.

        LayoutParams params = (LayoutParams) child.getLayoutParams();
        GridLayout.LayoutParams cell = (GridLayout.LayoutParams) view.getLayoutParams();

        boolean vertical = m_orientation == 1;

        params.position = vertical ? position(cell.column, cell.row) : position(cell.row, cell.column);
        params.columnSpan = vertical ? cell.columnSpan : cell.rowSpan;
        params.rowSpan = vertical ? cell.rowSpan : cell.columnSpan;

        // Notify the update listener.

        notifyUpdate(view);

        // Let the adapter rebind the content view.

        m_adapter.getView(m_adapter.getPosition(cell.id), child, this);
    }

    /**
     * The drag manager gets false when no delete listener is set.
     */
    @Override
    public boolean onViewDeleted(View view) {
        // Ask the delete listener.

        return notifyDelete(view);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (m_drag != null) {
            m_drag.onFocusChange(this, hasWindowFocus);
        }
    }

    /**
     * While drag is enabled, every key goes to the drag manager and the superclass never sees it.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (m_drag != null) {
            handled = m_drag.onKeyEvent(event);
        } else {
            handled = super.onKeyPreIme(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        m_called = false;

        boolean handled = super.dispatchTouchEvent(event);

        // If neither onInterceptTouchEvent() nor onTouchEvent() ran, pass the event to the drag manager.

        if (!m_called && m_drag != null) {
            m_drag.onTouchEvent(event);
        }

        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        m_called = true;

        boolean intercept = false;

        // Let the drag manager decide when dragging is enabled.

        if (m_drag != null) {
            intercept = m_drag.onInterceptTouchEvent(ev);
        } else {
            intercept = super.onInterceptTouchEvent(ev);
        }

        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_called = true;

        boolean handled = false;

        if (m_drag != null) {
            handled = m_drag.onTouchEvent(event);
        } else {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    /**
     * Disabling drops the manager. Enabling creates one on first use and binds it to the current
     * adapter and grid layout, which also restores the layout that setAdapter cleared.
     */
    public void setDragEnabled(boolean enabled) {
        if (!enabled) {
            m_drag = null;
            return;
        }

        if (m_drag == null) {
            m_drag = new DragManager(this);
            m_drag.setListener(this);
        }

        m_drag.setAdapter(m_adapter);
        m_drag.setLayout(m_layout);
    }

    /**
     * Has effect only while drag is enabled; constraints given before that are not kept.
     */
    public void setDragConstraints(int columns, int rows) {
        if (m_drag != null) {
            m_drag.setConstraints(columns, rows);
        }
    }

    /**
     * True only while a drag manager exists and is dragging or editing.
     */
    @Override
    public boolean isInEditMode() {
        return m_drag != null && (m_drag.isDragging() || m_drag.isEditing());
    }

    /**
     * m_layout is still null while the superclass constructor runs, so an animation set then stays
     * on this view; afterwards the grid layout animates the cells.
     */
    @Override
    public void setLayoutAnimation(LayoutAnimationController controller) {
        if (m_layout != null)
            m_layout.setLayoutAnimation(controller);
        else
            super.setLayoutAnimation(controller);
    }

    @Override
    public LayoutAnimationController getLayoutAnimation() {
        return m_layout.getLayoutAnimation();
    }

    @Override
    public void scheduleLayoutAnimation() {
        m_layout.scheduleLayoutAnimation();
    }

    @Override
    public void startLayoutAnimation() {
        m_layout.startLayoutAnimation();
    }

    @Override
    public void setLayoutAnimationListener(Animation.AnimationListener animationListener) {
        m_layout.setLayoutAnimationListener(animationListener);
    }

    @Override
    public Animation.AnimationListener getLayoutAnimationListener() {
        return m_layout.getLayoutAnimationListener();
    }

    /**
     * Packs the column into the low 8 bits and the row above them; e.g. column 3, row 2 gives 2 <<
     * 8 | 3 = 515. Columns must be 0 to 255 to survive unpacking.
     */
    private static int position(int column, int row) {
        return (row << 8) | column;
    }

    private static int unpackColumn(int position) {
        return position & 255;
    }

    private static int unpackRow(int position) {
        return position >> 8;
    }

    private int clampColumnSpan(int columnSpan) {
        // A column count of -1 leaves the span with no upper bound.
        int maxColumnSpan = m_numColumns != -1 ? m_numColumns : Integer.MAX_VALUE;
        return Math.min(Math.max(1, columnSpan), maxColumnSpan);
    }

    private int clampRowSpan(int rowSpan) {
        return Math.max(1, rowSpan);
    }

    /**
     * Child params default to filling the wrapper.
     */
    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Empties the grid from the front: each content view goes to the adapter recycler and each
     * wrapper to the pool. The content view is removed from its wrapper, so it can be attached
     * again elsewhere.
     */
    private void recycleAllViews() {
        while (m_layout.getChildCount() > 0) {
            FrameLayout wrapper = (FrameLayout) m_layout.getChildAt(0);

            if (wrapper.getChildCount() > 0) {
                View view = wrapper.getChildAt(0);
                m_recycler.recycle(view);
                wrapper.removeViewAt(0);
            }

            recycle(wrapper);
            m_layout.removeViewAt(0);
        }
    }

    /**
     * Gets a content view for an adapter index, offering the adapter a recycled view to rebind.
     */
    private View obtainView(int position) {
        // Obtain a recycled view.

        View recycled = m_recycler.obtain(position);

        // Let the adapter bind the view.

        View view = m_adapter.getView(position, recycled, this);

        // A reused view must be redrawn.

        if (view == recycled) {
            // A reused view might otherwise keep showing what it drew for its previous item.
            view.invalidate();
        }

        return view;
    }

    /**
     * Takes a wrapper from the pool or creates one, then clears what an earlier use left behind:
     * layout params, selector, listeners and the visibility tag.
     */
    private FrameLayout obtainView() {
        // Obtain wrapper.

        FrameLayout view = m_views.isEmpty() ? new FrameLayout(getContext()) : m_views.remove(0);

        // Reset wrapper.

        view.setClipChildren(getClipChildren());

        // Pooled wrappers still carry the GridLayout params of their last cell; new ones have none
        // and are left without.
        if (view.getLayoutParams() != null) {
            view.setLayoutParams(generateDefaultLayoutParams());
        }

        // The selector goes in front of or behind the content, and the wrapper becomes focusable
        // only when there is a selector.
        if (m_selector != 0) {
            if (m_drawSelectorOnTop) {
                view.setForeground(getSelector());
            } else {
                view.setBackgroundDrawable(getSelector());
            }

            view.setFocusable(true);
        }

        view.setOnClickListener(CLICK);
        view.setOnLongClickListener(LONG_CLICK);
        // A null tag matches neither Boolean, so the next visibility pass always reports this
        // cell.
        view.setTag(null);
        return view;
    }

    private void recycle(FrameLayout view) {
        // Views still animating are not reused.

        if (view.getAnimation() == null) {
            m_views.add(view);
        }
    }

    /**
     * Queues an update callback instead of running it, so listeners run only after the whole grid
     * is built.
     */
    private void postNotifyUpdate(final View view) {
        // Only queue notifications when an update listener is set.

        if (m_update != null) {
            // The adapter does not notify its observers while the listener runs.

            m_notifs.add(new Runnable() {
                 public void run() {
                     // The earlier flag is restored afterwards rather than forced back on.
                     boolean notify = m_adapter.setNotifyOnChange(false);

                     notifyUpdate(view);

                     m_adapter.setNotifyOnChange(notify);
                 }
            });
        }
    }

    /**
     * Each runnable is removed before it runs, so callbacks queued during the loop are run in the
     * same loop and the queue ends empty.
     */
    private void postNotifyUpdates() {
        while (!m_notifs.isEmpty()) {
            Runnable runnable = m_notifs.remove(0);
            runnable.run();
        }
    }

    /**
     * Hands every content view back to the adapter while leaving the cells in the grid.
     */
    public void recycle() {
        // Let the adapter recycle every content view.

        if (m_adapter != null) {
            int length = m_layout.getChildCount();

            for (int i = 0; i < length; ++i) {
                FrameLayout view = (FrameLayout) m_layout.getChildAt(i);

                if (view.getChildCount() > 0) {
                    View child = view.getChildAt(0);
                    m_adapter.recycleView(child);
                }
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        m_click = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        m_longClick = listener;
    }

    /**
     * Params the adapter's content views carry, so the grid can read and store their placement.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        // Packed grid position (row << 8 | column), or -1 if not yet placed.

        public int position = -1;

        public boolean draggable = true;
        public boolean deletable = true;
        public int columnSpan = 1;
        public int rowSpan = 1;

        public LayoutParams() {
            super(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        }

        /**
         * XML values set only the frame fields; position, spans and flags keep their defaults.
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    public static interface OnItemDeletedListener {
        boolean onItemDeleted(ViewGroup parent, View view, int i, long l);
    }

    /**
     * The parent argument is null because the grid is not an AdapterView; the position is looked
     * up from the cell's item id when the click happens.
     */
    private final View.OnClickListener CLICK = new View.OnClickListener() {
        public void onClick(View view) {
            if (m_click != null) {
                // Get the inner view.

                View child = ((FrameLayout) view).getChildAt(0);

                // Raise event.

                GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
                m_click.onItemClick(null, child, m_adapter.getPosition(params.id), params.id);
            }
        }
    };

    /**
     * Returns false when no long-click listener is set, leaving the long click unhandled.
     */
    private final View.OnLongClickListener LONG_CLICK = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            boolean handled = false;

            if (m_longClick != null) {
                // Get the inner view.

                View child = ((FrameLayout) view).getChildAt(0);

                // Raise event.

                GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
                handled = m_longClick.onItemLongClick(null, child, m_adapter.getPosition(params.id), params.id);
            }

            return handled;
        }
    };

    /**
     * Runs at once; postNotifyUpdate wraps this call to defer it.
     */
    private void notifyUpdate(View view) {
        if (m_update != null) {
            // Get the inner view.

            View child = ((FrameLayout) view).getChildAt(0);

            // Raise event.

            GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
            m_update.onItemUpdated(this, child, m_adapter.getPosition(params.id), params.id);
        }
    }

    private boolean notifyDelete(View view) {
        boolean handled = false;

        if (m_delete != null) {
            // Get the inner view.

            View child = ((FrameLayout) view).getChildAt(0);

            // Raise event.

            GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
            handled = m_delete.onItemDeleted(this, child, m_adapter.getPosition(params.id), params.id);
        }

        return handled;
    }

    public void setOnItemUpdatedListener(OnItemUpdatedListener listener) {
        m_update = listener;
    }

    public void setOnItemDeletedListener(OnItemDeletedListener listener) {
        m_delete = listener;
    }

    public static interface OnItemUpdatedListener {
        void onItemUpdated(ViewGroup grid, View child, int position, long id);
    }

    public void setOnScrollChangedListener(Scrollable.OnScrollChangedListener listener) {
        m_listener = listener;
    }

    public static interface OnVisibilityChangeListener {
        /**
         * Raised when a view within the grid scrolls into or out of the visible range.
         * <code>view</code> is the content view of the view's {@link FrameLayout} wrapper.
         *
         * @param view The content view that has been changed.
         * @param state VISIBLE or INVISIBLE.
         */
        void onVisibilityChanged(View view, int state);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        m_visibilityListener = listener;
    }

    /**
     * state carries the scroll offset along the scroll axis.
     */
    private void notifyScrollChanged(int state) {
        if (m_listener != null) {
            m_listener.onScrollChanged(this, state);
        }
    }

    /**
     * Reports cells whose visibility changed since the last pass. row0 and row1 are the first and
     * last visible rows, or columns when horizontal, and a cell is visible when its span overlaps
     * that inclusive range. E.g. row0 2, row1 5: a cell at row 1 with rowSpan 2 ends at row 2 and
     * is visible, while one at row 6 is not.
     */
    private void notifyVisibilityChanged(int row0, int row1) {
        if (m_visibilityListener != null) {
            int size = m_layout.getChildCount();

            for (int i = 0; i < size; i++) {
                // Obtain the view.

                View view = m_layout.getChildAt(i);
                GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();

                // Don't invoke the callback if the view has not changed state.

                boolean vertical = m_orientation == 1;
                int start = vertical ? params.row : params.column;
                int row = start + (vertical ? params.rowSpan : params.columnSpan) - 1;

                boolean visible = false;

                if (row >= row0 && start <= row1) {
                    visible = true;
                }

                // Autoboxing yields the shared Boolean.TRUE or Boolean.FALSE, so the identity test
                // below matches a tag stored by an earlier pass.
                Boolean tag = visible;

                if (view.getTag() == tag) {
                    continue;
                }

                // Get the view's content.

                View content = ((FrameLayout) view).getChildAt(0);

                m_visibilityListener.onVisibilityChanged(content, visible ? VISIBLE : INVISIBLE);

                // Update the view's tag.

                view.setTag(tag);
            }
        }
    }
}
