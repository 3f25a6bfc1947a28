/*
 * Displays a drawable through an image matrix that only scales, and pans by moving the view's own
 * scroll offset rather than translating the matrix. Touch drags, flings from a Scroller, D-pad
 * keys and two-finger pinches all end in updateScroll, which clamps the offset to the scaled
 * content or centres content smaller than the view. Scale changes go through updateScale, which
 * keeps a focal point fixed on screen. computeScroll advances both a running fling and a 200 ms
 * scale animation on each frame. Saved state is expressed relative to the drawable's intrinsic
 * width, and restoring it waits until the view has a width and a drawable.
 */
package android.ext.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Scroller;

import com.solvarex.appygeekchina.R;

public class ZoomImageView extends ImageView_ 
{
	/**
	 * Starting values only: the constructor multiplies this by display density and replaces SLOP
	 * and LONG_CLICK_DELAY with the system touch slop and long-press timeout.
	 */
	private float SCROLL_AMOUNT = 40;
    private float SLOP = 16;
    private int LONG_CLICK_DELAY = 500;

    private Matrix m_matrix;
    private Scroller m_scroller = null;
    private VelocityTracker m_tracker = null;
    
    private float m_scale = 1;
    private float m_minScale = 0;
    private float m_maxScale = Float.MAX_VALUE;
    /**
     * Start and target of the animated scale; m_start is the animation start time, and -1 means no
     * animation is running.
     */
    private float m_srcScale = 1;
    private float m_dstScale = 1;
    private long m_start = -1;
    
    /**
     * m_x0/m_y0 hold where the press or drag began; m_x/m_y hold the last pointer position, so
     * each drag move scrolls by the difference from the previous event.
     */
    private float m_x0, m_y0, m_x, m_y;
    /**
     * Pinch focal point, fixed at the second pointer's down, and the span between the two pointers
     * at the previous event.
     */
    private float m_cx, m_cy, m_span = 0;
    
    private boolean m_drag = false;
    private boolean m_pressed = false;
    private boolean m_long = false;
    
    /**
     * Posted on each press and removed once a drag starts or the press ends; a true result stored
     * in m_long suppresses the click on release.
     */
    private final Runnable LONG_CLICK = new Runnable() {
		public void run() {
			if (!m_drag && m_pressed)
				m_long = performLongClick();
		}
    };
    
    /**
     * Saved state held back until the view has a nonzero width and a drawable.
     */
    private Bundle m_state = null;

    public ZoomImageView(Context context) {
		this(context, null);
	}

