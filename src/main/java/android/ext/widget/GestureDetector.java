/*
 * Turns raw touch events, and D-pad keys acting as a pointer, into down, up, drag, click and
 * long-click callbacks on a single listener. A press records its start point. Moves count as a
 * drag only after travelling past the touch slop; after that, each move reports its change since
 * the previous point. A long click is a Runnable posted on the handler at press time and removed
 * on release, cancel, drag start or a new press. If the listener accepts the long click, the
 * release produces no click.
 */
package android.ext.widget;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class GestureDetector
{
	public static interface OnGestureListener
	{
		void onPointerDown(float x, float y);
		void onPointerUp(float x, float y);
		void onPointerDrag(float x, float y, float dx, float dy);
		boolean onPointerLongClick(float x, float y);
		void onPointerClick(float x, float y);
	}
	
	private Handler m_handler;
	private OnGestureListener m_listener;

	/**
	 * The constructor replaces these defaults with the system long-press timeout, FAKE_MOTION
	 * scaled from dp to pixels (12 dp is 24 px at density 2), and the scaled touch slop.
	 */
	private int LONG_CLICK_DELAY = 500;
	private float FAKE_MOTION = 12.0f; // dp
	private float SLOP = 16.0f;

	public GestureDetector(Context context, Handler handler, OnGestureListener listener)
	{
		m_handler = handler != null ? handler : new Handler();

		{
			final ViewConfiguration config = ViewConfiguration.get(context);
		
			LONG_CLICK_DELAY = ViewConfiguration.getLongPressTimeout();
			FAKE_MOTION *= context.getResources().getDisplayMetrics().density;
			SLOP = config.getScaledTouchSlop();
		}
		
		m_listener = listener;
	}
	
	public void setDragSlopEnabled(boolean enabled)
	{
		m_slop = enabled;
	}

	/**
	 * The press start (m_x0, m_y0) feeds the slop test and the long click; (m_x, m_y) is the last
	 * reported point and the base for drag deltas.
	 */
	private float m_x0 = 0, m_y0 = 0;
	private float m_x = 0, m_y = 0;
	private boolean m_drag = false;
	private boolean m_pressed = false;
	private boolean m_cancel = false;
	private boolean m_long = false;
	private boolean m_slop = true;

	private final Runnable LONG_CLICK = new Runnable()
	{
		@Override
		public void run()
		{
			// The timer can fire after a drag has started or the press has ended; both cases are
			// ignored.
			if (!m_drag && m_pressed)
				m_long = m_listener.onPointerLongClick(m_x0, m_y0);
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;
		
		// the drag direction depends on whether the key has a scan code
		final float delta = event.getScanCode() != 0 ? FAKE_MOTION : -FAKE_MOTION;
		
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
			// Each arrow press is reported as a fresh down followed by one drag step of
			// FAKE_MOTION pixels; onKeyUp sends only the up, so no click results.
			m_listener.onPointerDown(-1, -1);
			m_listener.onPointerDrag(-1, -1, 0, delta);
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			m_listener.onPointerDown(-1, -1);
			m_listener.onPointerDrag(-1, -1, 0, -delta);
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			m_listener.onPointerDown(-1, -1);
			m_listener.onPointerDrag(-1, -1, delta, 0);
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			m_listener.onPointerDown(-1, -1);
			m_listener.onPointerDrag(-1, -1, -delta, 0);
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (event.getRepeatCount() > 0)
				return true;
			// Repeats are swallowed, so holding the key keeps a single press alive and lets the
			// long-click timer fire; the synthetic down at (-1, -1) goes through the normal touch
			// path.
			return onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));

		default:
			handled = false;
			break;
		}
		
		return handled;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = true;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			m_listener.onPointerUp(-1, -1);
			break;
			
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1, -1, 0));
			
		default:
			handled = false;
			break;
		}

		return handled;
	}
	
	public float getPointerX()
	{
		return m_x;
	}
	
	public float getPointerY()
	{
		return m_y;
	}
	
	public boolean isPointerPressed()
	{
		return m_pressed;
	}
	
	public boolean onTouchEvent(MotionEvent e)
	{
		final float x = e.getX(), y = e.getY();

		switch (e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// A down with no prior up closes the old press with an up but no click.
				if (m_pressed)
				{
					// missed an UP event
					m_pressed = false;
					m_x = x;
					m_y = y;
					m_listener.onPointerUp(x, y);
					m_handler.removeCallbacks(LONG_CLICK);
				}
				
				m_x = x;
				m_x0 = x;
				m_y = y;
				m_y0 = y;
				m_drag = false;
				m_pressed = true;
				m_cancel = false;
				m_long = false;
				
				m_listener.onPointerDown(x, y);
				m_handler.postDelayed(LONG_CLICK, LONG_CLICK_DELAY);
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				m_cancel = true;
				// fall through
			case MotionEvent.ACTION_UP:
			{
				m_pressed = false;
				m_x = x;
				m_y = y;
				m_listener.onPointerUp(x, y);
				m_handler.removeCallbacks(LONG_CLICK);
				
				// A click fires only when the press never became a drag, was not cancelled, and
				// the listener did not accept a long click.
				if (!m_drag && !m_cancel && !m_long)
					m_listener.onPointerClick(x, y);
				
				m_drag = false;
				m_cancel = false;
				m_long = false;
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				if (!m_drag)
				{
					float dx = x - m_x0, dy = y - m_y0;
					// Slop compares the straight-line distance from the press start; with slop
					// disabled, any move starts a drag.
					if (!m_slop || Math.sqrt(dx * dx + dy * dy) > SLOP)
					{
						m_drag = true;
						m_handler.removeCallbacks(LONG_CLICK);
					}
					// The move that starts a drag emits no callback and leaves m_x, m_y at the
					// press point, so the next drag delta includes the slop distance: a press at x
					// 0 and a move to 20 start the drag, then a move to 25 reports dx 25.
					break;
				}

				final float dx = x - m_x, dy = y - m_y;

				m_x = x;
				m_y = y;

				m_listener.onPointerDrag(x, y, dx, dy);
				break;
			}
		}

		// Every event is reported as consumed, including actions the switch does not handle.
		return true;
	}
}
