// Stand-in for the support library's DrawerLayout: the content child fills the layout; children whose
// LayoutParams.gravity is start/left or end/right are drawers, kept off the edge and slid in over the content (with a
// scrim) by openDrawer/closeDrawer, by a drag from the edge or on the drawer, and closed by a tap on the scrim.
// Lock modes stop the user's drags; the status-bar background is drawn over the top window inset; the DrawerListener
// hears slide, open, close and state changes.
package android.support.v4.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * The back key does not close an open drawer in this stub. The support library's DrawerLayout
 * closes the visible drawer on back unless it is locked open.
 */
public class DrawerLayout extends ViewGroup {

	public static final int STATE_IDLE = 0;
	public static final int STATE_DRAGGING = 1;
	public static final int STATE_SETTLING = 2;

	public static final int LOCK_MODE_UNLOCKED = 0;
	public static final int LOCK_MODE_LOCKED_CLOSED = 1;
	public static final int LOCK_MODE_LOCKED_OPEN = 2;

	private static final int SCRIM_COLOR = 0x99000000;
	private static final int EDGE_SIZE = 20; // dp
	private static final int SETTLE_DURATION = 250; // ms

	public interface DrawerListener {

		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		void onDrawerStateChanged(int newState);
	}

	private DrawerListener m_listener;
	private int m_lockMode = LOCK_MODE_UNLOCKED;
	private int m_state = STATE_IDLE;
	private Drawable m_statusBarBackground;
	private int m_insetTop = 0;

	private final int m_edgeSize;
	private final int m_touchSlop;
	private View m_dragged = null;
	private boolean m_dragging = false;
	private float m_downX, m_downY, m_downOffset;
	private ValueAnimator m_animator;

	public DrawerLayout(Context context) {
		this(context, null);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_edgeSize = (int) (EDGE_SIZE * getResources().getDisplayMetrics().density);
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public void setDrawerListener(DrawerListener listener) {
		m_listener = listener;
	}

	public void setDrawerLockMode(int lockMode) {
		m_lockMode = lockMode;
		if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
			closeDrawers();
		}
		else if (lockMode == LOCK_MODE_LOCKED_OPEN) {
			for (int i = 0; i < getChildCount(); i++) {
				if (isDrawerView(getChildAt(i))) {
					openDrawer(getChildAt(i));
				}
			}
		}
	}

	public void setStatusBarBackground(Drawable background) {
		m_statusBarBackground = background;
		invalidate();
	}

	public void openDrawer(View drawerView) {
		checkDrawer(drawerView);
		settle(drawerView, 1.0f);
	}

	public void closeDrawer(View drawerView) {
		checkDrawer(drawerView);
		settle(drawerView, 0.0f);
	}