    public ZoomImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, R.attr.zoomImageViewStyle);
	}
    
	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        setFocusableInTouchMode(true);
        // MATRIX scale type is what makes setImageMatrix take effect.
        setScaleType(ImageView.ScaleType.MATRIX);
        
        m_matrix = new Matrix();
        m_matrix.setScale(m_scale, m_scale);
        setImageMatrix(m_matrix);

        ViewConfiguration config = ViewConfiguration.get(context);
        SCROLL_AMOUNT *= context.getResources().getDisplayMetrics().density;
        SLOP = config.getScaledTouchSlop();
        LONG_CLICK_DELAY = ViewConfiguration.getLongPressTimeout();
        
        m_scroller = new Scroller(context);
	}

    /**
     * Either applies a waiting saved state or re-clamps via updateScroll(0, 0), which moves larger
     * content to its top-left corner and centres smaller content.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (m_state != null && getWidth() > 0)
            onRestoreInstanceState(m_state);
        else
            updateScroll(0, 0);
    }

    /**
     * Re-applies the current scale so it is clamped into the new range.
     */
    public void setMinScale(float minScale) {
        m_minScale = minScale;
        setScale(m_scale);
    }

    public float getMinScale() {
    	return m_minScale;
    }
    
    public void setMaxScale(float maxScale) {
        m_maxScale = maxScale;
        setScale(m_scale);
    }
    
    public float getMaxScale() {
    	return m_maxScale;
    }

    public void setScale(float scale) {
        // The minimum is applied before the maximum, so if the bounds cross, the maximum wins; the
        // zoom keeps the view centre fixed.
        updateScale(Math.min(Math.max(m_minScale, scale), m_maxScale), getWidth() / 2, getHeight() / 2);
        invalidate();
    }
    
    public float getScale() {
        return m_scale;
    }
    
    /**
     * If the clamped target equals the current scale, nothing is animated.
     */
    public void animateScale(float scale) {
        m_srcScale = m_scale;
        m_dstScale = Math.min(Math.max(m_minScale, scale), m_maxScale);
        
        if (m_srcScale != m_dstScale) {
           	m_start = System.currentTimeMillis();
            invalidate();
        }
    }

    /**
     * Scroll range is the scaled drawable size; the clamping in updateScroll relies on it, and
     * without a drawable it is 0.
     */
    protected int computeHorizontalScrollRange() {
    	Drawable drawable = getDrawable();
    	return drawable != null ? (int) (drawable.getIntrinsicWidth() * m_scale) : 0;
    }
    
    protected int computeVerticalScrollRange() {
    	Drawable drawable = getDrawable();
    	return drawable != null ? (int) (drawable.getIntrinsicHeight() * m_scale) : 0;
    }
    
	private int computeMaxScrollX() {
		return Math.max(computeHorizontalScrollRange() - getWidth(), 0);
	}

	private int computeMaxScrollY() {
		return Math.max(computeVerticalScrollRange() - getHeight(), 0);
	}

	/**
	 * Rescales the scroll offset so the content point under (cx, cy) stays there, e.g. scale 1 to
	 * 2 with scrollX 0 and cx 100 gives sx = 100 * 2 / 1 - 100 = 100.
	 */
	private boolean updateScale(float scale, float cx, float cy) {
        boolean changed = false;
        
        if (scale != m_scale) {
        	float scale0 = m_scale;
            m_scale = scale;

            m_matrix.setScale(scale, scale);
            setImageMatrix(m_matrix);
            
            float sx = (getScrollX() + cx) * scale / scale0 - cx;
            float sy = (getScrollY() + cy) * scale / scale0 - cy;
            updateScroll(sx, sy);
            
            changed = true;
        }
        
        return changed;
    }
	
	/**
	 * When content is smaller than the view, dw is negative and dw / 2 centres it: content 300
	 * wide in a 500-wide view gives dx = -100, leaving 100 px on each side. The return value tells
	 * whether the offset moved, and callers report it as handled.
	 */
	private boolean updateScroll(float sx, float sy) {
		boolean changed = false;
		
        int dw = computeHorizontalScrollRange() - getWidth();
        int dh = computeVerticalScrollRange() - getHeight();
        int dx = (dw > 0 ? Math.min(Math.max(0, (int)sx), dw) : dw / 2);
        int dy = (dh > 0 ? Math.min(Math.max(0, (int)sy), dh) : dh / 2);
        
        if (getScrollX() != dx || getScrollY() != dy) {
        	scrollTo(dx, dy);
        	changed = true;
        }
        
        return changed;
    }
	
	public boolean dispatchKeyEvent(KeyEvent e) {
        boolean handled;
        switch (e.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        	// Any running fling is stopped so the step starts from the current offset; at an edge
        	// nothing moves, so the key-down is reported unhandled, while other D-pad actions are
        	// consumed.
        	if (e.getAction() == KeyEvent.ACTION_DOWN) {
        		if (!m_scroller.isFinished())
        			m_scroller.abortAnimation();
        		
        		float dx = 0;
        		float dy = 0;
        		switch (e.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_UP:
                	dy = -SCROLL_AMOUNT;
                	break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                	dy = SCROLL_AMOUNT;
                	break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                	dx = -SCROLL_AMOUNT;
                	break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                	dx = SCROLL_AMOUNT;
                    break;
                }
                float sx = getScrollX() + dx;
                float sy = getScrollY() + dy;
                handled = updateScroll(sx, sy);
            }
        	else
        		handled = true;
        	break;
        default:
        	handled = super.dispatchKeyEvent(e);
        }
		return handled;
    }

	public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        // A second pointer switches to pinch handling and clears m_pressed, so this gesture ends
        // with no click, long click or fling.
        if (event.getPointerCount() > 1) {
        	m_pressed = false;
        	handled = onMultiTouchEvent(event);
        }
        else {
        	handled = true;
        	float x = event.getX();
        	float y = event.getY();
        	if (m_tracker == null)
        	    m_tracker = VelocityTracker.obtain();

        	m_tracker.addMovement(event);
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            if (!m_scroller.isFinished())
	                m_scroller.abortAnimation();
	 
	            m_x = m_x0 = x;
	            m_y = m_y0 = y;
	            m_drag = false;
	            m_pressed = true;
	            m_long = false;
	 
	            invalidate();
	            
	            postDelayed(LONG_CLICK, LONG_CLICK_DELAY);
	            break;
	        case MotionEvent.ACTION_MOVE:
	            if (m_pressed) {
	            	if (!m_drag) {
		                float dx = x - m_x0;
		                float dy = y - m_y0;
		                boolean edge = m_y0 < SLOP || (getHeight() - m_y0) < SLOP;	// no drag when the touch started at the top or bottom edge
		                
		                // Resetting the origin to the current point makes the drag start from
		                // here, so the content does not jump by the slop distance.
		                if (Math.sqrt(dx * dx + dy * dy) > SLOP && !edge) {
		                	m_x = m_x0 = x;
		                	m_y = m_y0 = y;
		                    m_drag = true;
	
		                    invalidate();
		                    
		                    removeCallbacks(LONG_CLICK);
		                }
	            	}
	            	else {
		                // Finger movement is subtracted, so the content follows the finger.
		                float sx = getScrollX() + (m_x - x);
		                float sy = getScrollY() + (m_y - y);
		                
		                handled = updateScroll(sx, sy);
	
		                m_x = x;
		                m_y = y;
		                
		                invalidate();
	            	}
	            }
	            break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	            // A click fires only for a press that never dragged, did not trigger a long click
	            // and was not canceled.
	            if (m_pressed) {
	            	if (m_drag) {
		                m_tracker.computeCurrentVelocity(1000);
		                // Velocity in px per second, damped to 75% and negated for fling because
		                // the scroll offset moves opposite to the finger.
		                int vx = (int) (m_tracker.getXVelocity() * 0.75f);
		                int vy = (int) (m_tracker.getYVelocity() * 0.75f);
		                if (vx != 0 || vy != 0) {
			                int max_x = computeMaxScrollX();
			                int max_y = computeMaxScrollY();
					        m_scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, max_x, 0, max_y);
		                }
	            	}
	            	else if (!m_long && event.getAction() != MotionEvent.ACTION_CANCEL)
        				performClick();
	            }
        		m_drag = false;
        		m_pressed = false;
	            
	            invalidate();
	            
	            removeCallbacks(LONG_CLICK);
	            
	            // The tracker is recycled at the end of each gesture and obtained again on the
	            // next event.
	            m_tracker.recycle();
	            m_tracker = null;
	            break;
	        }
        }

        return handled;
	}

	private static float dist(float x1, float y1, float x2, float y2) {
		return (float)Math.hypot(x2 - x1, y2 - y1);
	}
	
	private boolean onMultiTouchEvent(MotionEvent event) {
		boolean handled = false;
        if (event.getPointerCount() >= 2) {
        	float x1 = event.getX(0);
        	float y1 = event.getY(0);
        	float x2 = event.getX(1);
        	float y2 = event.getY(1);
        	
    		switch (event.getAction() & MotionEvent.ACTION_MASK) {
    		case MotionEvent.ACTION_POINTER_DOWN:
    			m_cx = (x1 + x2) / 2;
    			m_cy = (y1 + y2) / 2;
                m_span = dist(x1, y1, x2, y2);
    			break;
    		case MotionEvent.ACTION_POINTER_UP:
    			// Pinch moves do not clamp, so on release this animates any out-of-range scale
    			// back into bounds, e.g. min 1 pinched to 0.6 returns to 1 over 200 ms.
    			animateScale(m_scale);
    			
    			break;
    		case MotionEvent.ACTION_MOVE:
    			float span = dist(x1, y1, x2, y2);
    			// Scales by the ratio of the new span to the previous one, e.g. 100 to 110 px
    			// multiplies the scale by 1.1, around the midpoint recorded at pointer-down.
    			updateScale(m_scale * span / m_span, m_cx, m_cy);
    			invalidate();
    			m_span = span;
    			break;
    		}
    		handled = true;
        }
    	
    	return handled;
	}

	public void computeScroll() {
        boolean invalidate = false;
        
        if (!m_scroller.isFinished()) {
            m_scroller.computeScrollOffset();
            float sx = m_scroller.getCurrX();
            float sy = m_scroller.getCurrY();
            
            updateScroll(sx, sy);
            
            invalidate = true;
        }
        
        if (m_start != -1) {
        	long now = System.currentTimeMillis();
        	// Linear progress over 200 ms: after 100 ms step is 0.5, so the scale is halfway
        	// between source and target.
        	float step = (now - m_start) / 200.0f;
        	if (step > 1.0f)
        		step = 1.0f;
    		
    		float scale = m_srcScale + (m_dstScale - m_srcScale) * step;
    		updateScale(scale, getWidth() / 2, getHeight() / 2);
    		
    		// The last frame lands exactly on the target and ends the animation; otherwise another
    		// frame is requested.
    		if (step == 1.0f)
    			m_start = -1;
    		else
    			invalidate = true;
        }
        
        if (invalidate)
        	ViewCompat.postInvalidateOnAnimation(this);
    }
	
    public void onSaveInstanceState(Bundle state) {
    	Drawable drawable = getDrawable();
    	float factor = drawable != null ? drawable.getIntrinsicWidth() : 1.0f;
    	
        // Stores scale as the displayed width in px, or 0 at or below the minimum and MAX_VALUE at
        // or above the maximum, so restoring picks the bounds again.
        state.putFloat("scale", m_scale < m_maxScale ? (m_scale <= m_minScale ? 0.0f : m_scale * factor) : Float.MAX_VALUE);
        float sx = getScrollX() + getWidth() / 2;
        float sy = getScrollY() + getHeight() / 2;
        // Stores the view-centre content point as a fraction of the scaled image width for both
        // axes, e.g. scrollX 100, view width 400, scale 0.5, intrinsic width 1000 gives 300 / 500
        // = 0.6.
        state.putFloat("scrollX", sx / (m_scale * factor));
        state.putFloat("scrollY", sy / (m_scale * factor));
    }
    
    public void onRestoreInstanceState(Bundle state) {
        if (getWidth() == 0 || getDrawable() == null)
            m_state = state;
        else {
        	m_state = null;
        	Drawable drawable = getDrawable();
        	float factor = drawable != null ? drawable.getIntrinsicWidth() : 1.0f;
        	
            float scale = state.getFloat("scale");
            // The 0 and MAX_VALUE markers go to setScale unchanged and are clamped to the minimum
            // or maximum.
            if (scale != 0.0f && scale != Float.MAX_VALUE)
            	scale /= factor;
            setScale(scale);
            
            float sx = state.getFloat("scrollX");
            float sy = state.getFloat("scrollY");
            // Inverse of the saved fraction, placing the same image point at the view centre.
            updateScroll(m_scale * factor * sx - getWidth() / 2, m_scale * factor * sy - getHeight() / 2);
        }
    }
}
