/*
 * Shows the items of an ArrayAdapter as a row of horizontally sliding pages, each page a
 * GridLayout of cells, with optional drag-and-drop editing. Whenever the adapter changes, a
 * DataSetObserver rebuilds everything. Pages and cell frames go back to pools, each item view is
 * fetched from the adapter, wrapped in a FrameLayout and placed by an encoded page/row/column
 * position, and the pages are handed to an inner ViewSlider. The slider reports page changes, edge
 * drags, moved and deleted cells back through the listener methods, which update positions and
 * forward events to registered listeners. Padding of the Workspace is stored as margins of the
 * slider.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.ext.util.ArrayUtils;
import android.ext.util.Config;
import android.graphics.Canvas;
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
 * Implements both listener interfaces so that the slider's page and cell events arrive here;
 * m_slider is the only child this class adds to itself.
 */
public class Workspace extends FrameLayout implements DragManager.DragListener, ViewSlider.OnViewChangeListener {

    /****************************************************************************************
     * ATTRIBUTES
     ***************************************************************************************/

    private ArrayAdapter m_adapter;

    /**
     * Minimum number of pages built on each rebuild; the constructor default of -1, like any value
     * of 0 or below, pre-builds none, so pages then exist only as items or the static view need
     * them.
     */
    private int m_pageCount;
    /**
     * Grid size passed to every page GridLayout; a count of -1 removes the upper bound in
     * clampColumnSpan and clampRowSpan.
     */
    private int m_columnCount;
    private int m_rowCount;
    /**
     * Cell sizes in pixels passed to each GridLayout; the constructor default is -1.
     */
    private int m_columnWidth;
    private int m_rowHeight;

    /**
     * Drawable resource id, where 0 means no selector; getSelector() resolves it for every
     * data-item frame as that frame is set up.
     */
    private int m_selector;
    /**
     * When true the selector becomes the frame's foreground, drawn over the item; otherwise it is
     * the frame's background.
     */
    private boolean m_drawSelectorOnTop;

    /**
     * Spacing and divider for cells inside each page, separate from the slider's spacing between
     * pages set through setSpacing.
     */
    private int m_horizontalSpacing;
    private int m_verticalSpacing;
    private Drawable m_divider;

    /**
     * Kept here because getClipChildren() returns this field below API level 18; the value is
     * passed on to each page and cell frame.
     */
    private boolean m_clipChildren = true;

    /****************************************************************************************
     * CONSTRUCTOR
     ***************************************************************************************/