	public void closeDrawers() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawerView(child) && lp(child).offset > 0.0f) {
				settle(child, 0.0f);
			}
		}
	}

	public boolean isDrawerOpen(View drawerView) {
		checkDrawer(drawerView);
		return lp(drawerView).open;
	}

	public boolean isAnyDrawerOpen() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawerView(child) && lp(child).open) {
				return true;
			}
		}
		return false;
	}

	private void checkDrawer(View view) {
		if (!isDrawerView(view)) {
			throw new IllegalArgumentException("View " + view + " is not a sliding drawer");
		}
	}

	private static LayoutParams lp(View child) {
		return (LayoutParams) child.getLayoutParams();
	}

	// Gravity.LEFT or Gravity.RIGHT of a drawer, 0 for the content
	private int drawerGravity(View child) {
		int gravity = Gravity.getAbsoluteGravity(lp(child).gravity, getLayoutDirection());
		return gravity & Gravity.HORIZONTAL_GRAVITY_MASK & (Gravity.LEFT | Gravity.RIGHT);
	}

	private boolean isDrawerView(View child) {
		return child.getLayoutParams() instanceof LayoutParams && (drawerGravity(child) == Gravity.LEFT || drawerGravity(child) == Gravity.RIGHT);
	}

	private void setOffset(View drawer, float offset) {
		LayoutParams lp = lp(drawer);
		if (offset == lp.offset) {
			return;
		}
		lp.offset = offset;
		positionDrawer(drawer);
		drawer.setVisibility(offset > 0.0f ? VISIBLE : INVISIBLE);
		invalidate();
		if (m_listener != null) {
			m_listener.onDrawerSlide(drawer, offset);
		}
	}

	private void setState(int state) {
		if (state != m_state) {
			m_state = state;
			if (m_listener != null) {
				m_listener.onDrawerStateChanged(state);
			}
		}
	}

	// called when the drawer comes to rest
	private void onSettled(View drawer) {
		LayoutParams lp = lp(drawer);
		if (lp.offset >= 1.0f && !lp.open) {
			lp.open = true;
			if (m_listener != null) {
				m_listener.onDrawerOpened(drawer);
			}
		}
		else if (lp.offset <= 0.0f && lp.open) {
			lp.open = false;
			if (m_listener != null) {
				m_listener.onDrawerClosed(drawer);
			}
		}
		setState(STATE_IDLE);
	}

	private void settle(final View drawer, final float target) {
		if (m_animator != null) {
			m_animator.cancel();
		}
		float start = lp(drawer).offset;
		if (start == target) {
			onSettled(drawer);
			return;
		}
		setState(STATE_SETTLING);
		final ValueAnimator animator = ValueAnimator.ofFloat(start, target);
		animator.setDuration((long) (SETTLE_DURATION * Math.abs(target - start)));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset(drawer, (Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean m_canceled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				m_canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (m_animator == animator) {
					m_animator = null;
				}
				if (!m_canceled) {
					setOffset(drawer, target);
					onSettled(drawer);
				}
			}
		});
		m_animator = animator;
		animator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the sizes of the specs are read, whatever their modes. The support library throws
		// IllegalArgumentException unless both specs are EXACTLY, and also when two drawers claim
		// the same edge.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE && !isDrawerView(child)) {
				continue;
			}
			LayoutParams lp = lp(child);
			int heightSpec = MeasureSpec.makeMeasureSpec(height - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY);
			if (isDrawerView(child)) {
				// No margin is reserved beside the drawer here, so a MATCH_PARENT drawer can cover
				// the whole width. The support library subtracts a 64 dp minimum margin so some
				// content stays visible.
				int widthSpec = getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width);
				child.measure(widthSpec, heightSpec);
			}
			else {
				int widthSpec = MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY);
				child.measure(widthSpec, heightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE && !isDrawerView(child)) {
				continue;
			}
			LayoutParams lp = lp(child);
			if (isDrawerView(child)) {
				positionDrawer(child);
				child.setVisibility(lp.offset > 0.0f ? VISIBLE : INVISIBLE);
			}
			else {
				child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + child.getMeasuredWidth(), lp.topMargin + child.getMeasuredHeight());
			}
		}
	}

	private void positionDrawer(View drawer) {
		LayoutParams lp = lp(drawer);
		int w = drawer.getMeasuredWidth();
		int left = drawerGravity(drawer) == Gravity.LEFT ? -w + (int) (w * lp.offset) : getWidth() - (int) (w * lp.offset);
		drawer.layout(left, lp.topMargin, left + w, lp.topMargin + drawer.getMeasuredHeight());
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		m_insetTop = insets.getSystemWindowInsetTop();
		return insets;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (!isDrawerView(child)) {
			// scrim over the content, as strong as the most open drawer
			float offset = 0.0f;
			for (int i = 0; i < getChildCount(); i++) {
				if (isDrawerView(getChildAt(i))) {
					offset = Math.max(offset, lp(getChildAt(i)).offset);
				}
			}
			if (offset > 0.0f) {
				int alpha = (int) (((SCRIM_COLOR >>> 24) & 0xFF) * offset);
				canvas.drawColor((alpha << 24) | (SCRIM_COLOR & 0xFFFFFF));
			}
		}
		return result;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_statusBarBackground != null && m_insetTop > 0) {
			m_statusBarBackground.setBounds(0, 0, getWidth(), m_insetTop);
			m_statusBarBackground.draw(canvas);
		}
	}

	// drawer under (x, y), or null
	private View drawerAt(float x, float y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (isDrawerView(child) && lp(child).offset > 0.0f && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				return child;
			}
		}
		return null;
	}

	private View openedDrawer() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawerView(child) && lp(child).offset > 0.0f) {
				return child;
			}
		}
		return null;
	}

	// closed drawer whose edge is under x, or null
	private View edgeDrawer(float x) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawerView(child) && lp(child).offset == 0.0f) {
				if (drawerGravity(child) == Gravity.LEFT ? x < m_edgeSize : x > getWidth() - m_edgeSize) {
					return child;
				}
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				m_downX = x;
				m_downY = y;
				m_dragging = false;
				View open = openedDrawer();
				// A touch held on the edge without moving does nothing in this stub. The support
				// library peeks the drawer partway out after a short delay.
				m_dragged = open != null ? open : edgeDrawer(x);
				m_downOffset = m_dragged != null ? lp(m_dragged).offset : 0.0f;
				// a touch on the scrim beside an open drawer belongs to this layout
				return open != null && drawerAt(x, y) == null;
			}
			case MotionEvent.ACTION_MOVE:
				return startDrag(x, y);
			default:
				return false;
		}
	}

	private boolean startDrag(float x, float y) {
		if (!m_dragging && m_dragged != null && m_lockMode == LOCK_MODE_UNLOCKED) {
			float dx = x - m_downX, dy = y - m_downY;
			if (Math.abs(dx) > m_touchSlop && Math.abs(dx) > Math.abs(dy)) {
				m_dragging = true;
				m_downX = x;
				if (m_animator != null) {
					m_animator.cancel();
					m_animator = null;
				}
				m_downOffset = lp(m_dragged).offset;
				setState(STATE_DRAGGING);
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return m_dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onInterceptTouchEvent(event);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (startDrag(x, y)) {
					int w = Math.max(1, m_dragged.getWidth());
					float dx = (x - m_downX) / w;
					float offset = m_downOffset + (drawerGravity(m_dragged) == Gravity.LEFT ? dx : -dx);
					setOffset(m_dragged, Math.max(0.0f, Math.min(1.0f, offset)));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (m_dragging) {
					// Only the offset decides open or closed here, split at half. The support
					// library also uses the release velocity, so a quick flick opens or closes a
					// drawer even short of half.
					settle(m_dragged, lp(m_dragged).offset > 0.5f ? 1.0f : 0.0f);
				}
				else if (event.getActionMasked() == MotionEvent.ACTION_UP && drawerAt(x, y) == null && openedDrawer() != null && m_lockMode != LOCK_MODE_LOCKED_OPEN) {
					closeDrawers();
				}
				m_dragging = false;
				m_dragged = null;
				return true;
			default:
				return true;
		}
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

		public int gravity = Gravity.NO_GRAVITY;
		float offset = 0.0f;
		boolean open = false;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			TypedArray a = c.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_gravity });
			gravity = a.getInt(0, Gravity.NO_GRAVITY);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(int width, int height, int gravity) {
			super(width, height);
			this.gravity = gravity;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}
	}
}
