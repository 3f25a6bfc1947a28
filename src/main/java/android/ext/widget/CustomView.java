/*
 * Sends every touch event, and each key event, to a GestureDetector that calls back into this
 * view's pointer methods. Those methods do nothing here; subclasses override the ones they need.
 * Key events the detector does not consume fall through to View's own handling. The view is made
 * focusable so that it can receive key events.
 */
package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * View that receives its touch and D-pad events as pointer gestures (down, drag, up, click, long click).
 */
public class CustomView extends View implements GestureDetector.OnGestureListener {

	private final GestureDetector m_detector;

	public CustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_detector = new GestureDetector(context, null, this);
		setFocusable(true);
	}

	public boolean isPointerPressed() {
		return m_detector.isPointerPressed();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result alone decides whether the touch is consumed.
		return m_detector.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return m_detector.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return m_detector.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPointerDown(float x, float y) {
	}

	@Override
	public void onPointerUp(float x, float y) {
	}

	@Override
	public void onPointerDrag(float x, float y, float dx, float dy) {
	}

	@Override
	public void onPointerClick(float x, float y) {
	}

	@Override
	public boolean onPointerLongClick(float x, float y) {
		return false;
	}

}