    // Whether onInterceptTouchEvent() or onTouchEvent() has been called during a dispatch.
    private boolean m_called = false;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.workspaceStyle);
    }

    /**
     * The order of the calls below matters: setSpacing dereferences m_slider, so it must follow
     * initView, while the grid setters only store fields and may come first.
     */
    public Workspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load the AttributeSet:
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Workspace, defStyle, 0);
        // Only attributes actually set in the XML or style are visited by the loop, so the locals
        // below keep their defaults for the rest.
        int n = a.getIndexCount();

        int pageCount = -1;
        int columnCount = 1;
        int rowCount = 1;
        int columnWidth = -1;
        int rowHeight = -1;

        int selector = 0;
        boolean drawSelectorOnTop = false;

        int spacing = 0;
        int horizontalSpacing = 0;
        int verticalSpacing = 0;
        Drawable divider = null;

        // Each case is a styleable index that chooses which local receives the value; dimensions
        // are read as pixel offsets.
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
            case 10:
                pageCount = a.getInt(attr, pageCount);
                break;
            case 9:
                columnCount = a.getInt(attr, columnCount);
                break;
            case 8:
                rowCount = a.getInt(attr, rowCount);
                break;
            case 5:
                columnWidth = a.getDimensionPixelOffset(attr, columnWidth);
                break;
            case 7:
                rowHeight = a.getDimensionPixelOffset(attr, rowHeight);
                break;

            case 2:
                spacing = a.getDimensionPixelOffset(attr, spacing);
                break;
            case 3:
                horizontalSpacing = a.getDimensionPixelOffset(attr, horizontalSpacing);
                break;
            case 4:
                verticalSpacing = a.getDimensionPixelOffset(attr, verticalSpacing);
                break;
            case 6:
                divider = a.getDrawable(attr);
                break;

            case 0:
                selector = a.getResourceId(attr, selector);
                break;
            case 1:
                drawSelectorOnTop = a.getBoolean(attr, drawSelectorOnTop);
                break;
            }
        }
        // The array is released here, so it must not be read after this point.
        a.recycle();

        // Initialize the Workspace:
        setPageCount(pageCount);
        setColumnCount(columnCount);
        setRowCount(rowCount);
        setColumnWidth(columnWidth);
        setRowHeight(rowHeight);

        // Creates m_slider; every setter below that forwards to the slider depends on this having
        // run.
        initView(context);

        setSelector(selector);
        setDrawSelectorOnTop(drawSelectorOnTop);

        setSpacing(spacing);
        setHorizontalSpacing(horizontalSpacing);
        setVerticalSpacing(verticalSpacing);
        setDivider(divider);

        setFocusableInTouchMode(true);
    }

    /****************************************************************************************
     * VIEW INITIIALIZATION
     ***************************************************************************************/

    private ViewSlider m_slider;

    /**
     * Creates the ViewSlider that holds the pages, fills the Workspace with it (-1 is MATCH_PARENT
     * for both dimensions) and registers this class for its page events.
     */
    private void initView(Context context) {
        m_slider = new ViewSlider(context);
        m_slider.setOnViewChangeListener(this);
        addView(m_slider, -1, -1);

        // Propagate attributes to the internal view:
        m_slider.setHorizontalScrollBarEnabled(isHorizontalScrollBarEnabled());
        m_slider.setOverScrollMode(getOverScrollMode());
        m_slider.setScrollBarStyle(getScrollBarStyle());
        m_slider.setScrollbarFadingEnabled(isScrollbarFadingEnabled());
        m_slider.setHorizontalFadingEdgeEnabled(isHorizontalFadingEdgeEnabled());

        // Moves the padding read from XML into the slider's margins. The super getters are used
        // because the overridden getters already return the margins. The Workspace's own padding
        // is then set to 0 so it is not applied twice.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_slider.getLayoutParams();
        params.setMargins(super.getPaddingLeft(),
                          super.getPaddingTop(),
                          super.getPaddingRight(),
                          super.getPaddingBottom());
        super.setPadding(0, 0, 0, 0);
    }

    /****************************************************************************************
     * ADAPTER
     ***************************************************************************************/

    private Recycler m_recycler = null;
    private DataSetObserver m_observer;

    private GridLayout[] m_layout;

    /**
     * Detaches from the old adapter and tears down the current pages. For a non-null adapter it
     * then rebuilds them at once by calling the observer's onChanged() directly. Passing null
     * leaves no pages and no observer.
     */
    public void setAdapter(ArrayAdapter adapter) {
        if (m_adapter != null) {
            // The old observer must be removed before m_observer is replaced, or the old adapter
            // would keep notifying this view.
            m_adapter.unregisterDataSetObserver(m_observer);
            m_observer = null;
        }

        m_adapter = adapter;
        // The recycler is bound to one adapter, so it is dropped here and a new one is made below.
        m_recycler = null;

        // If the DragManager is enabled, reset its adapter and layout:
        if (m_drag != null) {
            m_drag.setAdapter(m_adapter);
            m_drag.setLayout(null);
        }
        // The static view sits inside a cell frame, and a view can have only one parent, so it is
        // taken out of that frame before it can be placed in a new one.
        if (m_static != null) {
            FrameLayout view = (FrameLayout) m_static.getParent();
            if (view != null)
                view.removeViewAt(0);
        }
        // Pages are dropped here without going back to the layout pool; a null m_layout makes
        // getPageCount() return 0.
        m_slider.removeAllViews();
        m_layout = null;

        if (adapter != null) {
            m_recycler = new Recycler(adapter);
            m_observer = new WorkspaceObserver();
            m_adapter.registerDataSetObserver(m_observer);
            // Builds the pages immediately instead of waiting for the first change notification.
            m_observer.onChanged();
        }
    }

    public ArrayAdapter getAdapter() {
        return m_adapter;
    }

    /**
     * Optional view placed on the grid by its own Workspace.LayoutParams position, ahead of the
     * data items. Its frame has no selector or click handlers, and it is never given to the
     * recycler, to the adapter's recycleView or to the visibility listener.
     */
    private View m_static;

    /**
     * Replacing the static view first detaches the previous one from its frame. The new one only
     * appears after a rebuild, which is requested through the adapter; without an adapter nothing
     * happens until setAdapter is called.
     */
    public void setStaticView(View view) {
        if (m_static != null && m_static != view) {
            ViewGroup parent = (ViewGroup) m_static.getParent();
            if (parent != null)
                parent.removeView(m_static);
        }
        m_static = view;
        if (m_adapter != null) m_adapter.notifyDataSetChanged();
    }

    public View getStaticView() {
        return m_static;
    }

    /****************************************************************************************
     * LAYOUT
     ***************************************************************************************/

    public void setPageCount(int pageCount) {
        m_pageCount = pageCount;
    }

    /**
     * Counts the pages actually built. This can exceed m_pageCount when items overflow or a drag
     * passes the last page, and it is 0 before any adapter is set.
     */
    public int getPageCount() {
        return m_layout != null ? m_layout.length : 0;
    }

    /**
     * These setters only store values; pages pick them up in obtainLayout() during the next
     * rebuild.
     */
    public void setColumnCount(int columnCount) {
        m_columnCount = columnCount;
    }

    public int getColumnCount() {
        return m_columnCount;
    }

    public void setRowCount(int rowCount) {
        m_rowCount = rowCount;
    }

    public int getRowCount() {
        return m_rowCount;
    }

    public void setColumnWidth(int columnWidth) {
        m_columnWidth = columnWidth;
    }

    public int getColumnWidth() {
        return m_columnWidth;
    }

    public void setRowHeight(int rowHeight) {
        m_rowHeight = rowHeight;
    }

    public int getRowHeight() {
        return m_rowHeight;
    }

    /**
     * Only the id is stored, so frames already built keep their old drawable until the next
     * rebuild.
     */
    public void setSelector(int resourceId) {
        m_selector = resourceId;
    }

    @SuppressWarnings("deprecation")
    public Drawable getSelector() {
        // Loads a drawable from the stored id on every call; obtainView checks m_selector for 0
        // before calling this.
        return getResources().getDrawable(m_selector);
    }

    public void setDrawSelectorOnTop(boolean drawSelectorOnTop) {
        m_drawSelectorOnTop = drawSelectorOnTop;
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        // m_slider is still null while the superclass constructor runs, because initView comes
        // later, so the call is forwarded only once the slider exists.
        if (m_slider != null)
            m_slider.setOverScrollMode(overScrollMode);
        super.setOverScrollMode(overScrollMode);
    }

    /**
     * Spacing between pages is owned by the slider, unlike the per-cell horizontal and vertical
     * spacing stored in this class.
     */
    public void setSpacing(int spacing) {
        m_slider.setSpacing(spacing);
    }

    public int getSpacing() {
        return m_slider.getSpacing();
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

    public void setDivider(Drawable divider) {
        m_divider = divider;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Once the slider exists, padding becomes its margins and the Workspace keeps zero
        // padding. Before that, during superclass construction, padding is applied normally, and
        // initView moves it later.
        if (m_slider != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_slider.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            left = top = right = bottom = 0;
        }
        super.setPadding(left, top, right, bottom);
    }

    @Override
    public int getPaddingLeft() {
        // Returns the slider margins, so callers see the padding they set even though the real
        // padding is 0.
        return m_slider != null ?
            ((FrameLayout.LayoutParams) m_slider.getLayoutParams()).leftMargin : super.getPaddingLeft();
    }

    @Override
    public int getPaddingTop() {
        return m_slider != null ?
            ((FrameLayout.LayoutParams) m_slider.getLayoutParams()).topMargin : super.getPaddingTop();
    }

    @Override
    public int getPaddingRight() {
        return m_slider != null ?
            ((FrameLayout.LayoutParams) m_slider.getLayoutParams()).rightMargin : super.getPaddingRight();
    }

    @Override
    public int getPaddingBottom() {
        return m_slider != null ?
            ((FrameLayout.LayoutParams) m_slider.getLayoutParams()).bottomMargin : super.getPaddingBottom();
    }

    @Override
    protected void recomputePadding() {
        // Padding is handled through the margins of the ViewSlider.
    }

    @Override
    public void setClipChildren(boolean clipChildren) {
        m_clipChildren = clipChildren;
        super.setClipChildren(clipChildren);
    }

    @Override
    public boolean getClipChildren() {
        // Below API level 18 the framework has no public getter for this flag, so the value
        // recorded in setClipChildren is returned instead.
        return Config.API_LEVEL < 18 ? m_clipChildren : super.getClipChildren();
    }

    /****************************************************************************************
     * NAVIGATION
     ***************************************************************************************/

    public void setCurrentPage(int position) {
        m_slider.setCurrentView(position);
    }

    public void setCurrentPage(int position, boolean smooth) {
        m_slider.setCurrentView(position, smooth);
    }

    /**
     * The page the slider currently shows, or null before any pages exist; the slider's index is
     * expected to lie within m_layout.
     */
    private GridLayout getCurrentLayout() {
        return m_layout != null ? m_layout[getCurrentPageIndex()] : null;
    }

    public int getCurrentPageIndex() {
        return m_slider.getCurrentViewIndex();
    }

    /****************************************************************************************
     * VIEW SLIDER
     ***************************************************************************************/

    @Override
    public boolean onEdgeDetected(int edge) {
        // Called when a drag reaches an edge. LEFT moves one page back unless already on the
        // first. RIGHT moves one page forward, first appending an empty page when the current page
        // is the last. Example: on page 2 of 3, obtainLayout(3) grows m_layout to 4, and the new
        // page is added to the slider before scrolling to it.
        switch (edge) {
        case Gravity.LEFT:
            if (getCurrentPageIndex() > 0)
                setCurrentPage(getCurrentPageIndex() - 1, true);
            break;
        case Gravity.RIGHT:
            if (getCurrentPageIndex() == getPageCount() - 1) {
                GridLayout nextLayout = obtainLayout(getCurrentPageIndex() + 1);
                m_slider.addView(nextLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                                 ViewGroup.LayoutParams.MATCH_PARENT);
            }
            setCurrentPage(getCurrentPageIndex() + 1, true);
            break;
        default: break;
        }
        return false;
    }

    @Override
    public void onViewUpdated(ViewGroup parent, View view) {
        // Update the position coordinates of the corresponding data item:
        FrameLayout container = (FrameLayout) view;
        // The slider hands over the cell frame; its first child is the adapter's view, whose
        // Workspace.LayoutParams the next rebuild reads to place it again.
        View child = container.getChildAt(0);
        LayoutParams wsp = (LayoutParams) child.getLayoutParams();
        GridLayout.LayoutParams glp = (GridLayout.LayoutParams) view.getLayoutParams();
        // The page number is the index of parent in m_layout. Example: parent m_layout[1] with
        // column 2, row 0 gives position 0x10002. The adapter's getView then refreshes the
        // existing content view, looked up through the item id kept in the cell params.
        int i = ArrayUtils.indexOf(m_layout, parent);
        wsp.position = position(i, glp.column, glp.row);
        wsp.columnSpan = glp.columnSpan;
        wsp.rowSpan = glp.rowSpan;
        // Notify that the data item has been updated:
        notifyUpdate(view);
        // Update the content view:
        m_adapter.getView(m_adapter.getPosition(glp.id), child, this);
    }

    @Override
    public boolean onViewDeleted(View view) {
        return notifyDelete(view);
    }

    /**
     * Runs after the slider settles on a page. The drag manager is pointed at the new page, and
     * then the page and visibility listeners are told. Example: index 0 gives the range -1..1, so
     * pages 0 and 1 count as visible.
     */
    @Override
    public void onViewChanged(int index) {
        if (m_drag != null)
            m_drag.setLayout(getCurrentLayout());
        notifyPageChanged(index);
        // Pages next to the current one are considered visible:
        notifyScrollChanged(index - 1, index + 1);
    }

    /****************************************************************************************
     * DRAG & DROP
     ***************************************************************************************/

    private DragManager m_drag;

    /**
     * Disabling drops the manager entirely, so touch, key and draw handling falls back to
     * FrameLayout. Enabling creates the manager once and re-syncs it with the current adapter and
     * page.
     */
    public void setDragEnabled(boolean dragMode) {
        if (!dragMode) {
            m_drag = null;
        } else {
            if (m_drag == null) {
                m_drag = new DragManager(this);
                m_drag.setListener(this);
            }
            m_drag.setAdapter(m_adapter);
            m_drag.setLayout(getCurrentLayout());
        }
    }

    /**
     * Has no effect while dragging is disabled, and the limits are not kept for a later
     * setDragEnabled(true).
     */
    public void setDragConstraints(int columnSpanMax, int rowSpanMax) {
        if (m_drag != null)
            m_drag.setConstraints(columnSpanMax, rowSpanMax);
    }

    @Override
    public boolean isInEditMode() {
        // True only while the drag manager is dragging or editing; with dragging disabled it is
        // always false.
        return (m_drag != null && (m_drag.isDragging() || m_drag.isEditing()));
    }

    @Override
    public void setLayoutAnimation(LayoutAnimationController controller) {
        // Layout animations go to the page on screen when pages exist, otherwise to the Workspace
        // itself; the five methods below use the same routing. A controller set before any page
        // exists stays on the Workspace.
        GridLayout layout = getCurrentLayout();
        if (layout != null)
            layout.setLayoutAnimation(controller);
        else
            super.setLayoutAnimation(controller);
    }

    @Override
    public LayoutAnimationController getLayoutAnimation() {
        GridLayout layout = getCurrentLayout();
        return layout != null ? layout.getLayoutAnimation() : super.getLayoutAnimation();
    }

    @Override
    public void scheduleLayoutAnimation() {
        GridLayout layout = getCurrentLayout();
        if (layout != null)
            layout.scheduleLayoutAnimation();
        else
            super.scheduleLayoutAnimation();
    }

    @Override
    public void startLayoutAnimation() {
        GridLayout layout = getCurrentLayout();
        if (layout != null)
            layout.startLayoutAnimation();
        else
            super.startLayoutAnimation();
    }

    @Override
    public void setLayoutAnimationListener(Animation.AnimationListener animationListener) {
        GridLayout layout = getCurrentLayout();
        if (layout != null)
            layout.setLayoutAnimationListener(animationListener);
        else
            super.setLayoutAnimationListener(animationListener);
    }

    @Override
    public Animation.AnimationListener getLayoutAnimationListener() {
        GridLayout layout = getCurrentLayout();
        return layout != null ? layout.getLayoutAnimationListener() :
            super.getLayoutAnimationListener();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the drag manager's drawing ends up above every page.
        super.dispatchDraw(canvas);
        if (m_drag != null)
            m_drag.onDraw(canvas);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (m_drag != null)
            m_drag.onFocusChange(this, hasWindowFocus);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // While dragging is enabled, every pre-IME key event goes only to the drag manager and its
        // result is returned; the superclass is not called.
        return (m_drag != null ? m_drag.onKeyEvent(event) : super.onKeyPreIme(keyCode, event));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Must be cleared before calling super, because a value left over from the previous event
        // would hide this one from the drag manager.
        m_called = false;
        boolean result = super.dispatchTouchEvent(event);
        // If neither onInterceptTouchEvent() nor onTouchEvent() has been called
        // by dispatchTouchEvent(), pass the event to the DragManager anyway.
        // This case occurs when the children use the event.
        if (!m_called && m_drag != null)
            m_drag.onTouchEvent(event);
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Marks that the event reached this view, so dispatchTouchEvent does not hand it to the
        // drag manager a second time.
        m_called = true;
        return (m_drag != null) ? m_drag.onInterceptTouchEvent(event) :
            super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_called = true;
        return (m_drag != null) ? m_drag.onTouchEvent(event) : super.onTouchEvent(event);
    }

    /****************************************************************************************
     * POSITION HANDLING
     ***************************************************************************************/

    private static int position(int page, int column, int row) {
        // Packs a cell into one int: page from bit 16 up, row in bits 8-15, column in bits 0-7, so
        // row and column round-trip only for 0..255. Example: page 2, row 3, column 1 gives 131072
        // + 768 + 1 = 131841 (0x20301).
        return ((page << 16) | (row << 8) | column);
    }

    private static int page(int position) {
        // Inverse of position() for the page: 0x20301 >> 16 gives 2.
        return (position >> 16);
    }

    private static int columnOf(int position) {
        // Low 8 bits hold the column: 0x20301 gives 1.
        return (position & 0x000000FF);
    }

    private static int rowOf(int position) {
        // Bits 8-15 hold the row: 0x20301 gives 3.
        return ((position & 0x0000FF00) >> 8);
    }

    private int clampColumnSpan(int columnSpan) {
        // A span is at least 1 and at most the column count, and a count of -1 removes the upper
        // bound. Example with 4 columns: 0 becomes 1 and 6 becomes 4.
        int limit = (m_columnCount != -1 ? m_columnCount : Integer.MAX_VALUE);
        return Math.min(Math.max(1, columnSpan), limit);
    }

    private int clampRowSpan(int rowSpan) {
        // Same rule for rows. Example with 3 rows: a span of 5 becomes 3.
        int limit = (m_rowCount != -1 ? m_rowCount : Integer.MAX_VALUE);
        return Math.min(Math.max(1, rowSpan), limit);
    }

    /****************************************************************************************
     * VIEW MANAGEMENT
     ***************************************************************************************/

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Used when views are inflated with this Workspace as parent, so XML attributes fill the
        // position, span and drag fields the rebuild reads.
        return new LayoutParams(getContext(), attrs);
    }

    // Remove all the pages from the Workspace:
    private void recycleAllViews() {
        // Empties every page. Each cell frame loses its content view, which goes to the recycler
        // unless it is the static view; the frame goes to the frame pool, and the page goes to the
        // layout pool. Children are always taken at index 0 until none remain, because each
        // removal shifts the rest down.
        if (m_layout != null) {
            for (int i = 0; i < m_layout.length; i++) {
                while (m_layout[i].getChildCount() > 0) {

                    FrameLayout view = (FrameLayout) m_layout[i].getChildAt(0);

                    if (view.getChildCount() > 0) {
                        View child = view.getChildAt(0);
                        if (child != m_static)
                            m_recycler.recycle(child);
                        view.removeViewAt(0);
                    }

                    recycle(view);
                    m_layout[i].removeViewAt(0);
                }
                recycle(m_layout[i]);
            }
            m_slider.removeAllViews();
            m_layout = null;
        }
    }

    // Obtain the View from the attached Adapter:
    private View obtainView(int position) {
        // Asks the recycler for a view to reuse at this position and lets the adapter fill it. The
        // returned view must already carry layout params, which the rebuild casts to
        // Workspace.LayoutParams.
        View convertView = m_recycler.obtain(position);
        View view = m_adapter.getView(position, convertView, this);

        // Reset the width and height of the View to MATCH_PARENT:
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The size is forced to MATCH_PARENT so the content fills its cell frame, whatever size
        // the adapter set.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // If the convert View has been reused, invalidate it:
        if (view == convertView)
            view.invalidate();

        return view;
    }

    // Obtain a GridLayout instance:
    private final ArrayList<GridLayout> m_layouts = new ArrayList<GridLayout>();

    /**
     * Takes a pooled GridLayout or makes a new one, and always re-applies the current grid
     * settings, so a pooled page picks up setter changes made since it was last used.
     */
    private GridLayout obtainLayout() {
        GridLayout layout = (m_layouts.isEmpty() ? new GridLayout(getContext()) :
                             m_layouts.remove(0));
        layout.setColumnCount(m_columnCount);
        layout.setRowCount(m_rowCount);
        layout.setColumnWidth(m_columnWidth);
        layout.setRowHeight(m_rowHeight);
        layout.setHorizontalSpacing(m_horizontalSpacing);
        layout.setVerticalSpacing(m_verticalSpacing);
        layout.setDivider(m_divider);
        layout.setClipChildren(getClipChildren());
        return layout;
    }

    // Obtain a particular GridLayout instance and create as many instances as necessary:
    private GridLayout obtainLayout(int page) {
        // Grows m_layout to page + 1 entries, keeping existing pages and filling new slots from
        // the pool. Example: with 2 pages, obtainLayout(4) makes an array of 5, copies pages 0-1
        // and obtains pages 2-4. New pages are not added to the slider here; callers do that.
        if (m_layout == null || page >= m_layout.length) {
            GridLayout[] tmp = new GridLayout[page + 1];
            int start = 0;
            if (m_layout != null) {
                System.arraycopy(m_layout, 0, tmp, 0, m_layout.length);
                start = m_layout.length;
            }
            for (int i = start; i < tmp.length; i++)
                tmp[i] = obtainLayout();
            m_layout = tmp;
        }
        return m_layout[page];
    }

    // Recycle a GridLayout instance:
    private void recycle(GridLayout layout) {
        // A page can still carry a horizontal offset from where it last sat, so its left edge is
        // moved back to 0 before pooling and a reused page starts unshifted.
        if (layout.getLeft() != 0)
            layout.offsetLeftAndRight(-layout.getLeft());
        m_layouts.add(layout);
    }

    /**
     * Pool of cell frames, taken by obtainView(boolean) and refilled by recycle(FrameLayout).
     */
    private final ArrayList<FrameLayout> m_views = new ArrayList<FrameLayout>();

    private FrameLayout obtainView(boolean isDataItem) {
        // Every reused frame is reset, because it may have held either a data item or the static
        // view before. Data frames get the selector, focus and click handlers, and the static
        // view's frame loses them. The tag is cleared so notifyScrollChanged reports visibility
        // again for the new content.
        FrameLayout view = (m_views.isEmpty() ? new FrameLayout(getContext()) : m_views.remove(0));
        view.setClipChildren(getClipChildren());

        if (view.getLayoutParams() != null)
            view.setLayoutParams(generateDefaultLayoutParams());

        if (isDataItem) {
            // Set up the drawable containing the selection color:
            if (m_selector != 0) {
                if (m_drawSelectorOnTop)
                    view.setForeground(getSelector());
                else
                    view.setBackgroundDrawable(getSelector());
                view.setFocusable(true);
            }

            view.setOnClickListener(CLICK);
            view.setOnLongClickListener(LONG_CLICK);
        } else {
            // This View is not a data item.
            // Reset the state of the drawable to its defaults:
            if (m_selector != 0) {
                view.setForeground(null);
                view.setBackgroundDrawable(null);
                view.setFocusable(false);
            }

            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
        }

        view.setTag(null);

        return view;
    }

    // Recycle a FrameLayout instance:
    private void recycle(FrameLayout view) {
        // Frames with an animation attached are not pooled; they are simply not kept.
        if (view.getAnimation() == null)
            m_views.add(view);
    }

    // Pending update notifications:
    private final ArrayList<Runnable> m_notifs = new ArrayList<Runnable>();

    /**
     * Queued rather than run at once, so the listener is called only after every item is placed;
     * nothing is queued without an update listener. During the call the adapter's notify-on-change
     * flag is set to false, then restored to the value that call returned.
     */
    private void postNotifyUpdate(final View view) {
        if (m_update != null) {
            m_notifs.add(new Runnable() {
                @Override
                public void run() {
                    boolean notify = m_adapter.setNotifyOnChange(false);
                    notifyUpdate(view);
                    m_adapter.setNotifyOnChange(notify);
                }
            });
        }
    }

    /**
     * Removes each task before running it, so a task that queues another causes that one to run as
     * well.
     */
    private void postNotifyUpdates() {
        while (!m_notifs.isEmpty()) {
            Runnable task = m_notifs.remove(0);
            task.run();
        }
    }

    // Let the adapter recycle the content Views of all the data items (the static View excepted).
    public void recycle() {
        // Content views are handed to the adapter's recycleView but stay attached to their frames;
        // the pages themselves are not torn down.
        if (m_adapter != null && m_layout != null) {
            for (int i = 0; i < m_layout.length; i++) {
                int count = m_layout[i].getChildCount();
                for (int j = 0; j < count; j++) {

                    FrameLayout view = (FrameLayout) m_layout[i].getChildAt(j);

                    if (view.getChildCount() > 0) {
                        View child = view.getChildAt(0);
                        if (child != m_static)
                            m_adapter.recycleView(child);
                    }
                }
            }
        }
    }

    /*****************************************************************************************
     * ON-CLICK LISTENERS
     ****************************************************************************************/

    private AdapterView.OnItemClickListener m_click;
    private AdapterView.OnItemLongClickListener m_longClick;

    /**
     * Shared by all data-item frames. The item position is looked up from the id in the cell
     * params, and the listener receives null as its AdapterView, since the Workspace is a
     * FrameLayout and not an AdapterView.
     */
    private final View.OnClickListener CLICK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_click != null) {
                View child = ((FrameLayout) v).getChildAt(0);
                GridLayout.LayoutParams lp = (GridLayout.LayoutParams) v.getLayoutParams();
                m_click.onItemClick(null, child, m_adapter.getPosition(lp.id), lp.id);
            }
        }
    };

    private final View.OnLongClickListener LONG_CLICK = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Stays false when no listener is set, so the long click is then not consumed.
            boolean consumed = false;
            if (m_longClick != null) {
                View child = ((FrameLayout) v).getChildAt(0);
                GridLayout.LayoutParams lp = (GridLayout.LayoutParams) v.getLayoutParams();
                consumed = m_longClick.onItemLongClick(null, child,
                        m_adapter.getPosition(lp.id), lp.id);
            }
            return consumed;
        }
    };

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        m_click = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        m_longClick = listener;
    }

    /*****************************************************************************************
     * DRAG-AND-DROP LISTENERS
     ****************************************************************************************/

    public interface OnItemUpdatedListener {
        public void onItemUpdated(ViewGroup parent, View view, int position, long id);
    }

    public interface OnItemDeletedListener {
        public boolean onItemDeleted(ViewGroup parent, View view, int position, long id);
    }

    private OnItemUpdatedListener m_update;
    private OnItemDeletedListener m_delete;

    /**
     * Like the click handlers, these pass the frame's content view and the item's current adapter
     * position, derived from its id.
     */
    private void notifyUpdate(View v) {
        if (m_update != null) {
            View child = ((FrameLayout) v).getChildAt(0);
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) v.getLayoutParams();
            m_update.onItemUpdated(this, child, m_adapter.getPosition(lp.id), lp.id);
        }
    }

    private boolean notifyDelete(View v) {
        boolean deleted = false;
        if (m_delete != null) {
            View child = ((FrameLayout) v).getChildAt(0);
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) v.getLayoutParams();
            deleted = m_delete.onItemDeleted(this, child, m_adapter.getPosition(lp.id), lp.id);
        }
        return deleted;
    }

    public void setOnItemUpdatedListener(OnItemUpdatedListener listener) {
        m_update = listener;
    }

    public void setOnItemDeletedListener(OnItemDeletedListener listener) {
        m_delete = listener;
    }

    /*****************************************************************************************
     * PAGE-CHANGE LISTENERS
     ****************************************************************************************/

    public interface OnPageChangeListener {
        public void onPageChanged(Workspace sender, int index);
    }

    private OnPageChangeListener m_listener;

    private void notifyPageChanged(int index) {
        if (m_listener != null)
            m_listener.onPageChanged(this, index);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        m_listener = listener;
    }

    /*****************************************************************************************
     * DATA OBSERVERS
     ****************************************************************************************/

    private class WorkspaceObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // A full rebuild. Any drag in progress is cancelled first because its views are about
            // to be recycled, then all pages are emptied and rebuilt from the adapter.
            if (m_drag != null)
                m_drag.cancel();
            recycleAllViews();

            // Insert all the pages and items into the Workspace:
            if (m_adapter.getCount() == 0 && m_static == null) {
                // If the adapter is empty and there is no static View, create an empty page:
                m_slider.addView(obtainLayout(0), ViewGroup.LayoutParams.MATCH_PARENT,
                                                  ViewGroup.LayoutParams.MATCH_PARENT);
                // With no items and no static view, one empty page is still shown, so the slider
                // has a current page.
                m_slider.setCurrentView(0);
            } else {
                // Instantiate an adequate number of GridLayout instances from the GridLayout recycler:
                if (m_pageCount > 0)
                    obtainLayout(m_pageCount - 1);

                // Check whether the Workspace has an associated static View or not:
                if (m_static != null) {
                    // There is a static View, add it to the grid:
                    View view = m_static;
                    // The static view is added straight to the cell its params name, without the
                    // updateLayoutParams check the data items go through; its page is created on
                    // demand by obtainLayout(index).
                    LayoutParams wsp = (LayoutParams) view.getLayoutParams();
                    // A non-data frame, so it has no selector and no click handlers.
                    FrameLayout container = obtainView(false);
                    container.setVisibility(view.getVisibility());
                    container.addView(view);
                    GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
                    glp.column = columnOf(wsp.position);
                    glp.columnSpan = clampColumnSpan(wsp.columnSpan);
                    glp.row = rowOf(wsp.position);
                    glp.rowSpan = clampRowSpan(wsp.rowSpan);
                    int index = page(wsp.position);
                    obtainLayout(index).addView(container, glp);
                }

                int page, column, row;

                // Map all the data items to their corresponding positions:
                int lastPosition = 0;
                // Items without a stored position (-1) start from lastPosition, the furthest cell
                // placed so far, so they follow earlier items instead of starting at the first
                // cell. Example: if the previous item ended at page 0, row 1, column 2 (258), the
                // next unpositioned item is tried at 258 first.
                for (int i = 0, count = m_adapter.getCount(); i < count; i++) {
                    View view = obtainView(i);
                    LayoutParams wsp = (LayoutParams) view.getLayoutParams();

                    // Create the data item frame:
                    FrameLayout container = obtainView(true);
                    container.setVisibility(view.getVisibility());
                    container.addView(view);

                    // Assign the LayoutParams of the new data item:
                    GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
                    glp.id = m_adapter.getItemId(i);
                    glp.columnSpan = clampColumnSpan(wsp.columnSpan);
                    glp.rowSpan = clampRowSpan(wsp.rowSpan);
                    glp.draggable = wsp.draggable;
                    glp.deletable = wsp.deletable;

                    // Add the data item to the Workspace:
                    int position = (wsp.position != -1 ? wsp.position : lastPosition);
                    page = page(position);
                    column = columnOf(position);
                    row = rowOf(position);
                    glp.column = column;
                    glp.row = row;
                    // Because glp.column and glp.row are read back after the call, the cell used
                    // is whatever updateLayoutParams leaves there. While it returns false, the
                    // item is tried on the next page from column 0, row 0, and obtainLayout
                    // creates pages as needed.
                    while (!obtainLayout(page).updateLayoutParams(glp, true)) {
                        page++;
                        glp.column = 0;
                        glp.row = 0;
                    }
                    m_layout[page].addView(container, glp);
                    // Positions compare as plain ints, and the page holds the highest bits, so
                    // this keeps the furthest cell in page, then row, then column order.
                    lastPosition = Math.max(lastPosition, position(page, glp.column, glp.row));

                    // Update the position coordinates of the data item if necessary:
                    if (position(page, glp.column, glp.row) != wsp.position) {
                        // Only items whose final cell differs from their stored position get a new
                        // position and a queued update notification.
                        wsp.position = position(page, glp.column, glp.row);
                        postNotifyUpdate(container);
                    }
                }

                // Listeners run only now, once every item has a cell, and before the pages are
                // attached to the slider.
                postNotifyUpdates();

                // Add all the pages to the ViewSlider:
                for (int i = 0; i < m_layout.length; i++)
                    m_slider.addView(m_layout[i], ViewGroup.LayoutParams.MATCH_PARENT,
                                                  ViewGroup.LayoutParams.MATCH_PARENT);

                // Update the current View:
                int index = Math.max(m_slider.getCurrentViewIndex(), 0);
                // The previous page index is kept where possible: a negative index becomes 0, and
                // one past the new last page becomes the last page. Example: page 4 was shown and
                // the rebuild yields 3 pages, so page 2 is shown.
                m_slider.setCurrentView(Math.min(index, getPageCount() - 1));
            }
        }
    }

    /*****************************************************************************************
     * LAYOUT PARAMETERS
     ****************************************************************************************/

    public static class LayoutParams extends GridView.LayoutParams {
        /**
         * Adds nothing to GridView.LayoutParams; Workspace children carry this type, and the
         * rebuild and onViewUpdated cast their params to it.
         */
        public LayoutParams() {}
        public LayoutParams(Context context, AttributeSet attributes) {
            super(context, attributes);
        }
    }

    /**
     * Told when a data item's page enters or leaves the range around the current page; the static
     * view never triggers it.
     */
    private OnVisibilityChangeListener m_visibilityListener;

    public interface OnVisibilityChangeListener {
        public void onVisibilityChanged(View data, int visibility);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        m_visibilityListener = listener;
    }

    /**
     * Pages minAllowed to maxAllowed inclusive count as visible. The listener is called only for
     * frames whose stored state changed, so repeated page changes do not repeat calls. The frame
     * tag holds the last state and is null after obtainView, so each new frame reports once.
     */
    private void notifyScrollChanged(int minAllowed, int maxAllowed) {
        if (m_visibilityListener != null && m_layout != null) {
            for (int i = 0; i < m_layout.length; i++) {
                int count = m_layout[i].getChildCount();
                for (int j = 0; j < count; j++) {

                    View view = m_layout[i].getChildAt(j);
                    GridLayout.LayoutParams lp =
                        (GridLayout.LayoutParams) view.getLayoutParams();

                    boolean visible = (i >= minAllowed && i <= maxAllowed);
                    Boolean Visible = Boolean.valueOf(visible);

                    // Identity comparison works because Boolean.valueOf returns the shared TRUE
                    // and FALSE instances; a null tag never matches.
                    if (view.getTag() != Visible) {
                        View child = ((FrameLayout) view).getChildAt(0);
                        if (child != m_static)
                            m_visibilityListener.onVisibilityChanged(child, (visible ? View.VISIBLE :
                                                                    View.INVISIBLE));
                        // The tag is also updated for the static view's frame, even though no
                        // callback is made for it.
                        view.setTag(Visible);
                    }
                }
            }
        }
    }
}
