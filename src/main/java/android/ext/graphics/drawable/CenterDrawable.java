/*
 * Scales one wrapped drawable against the bounds it is given and places it inside them at an
 * adjustable relative position, clipped to those bounds. setBounds works out the child size and
 * the leftover space, and draw shifts the child by that leftover times the fractions from
 * setCenter.
 */
package android.ext.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class CenterDrawable extends LayerDrawable {

    private int m_width;
    private int m_height;
    private int m_type;
    
    private int m_dx;
    private int m_dy;
    
    private float m_cx = 0.5f;
    private float m_cy = 0.5f;

    private final Rect CLIP = new Rect();

    public CenterDrawable (Drawable d, int scaleType, int width, int height) {
        super(new Drawable[]{d});
        m_type = scaleType;
        m_width = width;
        m_height = height;
    }
    
    public CenterDrawable (Drawable d, int scaleType) {
        this(d, scaleType, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    @Override
    public int getIntrinsicWidth () {
        return m_width;
    }
    
    @Override
    public int getIntrinsicHeight () {
        return m_height;
    }
    
    @Override
    public void setBounds (int left, int top, int right, int bottom) {
        CLIP.set(left, top, right, bottom);
        
        int srcWidth = m_width;
        int srcHeight = m_height;
        int dstWidth = right - left;
        int dstHeight = bottom - top;
        
        // 1: fill the bounds and crop, 2: fit inside the bounds
        if (m_type == 1) {
            // Cross-multiplying tests whether the source is proportionally narrower than the
            // bounds without dividing. Example: a 100x50 source in 200x200 bounds gives 20000 <
            // 10000, false, so type 1 becomes 400x200 and crops, and type 2 becomes 200x100. Any
            // other type keeps the intrinsic size.
            if (srcWidth * dstHeight < dstWidth * srcHeight) {
                srcHeight = srcHeight * dstWidth / srcWidth;
                srcWidth = dstWidth;
            } else {
                srcWidth = srcWidth * dstHeight / srcHeight;
                srcHeight = dstHeight;
            }
        } else if (m_type == 2) {
            if (srcWidth * dstHeight < dstWidth * srcHeight) {
                srcWidth = srcWidth * dstHeight / srcHeight;
                srcHeight = dstHeight;
            } else {
                srcHeight = srcHeight * dstWidth / srcWidth;
                srcWidth = dstWidth;
            }
        }
        
        // Leftover space is negative when cropping; a fraction of 0.5 centres, 0 aligns left or
        // top, and 1 aligns right or bottom.
        m_dx = dstWidth - srcWidth;
        m_dy = dstHeight - srcHeight;
        
        // The child stays anchored at the top-left, and the offset is applied only as a canvas
        // translation, so setCenter needs an invalidate but no new bounds.
        super.setBounds(left, top, left + srcWidth, top + srcHeight);
    }
    
    public void setCenter (float cx, float cy) {
        m_cx = cx;
        m_cy = cy;
        invalidateSelf();
    }
    
    @Override
    public void draw (Canvas canvas) {
        canvas.save();
        final int dx = (int)(m_dx * m_cx);
        final int dy = (int)(m_dy * m_cy);
        canvas.clipRect(CLIP);
        canvas.translate(dx, dy);
        super.draw(canvas);
        canvas.restore();
    }
}
