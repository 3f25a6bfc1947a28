// Stand-in for the swipetoloadlayout library's SwipeToLoadLayout: a layout with a header, a target and a footer child,
// found when inflation finishes by the resource ids swipe_refresh_header, swipe_target and swipe_load_more_footer (or,
// without a swipe_target child, by their order). The header waits above the target and the footer below it, hidden. A pull
// down on the target (when it cannot scroll up) drags the header in; let go past the header's height, the layout
// refreshes: the header's SwipeRefreshTrigger and the OnRefreshListener are called, and setRefreshing(false) sends
// the header back. A pull up does the same with the footer, loading more. With swipe style 0 the target moves along,
// with the others it stays and the header/footer slide over it. Headers and footers that are SwipeTriggers follow
// each step (prepare, move, release, complete, reset).
package com.aspsine.swipetoloadlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeToLoadLayout extends ViewGroup {

	private static final int STATUS_IDLE = 0;
	private static final int STATUS_SWIPING_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_SWIPING_TO_LOAD_MORE = 3;
	private static final int STATUS_LOADING_MORE = 4;

	private static final int ANIMATION_DURATION = 200; // ms

	private View m_header;
	private View m_target;
	private View m_footer;

	private int m_style = 0;
	private float m_dragRatio = 0.5f;
	private boolean m_refreshEnabled = true;
	private boolean m_loadMoreEnabled = true;
	private OnRefreshListener m_refreshListener;
	private OnLoadMoreListener m_loadMoreListener;

	private int m_status = STATUS_IDLE;
	private int m_offset = 0; // > 0: header pulled in, < 0: footer pulled in
	private boolean m_completing = false;
	private ValueAnimator m_animator;

	private final int m_touchSlop;
	private float m_downX, m_downY, m_startY;

	public SwipeToLoadLayout(Context context) {
		this(context, null);
	}

	public SwipeToLoadLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * XML attributes reach only the ViewGroup here. This stub reads none of the library's own
	 * layout attributes, such as swipe style, refresh or load-more enabled, or drag ratio. They
	 * keep their field defaults until the setters change them.
	 */
	public SwipeToLoadLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setChildrenDrawingOrderEnabled(true);
	}

	public void setSwipeStyle(int style) {
		m_style = style;
		requestLayout();
	}

	public void setDragRatio(float dragRatio) {
		m_dragRatio = dragRatio;
	}

	public void setRefreshEnabled(boolean enabled) {
		m_refreshEnabled = enabled;
	}

	public void setLoadMoreEnabled(boolean enabled) {
		m_loadMoreEnabled = enabled;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		m_refreshListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		m_loadMoreListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		m_header = childById("swipe_refresh_header");
		m_target = childById("swipe_target");
		m_footer = childById("swipe_load_more_footer");
		// The library finds header, target and footer only by these ids. Falling back to the order
		// of the children is this stub's own behaviour.
		if (m_target == null) {
			// no ids: header, target and footer in that order, the header and footer being SwipeTriggers
			int count = getChildCount();
			int first = count > 1 && getChildAt(0) instanceof SwipeTrigger ? 1 : 0;
			m_header = first == 1 ? getChildAt(0) : null;
			m_target = count > first ? getChildAt(first) : null;
			m_footer = count > first + 1 && getChildAt(first + 1) instanceof SwipeTrigger ? getChildAt(first + 1) : null;
		}
		// header and footer stay hidden until a swipe brings them in
		if (m_header != null) {
			m_header.setVisibility(INVISIBLE);
		}
		if (m_footer != null) {
			m_footer.setVisibility(INVISIBLE);
		}
	}

	private View childById(String name) {
		int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
		for (int i = 0; id != 0 && i < getChildCount(); i++) {
			if (getChildAt(i).getId() == id) {
				return getChildAt(i);
			}
		}
		return null;
	}

	public void setRefreshing(boolean refreshing) {
		if (refreshing) {
			if (m_status == STATUS_IDLE && m_header != null && m_refreshEnabled) {
				m_status = STATUS_SWIPING_TO_REFRESH;
				showTrigger(m_header);
				trigger(m_header).onPrepare();
				animateTo(m_header.getMeasuredHeight(), true, new Runnable() {
					@Override
					public void run() {
						startRefreshing();
					}
				});
			}
		}
		else if (m_status == STATUS_REFRESHING || m_status == STATUS_SWIPING_TO_REFRESH) {
			complete(m_header);
		}
	}

	public void setLoadingMore(boolean loadingMore) {
		if (loadingMore) {
			if (m_status == STATUS_IDLE && m_footer != null && m_loadMoreEnabled) {
				m_status = STATUS_SWIPING_TO_LOAD_MORE;
				showTrigger(m_footer);
				trigger(m_footer).onPrepare();
				animateTo(-m_footer.getMeasuredHeight(), true, new Runnable() {
					@Override
					public void run() {
						startLoadingMore();
					}
				});
			}
		}
		else if (m_status == STATUS_LOADING_MORE || m_status == STATUS_SWIPING_TO_LOAD_MORE) {
			complete(m_footer);
		}
	}

	protected boolean canChildScrollUp() {
		return m_target != null && m_target.canScrollVertically(-1);
	}

	protected boolean canChildScrollDown() {
		return m_target != null && m_target.canScrollVertically(1);
	}

	// ---- swipe steps ----

	private static final SwipeTrigger NO_TRIGGER = new SwipeTrigger() {
		public void onPrepare() {
		}

		public void onMove(int y, boolean isComplete, boolean automatic) {
		}

		public void onRelease() {
		}

		public void onComplete() {
		}

		public void onReset() {
		}
	};

	private static SwipeTrigger trigger(View view) {
		return view instanceof SwipeTrigger ? (SwipeTrigger) view : NO_TRIGGER;
	}

	private void showTrigger(View view) {
		if (view.getVisibility() != VISIBLE) {
			view.setVisibility(VISIBLE);
		}
	}

	private void startRefreshing() {
		m_status = STATUS_REFRESHING;
		if (m_header instanceof SwipeRefreshTrigger) {
			((SwipeRefreshTrigger) m_header).onRefresh();
		}
		if (m_refreshListener != null) {
			m_refreshListener.onRefresh();
		}
	}

	private void startLoadingMore() {
		m_status = STATUS_LOADING_MORE;
		if (m_footer instanceof SwipeLoadMoreTrigger) {
			((SwipeLoadMoreTrigger) m_footer).onLoadMore();
		}
		if (m_loadMoreListener != null) {
			m_loadMoreListener.onLoadMore();
		}
	}

	private void complete(final View view) {
		trigger(view).onComplete();
		m_completing = true;
		animateTo(0, false, new Runnable() {
			@Override
			public void run() {
				reset(view);
			}
		});
	}

	private void reset(View view) {
		m_completing = false;
		m_status = STATUS_IDLE;
		trigger(view).onReset();
		if (view.getVisibility() != INVISIBLE) {
			view.setVisibility(INVISIBLE);
		}
	}

	private void release() {
		if (m_status == STATUS_SWIPING_TO_REFRESH) {
			int height = m_header.getMeasuredHeight();
			if (m_offset >= height) {
				trigger(m_header).onRelease();
				animateTo(height, false, new Runnable() {
					@Override
					public void run() {
						startRefreshing();
					}
				});
			}
			else {
				cancelSwipe(m_header);
			}
		}
		else if (m_status == STATUS_SWIPING_TO_LOAD_MORE) {
			int height = m_footer.getMeasuredHeight();
			if (-m_offset >= height) {
				trigger(m_footer).onRelease();
				animateTo(-height, false, new Runnable() {
					@Override
					public void run() {
						startLoadingMore();
					}
				});
			}
			else {
				cancelSwipe(m_footer);
			}
		}
	}

	private void cancelSwipe(final View view) {
		animateTo(0, false, new Runnable() {
			@Override
			public void run() {
				reset(view);
			}
		});
	}

	private void setOffset(int offset, boolean automatic) {
		m_offset = offset;
		placeChildren();
		View view = offset > 0 || m_status == STATUS_SWIPING_TO_REFRESH || m_status == STATUS_REFRESHING ? m_header : m_footer;
		if (view != null) {
			trigger(view).onMove(offset, m_completing, automatic);
		}
	}

	private void animateTo(int offset, final boolean automatic, final Runnable end) {
		if (m_animator != null) {
			ValueAnimator old = m_animator;
			m_animator = null;
			old.cancel();
		}
		if (offset == m_offset) {
			end.run();
			return;
		}
		final ValueAnimator animator = ValueAnimator.ofInt(m_offset, offset);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (m_animator == animator) {
					setOffset((Integer) animation.getAnimatedValue(), automatic);
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (m_animator == animator) {
					m_animator = null;
					end.run();
				}
			}
		});
		m_animator = animator;
		animator.start();
	}

	// ---- touch ----

	private boolean startSwipe(float x, float y) {
		if (m_status != STATUS_IDLE || m_target == null || !isEnabled()) {
			return false;
		}
		float dx = x - m_downX, dy = y - m_downY;
		if (Math.abs(dy) <= m_touchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return false;
		}
		if (dy > 0 && m_refreshEnabled && m_header != null && !canChildScrollUp()) {
			m_status = STATUS_SWIPING_TO_REFRESH;
			showTrigger(m_header);
			trigger(m_header).onPrepare();
		}
		else if (dy < 0 && m_loadMoreEnabled && m_footer != null && !canChildScrollDown()) {
			m_status = STATUS_SWIPING_TO_LOAD_MORE;
			showTrigger(m_footer);
			trigger(m_footer).onPrepare();
		}
		else {
			return false;
		}
		m_startY = y;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	private boolean isSwiping() {
		return (m_status == STATUS_SWIPING_TO_REFRESH || m_status == STATUS_SWIPING_TO_LOAD_MORE) && m_animator == null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = event.getX();
				m_downY = event.getY();
				return false;
			case MotionEvent.ACTION_MOVE:
				return isSwiping() || startSwipe(event.getX(), event.getY());
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = event.getX();
				m_downY = event.getY();
				return m_status == STATUS_IDLE && (m_refreshEnabled || m_loadMoreEnabled);
			case MotionEvent.ACTION_MOVE:
				if (isSwiping() || startSwipe(event.getX(), event.getY())) {
					int offset = (int) ((event.getY() - m_startY) * m_dragRatio);
					offset = m_status == STATUS_SWIPING_TO_REFRESH ? Math.max(0, offset) : Math.min(0, offset);
					offset = Math.max(-getHeight(), Math.min(offset, getHeight()));
					setOffset(offset, false);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isSwiping()) {
					release();
				}
				return true;
			default:
				return true;
		}
	}

	// ---- measure and layout ----

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY);
			int heightSpec;
			if (child == m_header || child == m_footer || m_target != null && child != m_target) {
				heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), lp.topMargin + lp.bottomMargin, lp.height);
			}
			else {
				heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY);
			}
			child.measure(widthSpec, heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		placeChildren();
	}

	private void placeChildren() {
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + lp.leftMargin;
			int y;
			if (child == m_header) {
				y = top + m_offset - child.getMeasuredHeight();
			}
			else if (child == m_footer) {
				y = bottom + m_offset;
			}
			else {
				// Only style 0 moves the target with the offset, and every other style is laid out
				// alike, with header and footer sliding over a still target. The library gives its
				// other swipe styles layouts of their own.
				y = top + lp.topMargin + (m_style == 0 && child == m_target ? m_offset : 0);
			}
			child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
		invalidate();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int drawingPosition) {
		// the target first, then the other children in order, so that header and footer slide over it
		int targetIndex = m_target != null ? indexOfChild(m_target) : -1;
		if (targetIndex < 0) {
			return drawingPosition;
		}
		if (drawingPosition == 0) {
			return targetIndex;
		}
		return drawingPosition <= targetIndex ? drawingPosition - 1 : drawingPosition;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
}
