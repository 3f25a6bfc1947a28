// Stand-in for the support library's RecyclerView: a vertically scrolling list of views made by an Adapter. Each of the
// adapter's items gets a ViewHolder (created by type, reused from a pool by type, and bound to its position); the
// LayoutManager places every item (with the ItemDecorations' offsets), and the views of the items inside the visible
// area are the children, in adapter order (the adapter hears onViewAttachedToWindow / onViewDetachedFromWindow, and a
// holder that left the screen is bound again when it comes back). The adapter's notify calls shift, drop or rebind the
// holders; drags and flings scroll the items and are reported to the OnScrollListener.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {

	public static final int NO_POSITION = -1;
	public static final long NO_ID = -1;
	public static final int INVALID_TYPE = -1;

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	private Adapter m_adapter;
	private LayoutManager m_layout;
	private final ArrayList<ItemDecoration> m_decorations = new ArrayList<ItemDecoration>();
	private OnScrollListener m_scrollListener;
	private boolean m_hasFixedSize = false;
	private final State m_state = new State();
	private final Observer m_observer = new Observer();

	// one holder per adapter position, null until laid out
	private final ArrayList<ViewHolder> m_holders = new ArrayList<ViewHolder>();
	private final SparseArray<ArrayList<ViewHolder>> m_pool = new SparseArray<ArrayList<ViewHolder>>();
	private int m_contentHeight = 0;
	private int m_scrollY = 0;
	private int m_scrollState = SCROLL_STATE_IDLE;

	private final int m_touchSlop;
	private final int m_minFling;
	private final int m_maxFling;
	private float m_downX, m_downY, m_lastY;
	private boolean m_dragging = false;
	private VelocityTracker m_velocity;
	private final OverScroller m_scroller;
	private final Rect m_tmp = new Rect();

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		m_touchSlop = vc.getScaledTouchSlop();
		m_minFling = vc.getScaledMinimumFlingVelocity();
		m_maxFling = vc.getScaledMaximumFlingVelocity();
		m_scroller = new OverScroller(context);
		setVerticalScrollBarEnabled(true);
	}

	public void setHasFixedSize(boolean hasFixedSize) {
		// The flag is only stored and never read here, whereas the support library uses it to skip
		// a full relayout when an adapter change cannot alter the list's size.
		m_hasFixedSize = hasFixedSize;
	}

	public void setLayoutManager(LayoutManager layout) {
		m_layout = layout;
		requestLayout();
	}

	public LayoutManager getLayoutManager() {
		return m_layout;
	}

	public void addItemDecoration(ItemDecoration decoration) {
		m_decorations.add(decoration);
		requestLayout();
	}

	@SuppressWarnings("unchecked")
	public void setAdapter(Adapter adapter) {
		if (m_adapter != null) {
			m_adapter.unregisterAdapterDataObserver(m_observer);
			recycleAll();
		}
		m_pool.clear();
		m_adapter = adapter;
		if (adapter != null) {
			adapter.registerAdapterDataObserver(m_observer);
		}
		m_scrollY = 0;
		requestLayout();
	}

	public Adapter getAdapter() {
		return m_adapter;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		m_scrollListener = listener;
	}

	public ViewHolder getChildViewHolder(View child) {
		if (child.getParent() != this) {
			throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
		}
		return holderOf(child);
	}

	public int getChildAdapterPosition(View child) {
		ViewHolder holder = holderOf(child);
		return holder != null ? holder.m_position : NO_POSITION;
	}

	private static ViewHolder holderOf(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		return lp instanceof LayoutParams ? ((LayoutParams) lp).m_holder : null;
	}

	// ---- holders ----

	@SuppressWarnings("unchecked")
	private ViewHolder obtainHolder(int position) {
		int type = m_adapter.getItemViewType(position);
		ArrayList<ViewHolder> pool = m_pool.get(type);
		ViewHolder holder = pool != null && !pool.isEmpty() ? pool.remove(pool.size() - 1) : m_adapter.createViewHolder(this, type);
		ensureLayoutParams(holder);
		m_adapter.bindViewHolder(holder, position);
		ensureLayoutParams(holder);
		return holder;
	}

	private void ensureLayoutParams(ViewHolder holder) {
		ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
		if (!(lp instanceof LayoutParams)) {
			lp = lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp);
			holder.itemView.setLayoutParams(lp);
		}
		((LayoutParams) lp).m_holder = holder;
	}

	@SuppressWarnings("unchecked")
	private void detachHolder(ViewHolder holder) {
		if (holder.m_attached) {
			removeViewInLayout(holder.itemView);
			holder.m_attached = false;
			holder.m_rebind = true;
			if (m_adapter != null) {
				m_adapter.onViewDetachedFromWindow(holder);
			}
		}
	}

	private void recycle(ViewHolder holder) {
		detachHolder(holder);
		holder.m_position = NO_POSITION;
		holder.m_rebind = false;
		ArrayList<ViewHolder> pool = m_pool.get(holder.m_type);
		if (pool == null) {
			pool = new ArrayList<ViewHolder>();
			m_pool.put(holder.m_type, pool);
		}
		// Every recycled holder of a type is kept here, while the support library's pool holds at
		// most five per view type by default.
		pool.add(holder);
	}

	private void recycleAll() {
		for (ViewHolder holder : m_holders) {
			if (holder != null) {
				recycle(holder);
			}
		}
		m_holders.clear();
	}

	private void renumber() {
		for (int i = 0; i < m_holders.size(); i++) {
			ViewHolder holder = m_holders.get(i);
			if (holder != null) {
				holder.m_position = i;
			}
		}
	}

	private class Observer extends AdapterDataObserver {

		@Override
		public void onChanged() {
			recycleAll();
			requestLayout();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			if (m_holders.size() + itemCount != m_adapter.getItemCount() || positionStart > m_holders.size()) {
				onChanged();
				return;
			}
			for (int i = 0; i < itemCount; i++) {
				m_holders.add(positionStart, null);
			}
			renumber();
			requestLayout();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			if (m_holders.size() - itemCount != m_adapter.getItemCount() || positionStart + itemCount > m_holders.size()) {
				onChanged();
				return;
			}
			for (int i = 0; i < itemCount; i++) {
				ViewHolder holder = m_holders.remove(positionStart);
				if (holder != null) {
					recycle(holder);
				}
			}
			renumber();
			requestLayout();
		}
	}

	// ---- layout ----

	// sum of the decorations' offsets around an item view
	Rect getItemDecorInsets(View child) {
		Rect insets = new Rect();
		for (ItemDecoration decoration : m_decorations) {
			m_tmp.set(0, 0, 0, 0);
			decoration.getItemOffsets(m_tmp, child, this, m_state);
			insets.left += m_tmp.left;
			insets.top += m_tmp.top;
			insets.right += m_tmp.right;
			insets.bottom += m_tmp.bottom;
		}
		return insets;
	}

	// makes sure every item has a bound holder, then lets the layout manager measure and place them for this width
	private void computeLayout(int width) {
		int count = m_adapter != null && m_layout != null ? m_adapter.getItemCount() : 0;
		if (m_holders.size() != count) {
			recycleAll();
		}
		while (m_holders.size() < count) {
			m_holders.add(null);
		}
		// Every position gets a created and bound holder here, not only the visible ones as in the
		// support library, so a list of 1000 items binds 1000 holders on its first layout.
		for (int position = 0; position < count; position++) {
			if (m_holders.get(position) == null) {
				m_holders.set(position, obtainHolder(position));
			}
		}
		m_contentHeight = m_layout != null ? m_layout.layoutItems(this, m_holders, width) : getPaddingTop() + getPaddingBottom();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mode != MeasureSpec.EXACTLY) {
			computeLayout(width);
			height = mode == MeasureSpec.AT_MOST ? Math.min(height, m_contentHeight) : m_contentHeight;
		}
		setMeasuredDimension(width, Math.max(height, getSuggestedMinimumHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		computeLayout(r - l);
		m_scrollY = Math.max(0, Math.min(m_scrollY, maxScroll()));
		updateChildren();
		dispatchOnScrolled(0, 0);
	}

	private int maxScroll() {
		return Math.max(0, m_contentHeight - getHeight());
	}

	private boolean isVisible(ViewHolder holder) {
		return holder.m_rect.bottom > m_scrollY && holder.m_rect.top < m_scrollY + getHeight();
	}

	// the views of visible items are the children, in adapter order, placed for the scroll position
	@SuppressWarnings("unchecked")
	private void updateChildren() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			ViewHolder holder = holderOf(getChildAt(i));
			if (holder == null) {
				removeViewInLayout(getChildAt(i));
			}
			else if (holder.m_position == NO_POSITION || !isVisible(holder)) {
				detachHolder(holder);
			}
		}
		int index = 0;
		for (int position = 0; position < m_holders.size(); position++) {
			ViewHolder holder = m_holders.get(position);
			if (holder == null || !isVisible(holder)) {
				continue;
			}
			if (!holder.m_attached) {
				if (holder.m_rebind) {
					m_adapter.bindViewHolder(holder, position);
					ensureLayoutParams(holder);
					holder.itemView.measure(holder.m_widthSpec, holder.m_heightSpec);
					holder.m_rebind = false;
				}
				addViewInLayout(holder.itemView, index, holder.itemView.getLayoutParams(), true);
				holder.m_attached = true;
				m_adapter.onViewAttachedToWindow(holder);
			}
			Rect r = holder.m_rect;
			View view = holder.itemView;
			view.layout(r.left, r.top - m_scrollY, r.left + view.getMeasuredWidth(), r.top - m_scrollY + view.getMeasuredHeight());
			index++;
		}
		invalidate();
	}

	// ---- scrolling ----

	@Override
	public void scrollBy(int x, int y) {
		// x is dropped because this stub only scrolls vertically, whereas the support library
		// scrolls on each axis its layout manager allows.
		scrollByInternal(y);
	}

	private int scrollByInternal(int dy) {
		int y = Math.max(0, Math.min(m_scrollY + dy, maxScroll()));
		int consumed = y - m_scrollY;
		if (consumed != 0) {
			m_scrollY = y;
			updateChildren();
			awakenScrollBars();
			dispatchOnScrolled(0, consumed);
		}
		return consumed;
	}

	private void dispatchOnScrolled(int dx, int dy) {
		if (m_scrollListener != null) {
			m_scrollListener.onScrolled(this, dx, dy);
		}
	}

	private void setScrollState(int state) {
		if (state != m_scrollState) {
			m_scrollState = state;
			if (m_scrollListener != null) {
				m_scrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return m_scrollY;
	}

	@Override
	protected int computeVerticalScrollRange() {
		return m_contentHeight;
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight();
	}

	private final Runnable m_flinger = new Runnable() {
		@Override
		public void run() {
			if (m_scroller.computeScrollOffset()) {
				int consumed = scrollByInternal(m_scroller.getCurrY() - m_scrollY);
				if (consumed != 0 || !m_scroller.isFinished()) {
					postOnAnimation(this);
					return;
				}
			}
			m_scroller.forceFinished(true);
			setScrollState(SCROLL_STATE_IDLE);
		}
	};

	private void stopFling() {
		removeCallbacks(m_flinger);
		m_scroller.forceFinished(true);
	}

	private boolean startDrag(float x, float y) {
		if (!m_dragging && Math.abs(y - m_downY) > m_touchSlop && Math.abs(y - m_downY) > Math.abs(x - m_downX) && maxScroll() > 0) {
			m_dragging = true;
			m_lastY = y;
			setScrollState(SCROLL_STATE_DRAGGING);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return m_dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = event.getX();
				m_downY = m_lastY = event.getY();
				m_dragging = false;
				if (m_velocity != null) {
					m_velocity.clear();
				}
				if (!m_scroller.isFinished()) {
					// catch the fling
					stopFling();
					m_dragging = true;
					setScrollState(SCROLL_STATE_DRAGGING);
				}
				trackVelocity(event);
				return m_dragging;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(event);
				return startDrag(event.getX(), event.getY());
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_dragging = false;
				return false;
			default:
				return m_dragging;
		}
	}

	private void trackVelocity(MotionEvent event) {
		if (m_velocity == null) {
			m_velocity = VelocityTracker.obtain();
		}
		m_velocity.addMovement(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = event.getX();
				m_downY = m_lastY = event.getY();
				if (m_velocity != null) {
					m_velocity.clear();
				}
				trackVelocity(event);
				return true;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(event);
				if (startDrag(event.getX(), event.getY())) {
					scrollByInternal((int) (m_lastY - event.getY()));
					m_lastY = event.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				trackVelocity(event);
				if (m_dragging) {
					m_dragging = false;
					m_velocity.computeCurrentVelocity(1000, m_maxFling);
					int velocity = (int) -m_velocity.getYVelocity();
					if (Math.abs(velocity) >= m_minFling) {
						m_scroller.fling(0, m_scrollY, 0, velocity, 0, 0, 0, maxScroll());
						setScrollState(SCROLL_STATE_SETTLING);
						postOnAnimation(m_flinger);
					}
					else {
						setScrollState(SCROLL_STATE_IDLE);
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				m_dragging = false;
				setScrollState(SCROLL_STATE_IDLE);
				return true;
			default:
				return true;
		}
	}

	// ---- layout params ----

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		ViewHolder m_holder;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	// ---- nested types ----

	public static class State {
	}

	public static abstract class ViewHolder {

		public final View itemView;
		int m_position = NO_POSITION;
		int m_type = INVALID_TYPE;
		boolean m_attached = false;
		boolean m_rebind = false;
		final Rect m_rect = new Rect();
		int m_widthSpec, m_heightSpec;

		public ViewHolder(View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException("itemView may not be null");
			}
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return m_position;
		}

		public final int getItemViewType() {
			return m_type;
		}
	}

	public static abstract class AdapterDataObserver {

		public void onChanged() {
		}

		public void onItemRangeInserted(int positionStart, int itemCount) {
		}

		public void onItemRangeRemoved(int positionStart, int itemCount) {
		}
	}

	public static abstract class Adapter<VH extends ViewHolder> {

		private final ArrayList<AdapterDataObserver> m_observers = new ArrayList<AdapterDataObserver>();
		private boolean m_hasStableIds = false;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public long getItemId(int position) {
			return NO_ID;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		public void setHasStableIds(boolean hasStableIds) {
			// Stable ids are only stored here, since the stub never reads hasStableIds or
			// getItemId, whereas the support library uses them to keep holders across
			// notifyDataSetChanged.
			m_hasStableIds = hasStableIds;
		}

		public final boolean hasStableIds() {
			return m_hasStableIds;
		}

		public void onViewAttachedToWindow(VH holder) {
		}

		public void onViewDetachedFromWindow(VH holder) {
		}

		public final VH createViewHolder(ViewGroup parent, int viewType) {
			VH holder = onCreateViewHolder(parent, viewType);
			holder.m_type = viewType;
			return holder;
		}

		public final void bindViewHolder(VH holder, int position) {
			holder.m_position = position;
			onBindViewHolder(holder, position);
		}

		public void registerAdapterDataObserver(AdapterDataObserver observer) {
			m_observers.add(observer);
		}

		public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
			m_observers.remove(observer);
		}

		public final void notifyDataSetChanged() {
			for (int i = m_observers.size() - 1; i >= 0; i--) {
				m_observers.get(i).onChanged();
			}
		}

		public final void notifyItemInserted(int position) {
			for (int i = m_observers.size() - 1; i >= 0; i--) {
				m_observers.get(i).onItemRangeInserted(position, 1);
			}
		}

		public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
			for (int i = m_observers.size() - 1; i >= 0; i--) {
				m_observers.get(i).onItemRangeRemoved(positionStart, itemCount);
			}
		}
	}

	public static abstract class LayoutManager {

		// measures every item's view and sets its place (in content coordinates) for a list this wide;
		// answers the height of the content, paddings included
		abstract int layoutItems(RecyclerView parent, ArrayList<ViewHolder> holders, int width);
	}

	public static abstract class ItemDecoration {

		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			getItemOffsets(outRect, parent.getChildAdapterPosition(view), parent);
		}

		@Deprecated
		public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
			outRect.set(0, 0, 0, 0);
		}
	}

	public static abstract class OnScrollListener {

		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		}

		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}
	}
}
