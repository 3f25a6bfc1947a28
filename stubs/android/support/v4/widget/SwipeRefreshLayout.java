// Stand-in for the support library's SwipeRefreshLayout: a layout whose children fill it. A pull down on the content
// (when canChildScrollUp() says the content is at its top) draws a progress circle that follows the finger between the
// start and end offsets; let go past the end offset, the layout turns refreshing and calls the OnRefreshListener.
// setRefreshing() shows or hides the spinning circle without calling the listener.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

	private static final int CIRCLE_DIAMETER = 40; // dp
	private static final int DEFAULT_END = 64; // dp
	private static final float DRAG_RATE = 0.5f;

	public interface OnRefreshListener {

		void onRefresh();
	}

	private OnRefreshListener m_listener;
	private boolean m_refreshing = false;
	private int[] m_colors = { 0xFF000000 };
	private int m_backgroundColor = 0xFFFAFAFA;
	private int m_startOffset;
	private int m_endOffset;
	private final int m_diameter;
	private final int m_touchSlop;

	private float m_downY;
	private boolean m_beingDragged = false;
	private float m_pull = 0.0f; // 0 .. 1 of the way from start to end offset while pulling

	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF m_oval = new RectF();

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		m_diameter = (int) (CIRCLE_DIAMETER * density);
		m_startOffset = -m_diameter;
		m_endOffset = (int) (DEFAULT_END * density);
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		m_listener = listener;
	}

	public void setColorSchemeColors(int... colors) {
		m_colors = colors != null && colors.length > 0 ? colors.clone() : new int[] { 0xFF000000 };
		invalidate();
	}

	public void setProgressBackgroundColorSchemeColor(int color) {
		m_backgroundColor = color;
		invalidate();
	}

	/**
	 * scale is ignored here. In the support library it makes the circle grow from nothing as it is
	 * pulled in.
	 */
	public void setProgressViewOffset(boolean scale, int start, int end) {
		m_startOffset = start;
		m_endOffset = end;
		invalidate();
	}

	public void setRefreshing(boolean refreshing) {
		if (refreshing != m_refreshing) {
			m_refreshing = refreshing;
			m_pull = 0.0f;
			invalidate();
		}
	}

	public boolean isRefreshing() {
		return m_refreshing;
	}

	// whether the content can still scroll up, so that a pull down scrolls it instead of refreshing
	public boolean canChildScrollUp() {
		View target = getChildCount() > 0 ? getChildAt(0) : null;
		return target != null && target.canScrollVertically(-1);
	}

	private boolean canStartPull() {
		return isEnabled() && !m_refreshing && !canChildScrollUp();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downY = event.getY();
				m_beingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!m_beingDragged && event.getY() - m_downY > m_touchSlop && canStartPull()) {
					m_beingDragged = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_beingDragged = false;
				break;
		}
		return m_beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downY = event.getY();
				m_beingDragged = false;
				return canStartPull();
			case MotionEvent.ACTION_MOVE: {
				float dy = event.getY() - m_downY;
				if (!m_beingDragged && dy > m_touchSlop && canStartPull()) {
					m_beingDragged = true;
				}
				if (m_beingDragged) {
					m_pull = Math.max(0.0f, (dy - m_touchSlop) * DRAG_RATE / distanceToTrigger());
					invalidate();
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				boolean trigger = m_beingDragged && event.getActionMasked() == MotionEvent.ACTION_UP && m_pull >= 1.0f;
				m_beingDragged = false;
				// The circle vanishes at once here when the pull ends below the trigger, and also
				// when setRefreshing(false) ends a refresh. The support library animates it back
				// to the start offset or shrinks it away.
				m_pull = 0.0f;
				invalidate();
				if (trigger) {
					m_refreshing = true;
					if (m_listener != null) {
						m_listener.onRefresh();
					}
				}
				return false;
			}
			default:
				return m_beingDragged;
		}
	}

	private float distanceToTrigger() {
		return Math.max(1, m_endOffset - m_startOffset);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!m_refreshing && m_pull <= 0.0f) {
			return;
		}
		float top = m_refreshing ? m_endOffset : m_startOffset + (m_endOffset - m_startOffset) * Math.min(m_pull, 1.5f);
		float left = (getWidth() - m_diameter) / 2.0f;
		m_oval.set(left, top, left + m_diameter, top + m_diameter);
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setColor(m_backgroundColor);
		canvas.drawOval(m_oval, m_paint);

		float inset = m_diameter / 4.0f;
		m_oval.inset(inset, inset);
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(m_diameter / 16.0f);
		long time = SystemClock.uptimeMillis();
		if (m_refreshing) {
			m_paint.setColor(m_colors[(int) (time / 1000 % m_colors.length)]);
			canvas.drawArc(m_oval, (time % 1000) * 0.36f, 270, false, m_paint);
			postInvalidateOnAnimation();
		}
		else {
			m_paint.setColor(m_colors[0]);
			canvas.drawArc(m_oval, -90, 300 * Math.min(m_pull, 1.0f), false, m_paint);
		}
	}
}
