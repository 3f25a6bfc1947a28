// Stand-in for the support library's ViewPager: pages come from a PagerAdapter; the current page and its neighbours
// are instantiated and laid out side by side (one page width apart), the others destroyed. The view scrolls to the
// current page; a horizontal drag moves the pages and, once past half a page, goes to the next or previous page.
// The OnPageChangeListener hears scroll positions, selected pages and scroll-state changes.
package android.support.v4.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	private static final int SETTLE_DURATION = 300; // ms

	public interface OnPageChangeListener {

		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private static final class ItemInfo {

		final Object object;
		final int position;

		ItemInfo(Object object, int position) {
			this.object = object;
			this.position = position;
		}
	}

	private PagerAdapter m_adapter;
	private final ArrayList<ItemInfo> m_items = new ArrayList<ItemInfo>();
	private int m_current = 0;
	private OnPageChangeListener m_listener;
	private int m_scrollState = SCROLL_STATE_IDLE;

	private final int m_touchSlop;
	private float m_downX, m_downY, m_lastX;
	private boolean m_dragging = false;
	private ValueAnimator m_animator;

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagerAdapter adapter) {
		if (m_adapter != null) {
			m_adapter.startUpdate(this);
			for (ItemInfo item : m_items) {
				m_adapter.destroyItem(this, item.position, item.object);
			}
			m_adapter.finishUpdate(this);
			m_items.clear();
		}
		stopAnimation();
		// This stub registers no observer on the adapter, so notifyDataSetChanged() does not reach
		// the pager and pages are only re-read in populate(). The support library listens for that
		// call and re-populates.
		m_adapter = adapter;
		m_current = 0;
		scrollTo(0, 0);
		populate();
	}

	public PagerAdapter getAdapter() {
		return m_adapter;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		m_listener = listener;
	}

	public int getCurrentItem() {
		return m_current;
	}

	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		if (m_adapter == null || m_adapter.getCount() <= 0) {
			return;
		}
		item = Math.max(0, Math.min(item, m_adapter.getCount() - 1));
		boolean changed = item != m_current;
		m_current = item;
		populate();
		if (changed && m_listener != null) {
			m_listener.onPageSelected(item);
		}
		int x = item * pageWidth();
		if (smoothScroll && getWidth() > 0 && getScrollX() != x) {
			animateTo(x);
		}
		else {
			stopAnimation();
			scrollTo(x, 0);
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	private int pageWidth() {
		return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
	}

	// keeps the current page and its neighbours instantiated
	private void populate() {
		if (m_adapter == null) {
			return;
		}
		// A count that changed since the last pass is simply read again here. The support library
		// throws IllegalStateException when the adapter's count changes without
		// notifyDataSetChanged().
		int count = m_adapter.getCount();
		int start = Math.max(0, m_current - 1);
		int end = Math.min(count - 1, m_current + 1);
		m_adapter.startUpdate(this);
		for (int i = m_items.size() - 1; i >= 0; i--) {
			ItemInfo item = m_items.get(i);
			if (item.position < start || item.position > end) {
				m_items.remove(i);
				m_adapter.destroyItem(this, item.position, item.object);
			}
		}
		for (int position = start; position <= end; position++) {
			if (infoForPosition(position) == null) {
				int index = 0;
				while (index < m_items.size() && m_items.get(index).position < position) {
					index++;
				}
				m_items.add(index, new ItemInfo(m_adapter.instantiateItem(this, position), position));
			}
		}
		ItemInfo current = infoForPosition(m_current);
		if (current != null) {
			m_adapter.setPrimaryItem(this, m_current, current.object);
		}
		m_adapter.finishUpdate(this);
		requestLayout();
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo item : m_items) {
			if (item.position == position) {
				return item;
			}
		}
		return null;
	}

	private ItemInfo infoForChild(View child) {
		for (ItemInfo item : m_items) {
			if (m_adapter.isViewFromObject(child, item.object)) {
				return item;
			}
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(widthSpec, heightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pageWidth = pageWidth();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ItemInfo item = m_adapter != null ? infoForChild(child) : null;
			if (child.getVisibility() == GONE || item == null) {
				continue;
			}
			int left = getPaddingLeft() + item.position * pageWidth;
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
		if (m_animator == null && !m_dragging) {
			scrollTo(m_current * pageWidth, 0);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int pageWidth = pageWidth();
		if (m_listener != null && pageWidth > 0) {
			int position = l / pageWidth;
			int pixels = l - position * pageWidth;
			m_listener.onPageScrolled(position, (float) pixels / pageWidth, pixels);
		}
	}

	private void setScrollState(int state) {
		if (state != m_scrollState) {
			m_scrollState = state;
			if (m_listener != null) {
				m_listener.onPageScrollStateChanged(state);
			}
		}
	}

	private void stopAnimation() {
		if (m_animator != null) {
			ValueAnimator animator = m_animator;
			m_animator = null;
			animator.cancel();
		}
	}

	private void animateTo(int x) {
		stopAnimation();
		setScrollState(SCROLL_STATE_SETTLING);
		final ValueAnimator animator = ValueAnimator.ofInt(getScrollX(), x);
		// Every settle here lasts the fixed 300 ms, however far it travels. The support library
		// scales the duration with the distance or fling speed, up to a cap.
		animator.setDuration(SETTLE_DURATION);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (m_animator == animator) {
					scrollTo((Integer) animation.getAnimatedValue(), 0);
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (m_animator == animator) {
					m_animator = null;
					scrollTo(m_current * pageWidth(), 0);
					setScrollState(SCROLL_STATE_IDLE);
				}
			}
		});
		m_animator = animator;
		animator.start();
	}

	private boolean startDrag(float x, float y) {
		// Here only the touch slop and a mostly horizontal move are checked. The support library
		// first offers the drag to a horizontally scrollable child under the finger and takes it
		// only if that child cannot scroll.
		if (!m_dragging && Math.abs(x - m_downX) > m_touchSlop && Math.abs(x - m_downX) > Math.abs(y - m_downY)) {
			m_dragging = true;
			m_lastX = x;
			stopAnimation();
			setScrollState(SCROLL_STATE_DRAGGING);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return m_dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (m_adapter == null || m_adapter.getCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = m_lastX = event.getX();
				m_downY = event.getY();
				m_dragging = false;
				if (m_animator != null) {
					// catch the settling pages
					stopAnimation();
					m_dragging = true;
					setScrollState(SCROLL_STATE_DRAGGING);
				}
				return m_dragging;
			case MotionEvent.ACTION_MOVE:
				return startDrag(event.getX(), event.getY());
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_dragging = false;
				return false;
			default:
				return m_dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_adapter == null || m_adapter.getCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = m_lastX = event.getX();
				m_downY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (startDrag(event.getX(), event.getY())) {
					// the pages beside the current one are the ones laid out
					int min = Math.max(0, m_current - 1) * pageWidth();
					int max = Math.min(m_adapter.getCount() - 1, m_current + 1) * pageWidth();
					int x = (int) (getScrollX() + m_lastX - event.getX());
					m_lastX = event.getX();
					scrollTo(Math.max(min, Math.min(x, max)), 0);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (m_dragging) {
					m_dragging = false;
					int pageWidth = pageWidth();
					int delta = getScrollX() - m_current * pageWidth;
					int target = m_current;
					if (event.getActionMasked() == MotionEvent.ACTION_UP && pageWidth > 0) {
						// Only the distance decides the page here, rounded at half a page. The
						// support library also counts fling velocity, so a short fast swipe turns
						// the page there but springs back in this stub.
						target = m_current + Math.round((float) delta / pageWidth);
					}
					setCurrentItem(target, true);
					if (m_animator == null) {
						setScrollState(SCROLL_STATE_IDLE);
					}
				}
				return true;
			default:
				return true;
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		// pages always fill the pager, whatever their layout attributes
		return generateDefaultLayoutParams();
	}
}
