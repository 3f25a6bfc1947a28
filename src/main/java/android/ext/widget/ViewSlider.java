/*
 * Pages horizontally between child views, showing one at a time and sliding to its neighbours on a
 * drag, a fling, D-pad left/right, or a call to setCurrentView. With an adapter, it keeps a window
 * of up to three children (previous, current, next). m_selected is the adapter position, and
 * m_index is the current view's slot in that window (0 or 1 once settled). Without an adapter, it
 * pages through the children added directly, and m_index is the selected child. The drag anchor
 * m_x0 and position m_x make up the scroll offset. Each dispatchDraw positions the children,
 * advances the Scroller and bounce animation, and, once a snap animation ends, shifts the window
 * and posts the page-change notification.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.ext.util.Log;
import android.ext.view.animation.BounceInterpolator;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class ViewSlider extends FrameLayout {

	public interface OnScrollChangedListener {

		public void onScrollChanged(int viewIndex, float offset);
	}

	public interface OnViewChangeListener {

		public void onViewChanged(int viewIndex);
	}

	public interface OnVisibilityChangeListener {

		public void onVisibilityChanged(View view, int visibility);
	}

	/**
	 * Rebuilds the child window around the selected item whenever the adapter reports a change,
	 * reusing existing children where the adapter allows.
	 */
	private class ViewSliderObserver extends DataSetObserver {

		/**
		 * Runs on adapter notifications, and is also called directly by setAdapter, setCurrentView
		 * and checkDataSetChanged to force a rebuild.
		 */
		@Override
		public void onChanged() {
			m_count = m_adapter.getCount();
			// Follows the selected item id to its new position, so the selection stays on the same
			// item after a reorder; -1 means the item is gone and the old position is kept.
			if (m_itemId != Long.MIN_VALUE) {
				int index = m_adapter.getPosition(m_itemId);
				if (index != -1) m_selected = index;
			}
			int oldStart = m_index;
			// With an empty adapter this gives min(0, -1) = -1, so m_selected becomes -1 and
			// m_index becomes 0.
			m_selected = Math.min(Math.max(m_selected, 0), m_count - 1);
			m_index = (m_selected > 0) ? 1 : 0;
			m_itemId = (m_selected != -1) ? m_adapter.getItemId(m_selected) : Long.MIN_VALUE;
			if (m_count == 0) {
				recycleAllViews();
			} else {
				boolean focus = hasFocus();
				// One slot each for previous, current and next: 3 in the middle, 2 at either end,
				// and 1 when the count is 1, since both decrements apply.
				int num = 3;
				if (m_selected == 0) num--;
				if (m_selected == (m_count - 1)) num--;
				// The shift between old and new slots. If the old current slot was 0 and the new
				// one is 1, then slot 0 reads getChildAt(-1), which is null. Inserting a view
				// there shifts the old children into line, so oldStart is reset to 0.
				oldStart = Math.max(m_index - oldStart, 0);
				int i = 0;
				for (i = 0; i < num; i++) {
					View view = getChildAt(i - oldStart);
					View newView = obtainView(m_selected - m_index + i, view);
					if (newView != view) {
						if (view != null) {
							removeView(view);
						} else {
							oldStart = 0;
						}
						addView(newView, i);
					}
				}
				int count = getChildCount();
				// Always removes at index num, because each removal moves the next extra child
				// down into that index.
				for (i = num; i < count; i++) recycleViewAt(num);
				if (focus) {
					View view = getCurrentView();
					if (view != null) view.requestFocus();
				}
				updateVisibility(true);
			}
		}
	}

	/**
	 * Replaced in the constructor with the platform's scaled minimum fling velocity, in pixels per
	 * second.
	 */
	private float SNAP_VELOCITY = 50;
	private float SLOP = 16;

	/**
	 * Id of the selected adapter item; Long.MIN_VALUE means none.
	 */
	private long m_itemId = Long.MIN_VALUE;
	/**
	 * Wall-clock start of the bounce; -1 means it starts on the next drawn frame.
	 */
	private long m_startTime;

	private Scroller m_scroller = null;

	private VelocityTracker m_tracker = null;

	/**
	 * m_x0 is the drag anchor and m_x the current pointer x, so m_x0 - m_x is the scroll
	 * displacement from the current page. A snap shifts m_x0 by whole page widths, so the same
	 * pointer position becomes displacement from the new page.
	 */
	private float m_x0 = 0.0f, m_y0 = 0.0f;
	private float m_x = 0.0f, m_y = 0.0f;

	private boolean m_drag = false;
	/**
	 * Set by a successful snap; dispatchDraw rebuilds the views and notifies only after the scroll
	 * animation has finished.
	 */
	private boolean m_notify = false;
	/**
	 * Whether the pending page change came from a drag. It is read through isUserDrag and cleared
	 * by notifyViewChanged.
	 */
	private boolean m_user = false;

	private BounceInterpolator m_bounce;

	private ArrayAdapter m_adapter = null;
	private DataSetObserver m_observer;

	private OnScrollChangedListener m_scrollListener;
	private OnViewChangeListener m_listener;
	private OnVisibilityChangeListener m_visibilityListener;

	private SliderTabStrip m_tabs;
	private DotsPageIndicator m_indicator;

	/**
	 * Cached adapter count; checkDataSetChanged compares it with the live count to detect changes
	 * that were never notified.
	 */
	private int m_count = 0;
	private int m_selected = -1;
	private int m_index = 0;
	private int m_scrollBarGravity = Gravity.BOTTOM;
	/**
	 * Added to the width to give the page step. A negative value shrinks each child by the same
	 * amount through its right margin, so a neighbour page shows in the gap.
	 */
	private int m_spacing = 0;

	private EdgeEffectCompat m_edge = null;

	private boolean m_interceptKeyEvent = true;
	private boolean m_interceptTouchEvent = true;
	/**
	 * Set when a child asks ancestors not to intercept, which stops dispatchTouchEvent from
	 * feeding this view's onTouchEvent for the rest of the gesture.
	 */
	private boolean m_disallowIntercept = false;
	/**
	 * Set by onTouchEvent, so dispatchTouchEvent can tell whether the normal dispatch already
	 * delivered the event to this view.
	 */
	private boolean m_handled = false;

	private OnTouchListener m_touch = null;

	private Recycler m_recycler = null;

	public ViewSlider(Context context) {
		this(context, null);
	}

	public ViewSlider(Context context, AttributeSet attrs) {
		this(context, attrs, android.ext.R.attr.viewSliderStyle);
	}

	public ViewSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusableInTouchMode(true);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setClipToPadding(false);
		ViewConfiguration conf = ViewConfiguration.get(context);
		SNAP_VELOCITY = conf.getScaledMinimumFlingVelocity();
		SLOP = conf.getScaledTouchSlop();
		TypedArray styles = context.obtainStyledAttributes(attrs, android.ext.R.styleable.ViewSlider, defStyle, 0);
		// Reads styleable index 1 as the scrollbar gravity and index 0 as the page spacing.
		m_scrollBarGravity = styles.getInt(1, Gravity.BOTTOM);
		m_spacing = styles.getDimensionPixelOffset(0, 0);
		styles.recycle();
		m_scroller = new Scroller(context);
		m_edge = new EdgeEffectCompat(context);
	}

	/**
	 * Swapping adapters drops all children and the recycler; index is the adapter position to show
	 * first. Running the observer once builds the initial window.
	 */
	public void setAdapter(ArrayAdapter adapter, int index) {
		if (m_adapter != null) {
			m_adapter.unregisterDataSetObserver(m_observer);
			m_observer = null;
		}
		m_adapter = adapter;
		m_recycler = null;
		removeAllViews();
		m_itemId = Long.MIN_VALUE;
		m_count = 0;
		if (adapter == null) {
			m_selected = -1;
			m_index = 0;
		} else {
			m_recycler = new Recycler(adapter);
			m_selected = index;
			m_index = (index > 0) ? 1 : 0;
			m_observer = new ViewSliderObserver();
			m_adapter.registerDataSetObserver(m_observer);
			m_observer.onChanged();
			notifyViewChanged();
		}
	}

	public ArrayAdapter getAdapter() {
		return m_adapter;
	}

	public void setSpacing(int spacing) {
		m_spacing = spacing;
	}

	public int getSpacing() {
		return m_spacing;
	}

	/**
	 * In adapter mode the index is an adapter position and the window is rebuilt around it.
	 * Without an adapter it is a child index, used as is.
	 */
	public void setCurrentView(int index) {
		if (m_adapter != null) {
			m_selected = index;
			m_index = (index > 0) ? 1 : 0;
			m_itemId = m_adapter.getItemId(m_selected);
			m_observer.onChanged();
			notifyViewChanged();
		} else {
			m_index = index;
			updateVisibility(true);
			notifyViewChanged();
		}
	}

	/**
	 * A smooth move is ignored while a snap animation is running. If the target is not among the
	 * loaded children, it falls back to an immediate jump.
	 */
	public void setCurrentView(int index, boolean smooth) {
		if (smooth) {
			if (m_scroller.isFinished() && !animateSnap(index - getCurrentViewIndex())) {
				setCurrentView(index);
			}
		} else {
			setCurrentView(index);
		}
	}

	public View getCurrentView() {
		if (m_adapter != null) checkDataSetChanged();
		return getChildAt(m_index);
	}

	public int getCurrentViewIndex() {
		if (m_adapter != null) checkDataSetChanged();
		return (m_adapter != null) ? m_selected : m_index;
	}

	/**
	 * Maps an absolute index to a child by its distance from the current one, so in adapter mode
	 * only the loaded neighbours are found.
	 */
	public View getViewAt(int index) {
		if (m_adapter != null) checkDataSetChanged();
		return getChildAt(m_index + (index - getCurrentViewIndex()));
	}

	public int getViewCount() {
		if (m_adapter != null) checkDataSetChanged();
		return (m_adapter != null) ? m_count : getChildCount();
	}

	private int getViewWidth() {
		return getWidth() + m_spacing;
	}

	public void setScrollBarGravity(int gravity) {
		this.m_scrollBarGravity = gravity;
	}

	public int getScrollBarGravity() {
		return m_scrollBarGravity;
	}

	/**
	 * Pixels from the first page to the last; for example 5 pages of width 390 with spacing 10
	 * give 4 * 400 = 1600.
	 */
	private float getScrollRange() {
		return Math.max(getViewCount() - 1, 0) * getViewWidth();
	}

	/**
	 * The current page origin plus the drag displacement. Example: index 2, page step 400, pointer
	 * dragged 30 px left: 800 + 30 = 830.
	 */
	private float getScrollOffset() {
		return (Math.max(getCurrentViewIndex(), 0) * getViewWidth()) + (int) (m_x0 - m_x);
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// The range plus one viewport, so the scrollbar thumb spans one page out of the total.
		return (int) getScrollRange() + getWidth();
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return (int) Math.min(Math.max(0.0f, getScrollOffset()), getScrollRange());
	}

	@Override
	public void getFocusedRect(Rect rect) {
		View view = getCurrentView();
		if (view != null) {
			view.getFocusedRect(rect);
			offsetDescendantRectToMyCoords(view, rect);
		} else {
			super.getFocusedRect(rect);
		}
	}

	/**
	 * With negative spacing, every child gets a right margin of |spacing|. For spacing -40 each
	 * child is 40 px narrower than the slider, and the page step is also width - 40.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
			lp.setMargins(0, 0, Math.max(-m_spacing, 0), 0);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setInterceptKeyEvent(boolean intercept) {
		m_interceptKeyEvent = intercept;
	}

	/**
	 * When intercepting, D-pad left and right page the slider instead of moving focus, and both
	 * key-down and key-up of those keys are consumed. If touch interception is off, the current
	 * view gets key-down events first.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		if (!m_interceptKeyEvent) {
			result = super.dispatchKeyEvent(event);
		} else {
			if (!m_interceptTouchEvent && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				View view = getCurrentView();
				if ((view != null) && view.dispatchKeyEvent(event)) return result;
			}
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
							animateSnap(-1);
						} else {
							animateSnap(1);
						}
					}
					break;
				default:
					result = super.dispatchKeyEvent(event);
					break;
			}
		}
		return result;
	}

	public void setInterceptTouchEvent(boolean intercept) {
		m_interceptTouchEvent = intercept;
	}

	/**
	 * A listener set through setOnTouchListener sees each event first and can consume it. With
	 * interception, the children get the event through normal dispatch. This view's onTouchEvent
	 * then runs only if that dispatch did not reach it, no child disallowed interception, and no
	 * drag is under way. Always returns true, so the rest of the gesture keeps arriving.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = true;
		if ((m_touch == null) || !m_touch.onTouch(this, event)) {
			if (!m_interceptTouchEvent) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					View view = getCurrentView();
					if ((view != null) && dispatchTransformedTouchEvent(event, view)) return result;
				}
				result = super.dispatchTouchEvent(event);
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					m_disallowIntercept = false;
					m_drag = false;
				}
				m_handled = false;
				super.dispatchTouchEvent(event);
				if (!m_handled && !m_disallowIntercept && !m_drag) onTouchEvent(event);
			}
		}
		return result;
	}

	/**
	 * Shifts the event into the child's coordinates, then restores it, because the same event
	 * object is dispatched again afterwards.
	 */
	private boolean dispatchTransformedTouchEvent(MotionEvent event, View child) {
		float x = -child.getLeft();
		float y = -child.getTop();
		event.offsetLocation(x, y);
		boolean handled = child.dispatchTouchEvent(event);
		event.offsetLocation(-x, -y);
		return handled;
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		m_disallowIntercept = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	/**
	 * Stores the listener for dispatchTouchEvent instead of passing it to the superclass.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		m_touch = l;
	}

	/**
	 * With interception off, onTouchEvent still tracks the gesture here so a drag can start.
	 * Returning m_drag takes the gesture from the children once a drag has begun.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!m_interceptTouchEvent) onTouchEvent(event);
		return m_drag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_handled = true;
		float x = event.getX();
		float y = event.getY();
		if (m_tracker == null) m_tracker = VelocityTracker.obtain();
		m_tracker.addMovement(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isBouncing()) abortBounce();
				if (!m_scroller.isFinished()) m_scroller.abortAnimation();
				m_x = x;
				m_x0 = x;
				m_y = y;
				m_y0 = y;
				m_drag = false;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A fling faster than SNAP_VELOCITY picks the direction. Otherwise, the drag must
				// pass half the width; for a width of 400, a slow drag of -250 goes to the next
				// page, and -150 springs back.
				if (m_drag) {
					m_tracker.computeCurrentVelocity(1000);
					float vx = m_tracker.getXVelocity();
					float dx = x - m_x0;
					if (Math.abs(vx) > SNAP_VELOCITY) {
						if (vx < 0.0f) {
							snapToNext(1);
						} else {
							snapToPrev(1);
						}
					} else {
						if (Math.abs(dx) > getWidth() / 2) {
							if (dx < 0.0f) {
								snapToNext(1);
							} else {
								snapToPrev(1);
							}
						}
					}
					// Animates m_x toward m_x0, which the snap moved by one page, then sets m_x0
					// to the animation's end value. Example: m_x0 500, m_x 300, step 400,
					// snapToNext: m_x0 becomes 100, and the scroll runs from 300 to 100.
					m_scroller.startScroll((int) m_x, 0, (int) (m_x0 - m_x), 0, 400);
					m_x0 = ((int) m_x) + (int) (m_x0 - m_x);
					if (m_edge != null) m_edge.onRelease();
				} else {
					// A gesture that never became a drag counts as a click, unless it was
					// cancelled.
					if (event.getAction() != MotionEvent.ACTION_CANCEL) performClick();
				}
				m_drag = false;
				invalidate();
				m_tracker.recycle();
				m_tracker = null;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag starts only when horizontal movement exceeds the slop, vertical movement
				// stays under it, and a page exists in that direction (unless overscroll is
				// allowed). Moving the anchor to the start point keeps the content from jumping by
				// the slop distance.
				if (!m_drag) {
					float dx = x - m_x0;
					float dy = y - m_y0;
					boolean valid = true;
					int index = getCurrentViewIndex();
					if (dx > 0.0f) {
						valid = index > 0;
					} else {
						valid = index < (getViewCount() - 1);
					}
					valid = (getOverScrollMode() != View.OVER_SCROLL_NEVER) ? true : valid;
					valid = !isEnabled() ? false : valid;
					if (Math.abs(dx) > SLOP && Math.abs(dy) < SLOP && valid) {
						m_x = x;
						m_x0 = x;
						m_y = y;
						m_y0 = y;
						notifyScrollChanged();
						m_drag = true;
						getParent().requestDisallowInterceptTouchEvent(true);
						invalidate();
					}
				} else {
					// Pulls the edge glow by the fraction of a page moved since the last event.
					if (m_edge != null) m_edge.onPull((x - m_x) / getViewWidth());
					m_x = x;
					m_y = y;
					notifyScrollChanged();
					invalidate();
				}
				break;
		}
		return true;
	}

	/**
	 * Zeroes the drag coordinates, so the animation covers exactly the page shift. For snap 1 with
	 * a step of 400, m_x0 becomes -400 and the offset eases from -400 to 0 over 800 ms. Returns
	 * false when the target child is not loaded.
	 */
	private boolean animateSnap(int snap) {
		boolean result = false;
		if (isBouncing()) abortBounce();
		if (!m_scroller.isFinished()) m_scroller.abortAnimation();
		m_x = 0.0f;
		m_x0 = 0.0f;
		m_y = 0.0f;
		m_y0 = 0.0f;
		if (snap < 0 ? snapToPrev(-snap) : snapToNext(snap)) {
			m_scroller.startScroll((int) m_x, 0, (int) (m_x0 - m_x), 0, 800);
			m_x0 = ((int) m_x) + (int) (m_x0 - m_x);
			invalidate();
			result = true;
		}
		return result;
	}

	/**
	 * Succeeds only if the target is a loaded child. The isDecaled check runs after m_selected
	 * moves, so it tests whether the new page is the last one, which dispatchDraw shifts by
	 * |spacing|.
	 */
	private boolean snapToNext(int snap) {
		boolean result = snap + m_index <= getChildCount() - 1;
		if (result) {
			if (m_adapter != null) m_selected += snap;
			m_index += snap;
			if (m_adapter != null) m_itemId = m_adapter.getItemId(m_selected);
			if (m_spacing < 0 && isDecaled()) m_x0 -= m_spacing;
			m_x0 -= getViewWidth() * snap;
			m_notify = true;
			m_user = m_drag;
		}
		return result;
	}

	/**
	 * The isDecaled check runs before the index moves, so it compensates when leaving the shifted
	 * last page.
	 */
	private boolean snapToPrev(int snap) {
		boolean result = m_index - snap >= 0;
		if (result) {
			if (m_spacing < 0 && isDecaled()) m_x0 += m_spacing;
			if (m_adapter != null) m_selected -= snap;
			m_index -= snap;
			if (m_adapter != null) m_itemId = m_adapter.getItemId(m_selected);
			m_x0 += getViewWidth() * snap;
			m_notify = true;
			m_user = m_drag;
		}
		return result;
	}

	private void recycleViewAt(int start) {
		View view = getChildAt(start);
		m_recycler.recycle(view);
		removeViewAt(start);
	}

	private void recycleAllViews() {
		while (getChildCount() > 0) {
			recycleViewAt(0);
		}
	}

	/**
	 * Reuses the given view if the recycler validates it for this position, and otherwise takes
	 * one from the recycler. A view the adapter returns unchanged is invalidated so its new
	 * content is redrawn.
	 */
	private View obtainView(int index, View view) {
		if (view != null) view = m_recycler.validate(view, index);
		if (view == null) view = m_recycler.obtain(index);
		View newView = m_adapter.getView(index, view, this);
		if (newView == view) {
			newView.invalidate();
		}
		return newView;
	}

	/**
	 * After a snap, slides the adapter window by one item. Back to slot 0: drop the third child
	 * and insert the previous item in front. Forward: drop the first child if there are three, and
	 * append the next item. If the data changed since the snap, the observer has already rebuilt
	 * everything.
	 */
	private void updateViews() {
		boolean focus = hasFocus();
		if (m_adapter != null) {
			if (checkDataSetChanged()) return;
			if (m_index == 0) {
				if (getChildCount() > 2) recycleViewAt(2);
				if (m_selected > 0) {
					View view = obtainView(m_selected - 1, null);
					addView(view, 0);
				}
			} else {
				if (getChildCount() > 2) recycleViewAt(0);
				if (m_selected < (m_count - 1)) {
					View view = obtainView(m_selected + 1, null);
					addView(view);
				}
			}
			m_index = (m_selected > 0) ? 1 : 0;
			m_itemId = (m_selected != -1) ? m_adapter.getItemId(m_selected) : Long.MIN_VALUE;
		}
		if (focus) {
			View view = getCurrentView();
			if (view != null) view.requestFocus();
		}
		updateVisibility(true);
	}

	/**
	 * Passing false shows every child, as is done during scrolling. Passing true shows only the
	 * current page plus the peeking neighbour when spacing is negative: the previous page on the
	 * last page, otherwise the next one.
	 */
	private void updateVisibility(boolean not) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			boolean visible = false;
			if (!not) {
				visible = true;
			} else if (i == m_index) {
				visible = true;
			} else if (m_spacing < 0) {
				if (isDecaled()) {
					visible = i == (m_index - 1);
				} else {
					visible = i == (m_index + 1);
				}
			}
			int visibility = view.getVisibility();
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			if (visibility != view.getVisibility()) notifyVisibilityChanged(view);
		}
	}

	/**
	 * Rotates the canvas so the glow runs along the left or right edge. Returns true while the
	 * glow is still animating, so another frame is requested.
	 */
	private boolean onDrawEdgeEffect(Canvas canvas, boolean left) {
		boolean draw = m_edge.isFinished();
		draw = !draw;
		if (draw) {
			canvas.save();
			int w = getWidth();
			int h = getHeight();
			if (left) {
				canvas.rotate(270);
				canvas.translate(-h, 0);
			} else {
				canvas.rotate(90);
				canvas.translate(0, -w);
			}
			m_edge.setSize(h, w);
			draw = m_edge.draw(canvas);
			canvas.restore();
		}
		return draw;
	}

	private void onDrawScrollBars(Canvas canvas, int gravity) {
		canvas.save();
		// Scrollbars are drawn at the bottom, so a top bar is moved up by the height minus the
		// bar's height.
		if (gravity == Gravity.TOP) canvas.translate(0, -getHeight() + getHorizontalScrollbarHeight());
		onDrawScrollBars(canvas);
		canvas.restore();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		boolean invalidate = false;
		if (isBouncing()) {
			m_x = computeBounceOffset();
			notifyScrollChanged();
			invalidate = true;
		}
		if (!m_scroller.isFinished()) {
			m_scroller.computeScrollOffset();
			m_x = m_scroller.getCurrX();
			notifyScrollChanged();
			invalidate = true;
		} else if (m_notify) {
			updateViews();
			postNotifyViewChanged();
			m_notify = false;
			invalidate = true;
		}
		// Places the current child at the left padding, with the others one page step apart.
		// Example: m_index 1, step 400, padding 0 puts the children at -400, 0 and 400.
		int left = getPaddingLeft() - m_index * getViewWidth();
		if (m_spacing < 0 && isDecaled()) left -= m_spacing;
		float offset = getScrollOffset();
		float range = getScrollRange();
		boolean overScroll = (offset < 0.0f) || (offset > range);
		// While overscrolled, the drag displacement is not applied; the edge glow shows the pull
		// instead.
		if (m_edge == null || !overScroll) left -= (int) (m_x0 - m_x);
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View view = getChildAt(i);
			view.offsetLeftAndRight(left - view.getLeft());
			left += getViewWidth();
		}
		super.dispatchDraw(canvas);
		if (m_edge != null && overScroll) {
			invalidate |= onDrawEdgeEffect(canvas, (offset < 0.0f));
		}
		if (m_x != m_x0) awakenScrollBars();
		if (isHorizontalScrollBarEnabled()) onDrawScrollBars(canvas, m_scrollBarGravity);
		// Keeps frames coming while a bounce, a scroll, a glow or a just-finished snap needs
		// another pass.
		if (invalidate) ViewCompat.postInvalidateOnAnimation(this);
	}

	private boolean isDecaled() {
		int index = getCurrentViewIndex();
		return index > 0 && index == getViewCount() - 1;
	}

	/**
	 * Detects only changes in item count.
	 */
	private boolean checkDataSetChanged() {
		boolean changed = m_count != m_adapter.getCount();
		if (changed) {
			Log.w("The content of the adapter has changed but ViewSlider did not receive a notification");
			m_observer.onChanged();
		}
		return changed;
	}

	/**
	 * Hands each child to the adapter without removing it from this view.
	 */
	public void recycle() {
		if (m_adapter != null) {
			for (int i = 0, count = getChildCount(); i < count; i++) {
				View view = getChildAt(i);
				m_adapter.recycleView(view);
			}
		}
	}

	/**
	 * Keeps the strip returned by attach(), not necessarily the argument itself.
	 */
	public void setTabs(SliderTabStrip tabs) {
		this.m_tabs = tabs.attach();
	}

	private void updateTabs(float offset) {
		if (m_tabs != null) m_tabs.scrollToChild(getCurrentViewIndex(), offset);
	}

	public void setPageIndicator(DotsPageIndicator indicator) {
		this.m_indicator = indicator;
	}

	private void updatePageIndicator() {
		if (m_indicator != null) {
			m_indicator.setDotsCount(getViewCount());
			m_indicator.setDotsIndex(getCurrentViewIndex());
		}
	}

	public void bounce() {
		m_bounce = new BounceInterpolator();
		m_startTime = -1;
		invalidate();
	}

	private boolean isBouncing() {
		return m_bounce != null;
	}

	/**
	 * t is the elapsed fraction of the interpolator's duration, for example 250 ms of 1000 gives
	 * 0.25. The first frame starts at t = 0. A negative m_x moves the pages left, revealing the
	 * next one. At t >= 1 the bounce ends and only the current page stays visible.
	 */
	private float computeBounceOffset() {
		long time = System.currentTimeMillis();
		if (m_startTime == -1) m_startTime = time;
		float t = (float) (time - m_startTime) / m_bounce.getDuration();
		float offset = 0.0f;
		if (t >= 1.0f) {
			m_bounce = null;
			updateVisibility(true);
		} else {
			offset = -getWidth() * m_bounce.getInterpolation(t);
		}
		return offset;
	}

	private void abortBounce() {
		m_bounce = null;
		m_x = 0.0f;
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		m_scrollListener = listener;
	}

	/**
	 * The offset is the displacement as a fraction of a page step, for example 200 / 400 = 0.5; it
	 * is 0 before layout gives a width. Any partial offset makes every child visible.
	 */
	private void notifyScrollChanged() {
		float offset = 0.0f;
		if (getWidth() != 0) offset = (m_x0 - m_x) / getViewWidth();
		if (offset != 0.0f && offset != 1.0f) updateVisibility(false);
		updateTabs(offset);
		updatePageIndicator();
		if (m_scrollListener != null) m_scrollListener.onScrollChanged(getCurrentViewIndex(), offset);
	}

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		m_visibilityListener = listener;
	}

	private void notifyVisibilityChanged(View view) {
		if (m_visibilityListener != null) m_visibilityListener.onVisibilityChanged(view, view.getVisibility());
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		m_listener = listener;
	}

	/**
	 * m_user is cleared only after listeners have been told, so isUserDrag answers correctly
	 * inside the callback.
	 */
	public void notifyViewChanged() {
		if (m_listener != null) m_listener.onViewChanged(getCurrentViewIndex());
		notifyScrollChanged();
		m_user = false;
	}

	/**
	 * Deferred out of dispatchDraw to a later message; any Throwable from a listener is caught
	 * there.
	 */
	private void postNotifyViewChanged() {
		post(new Runnable() {

			@Override
			public void run() {
				try {
					notifyViewChanged();
				} catch (Throwable t) {
				}
			}
		});
	}

	public boolean isUserDrag() {
		return this.m_user;
	}
}
