package android.ext.widget;

import android.content.Context;
import android.ext.util.Log;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/** ListView that tracks its scroll offset and restores its scroll position when the data changes. */
public class ListView extends android.widget.ListView implements Scrollable, AbsListView.OnScrollListener, AbsListView.RecyclerListener
{
    private int mSyncPosition = -1; // Position of record to be selected
    private long mSyncRowId = Long.MIN_VALUE; // Row Id of record to be selected
    private int mSpecificTop = 0; // Top offset of the row to be selected
    private int mScrollY = 0; // Current vertical scrolled offset of the view.
    private OnScrollChangedListener m_listener = null;
    private SparseArray<Integer> m_arrayOne = new SparseArray<Integer>();
    private SparseArray<Integer> m_arrayTwo = new SparseArray<Integer>();
    private SparseArray<Integer> m_previous = m_arrayOne;

    public ListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setRecyclerListener(this);
        setOnScrollListener(this);
    }

    public ListView(Context context)
    {
        this(context, null);
    }

    @Override
    protected void layoutChildren()
    {
        // An IllegalStateException from the base layout is logged instead of thrown, so that
        // layout pass is abandoned.
        try
        {
            super.layoutChildren();
        }
        catch (IllegalStateException e)
        {
            Log.w(e);
        }
    }

    /**
     * Remember enough information to restore the screen state to close to what
     * it is now. This information consists of a synchronization id, and the
     * index of the top item in the layout.
     */
    public void rememberSelectedPosition()
    {
        // getCount is the adapter's item count, not the number of child views. With no items,
        // nothing is remembered.
        int childCount = getCount();

        if (childCount > 0)
        {
            // Remember the selected row
            mSyncPosition = getFirstVisiblePosition();
            mSyncRowId = getItemIdAtPosition(mSyncPosition);

            // Remember the top offset for the selected row
            View v = getChildAt(0);
            mSpecificTop = (v == null) ? 0 : v.getTop();
        }
    }

    /**
     * Find the position of selectedRowId in the list.
     *
     * @return position (0 to numEntries-1), -1 if sync is failed.
     */
    private int findSyncPosition()
    {
        int numEntries = getCount();

        if (numEntries == 0)
        {
            return -1;
        }

        // The scan is linear by row id, so its cost grows with the item count.
        for (int i = 0; i < numEntries; i++)
        {
            long id = getItemIdAtPosition(i);

            // Find the position where the Ids are matching
            if (id == mSyncRowId)
            {
                return i;
            }
        }

        // The row was not found: keep the old position, clamped to the last row.
        return Math.min(mSyncPosition, numEntries - 1);
    }

    @Override
    protected void handleDataChanged()
    {
        super.handleDataChanged();

        // The remembered position is used once. Resetting it keeps later data changes from jumping
        // back.
        if (mSyncPosition != -1)
        {
            int position = findSyncPosition();

            if (position != -1)
            {
                setSelectionFromTop(position, mSpecificTop);
            }

            mSyncPosition = -1;
        }
    }

    @Override
    public void setScrollOffset(int offset)
    {
        // Only applies while the first item is visible.
        if (getFirstVisiblePosition() == 0)
        {
            // The offset becomes a negative top for row 0, e.g. offset 30 puts row 0 at top -30.
            setSelectionFromTop(0, -offset);
        }
    }

    @Override
    public int getScrollOffset()
    {
        return mScrollY;
    }

    @Override
    public int getScrollRange()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getScrollExtent()
    {
        return 0;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener)
    {
        m_listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Ignored.
    }

    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // A zero offset away from the top means the true offset is unknown. Starting midway in the
        // int range keeps the running sum positive.
        if (mScrollY == 0 && firstVisibleItem != 0)
        {
            // Start from a large offset when the list is not scrolled to the top.
            mScrollY = Integer.MAX_VALUE / 2;
        }

        mScrollY += computeScrollOffset(firstVisibleItem, visibleItemCount);

        // At the top the offset is exact: the first child's top, negated. E.g. top -35 gives 35,
        // which also resets any drift in the running sum.
        if (firstVisibleItem == 0)
        {
            mScrollY = visibleItemCount > 0 ? -getChildAt(0).getTop() : 0;
        }

        if (m_listener != null)
        {
            m_listener.onScrollChanged(this, mScrollY);
        }
    }

    /** Compute the scroll amount at the top edge of the listview for the given set of positions. */
    private int computeScrollOffset(int firstVisiblePosition, int visibleItemCount)
    {
        int dy = 0;

        // Two maps from position to negated child top alternate between calls. The one read this
        // time is cleared and becomes the next call's target.
        final SparseArray<Integer> previous = m_previous;
        final SparseArray<Integer> current = previous == m_arrayOne ? m_arrayTwo : m_arrayOne;

        for (int i = 0; i < visibleItemCount; i++)
        {
            int top = -getChildAt(i).getTop();
            Integer previousTop = previous.get(firstVisiblePosition + i);

            if (previousTop != null)
            {
                // dy comes from the last visible position found in both calls. E.g. a top going
                // from -10 to -40 gives 30. With no overlap, as after a jump, dy stays 0.
                dy = top - previousTop.intValue();
            }

            current.put(firstVisiblePosition + i, top);
        }

        previous.clear();
        m_previous = current;

        return dy;
    }

    @Override
    public void onMovedToScrapHeap(View view)
    {
        ListAdapter adapter = getAdapter();

        // Only an ArrayAdapter gets its views back for recycling.
        if (adapter instanceof ArrayAdapter)
        {
            ((ArrayAdapter) adapter).recycleView(view);
        }
    }

    /** Recycle the views that are inside the list view. */
    public void recycle()
    {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            // Every current child goes to the adapter just as a scrapped view would.
            onMovedToScrapHeap(getChildAt(i));
        }
    }

    public void onSaveInstanceState(Bundle state)
    {
        rememberSelectedPosition();

        // Nothing is saved for an empty list. The reset below keeps the saved state from being
        // applied to this list on its next data change.
        if (mSyncPosition != -1)
        {
            state.putInt("syncPosition", mSyncPosition);
            state.putLong("syncRowId", mSyncRowId);
            state.putInt("specificTop", mSpecificTop);
        }

        mSyncPosition = -1;
    }

    public void onRestoreInstanceState(Bundle state)
    {
        if (state != null)
        {
            mSyncPosition = state.getInt("syncPosition", -1);
            mSyncRowId = state.getLong("syncRowId", Long.MIN_VALUE);
            mSpecificTop = state.getInt("specificTop", 0);
        }

        // With items already loaded, the saved position applies now. Otherwise the next
        // handleDataChanged applies it.
        if (getCount() > 0)
        {
            handleDataChanged();
        }
    }
}
