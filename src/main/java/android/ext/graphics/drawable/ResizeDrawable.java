/*
 * Wraps one drawable and reports the given width and height as its intrinsic size, so layouts
 * measure it at that size while the child is drawn to whatever bounds are set.
 */
package android.ext.graphics.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class ResizeDrawable extends LayerDrawable {

    private int m_width;
    private int m_height;

    public ResizeDrawable (Drawable d, int width, int height) {
        super(new Drawable[]{d});
        m_width = width;
        m_height = height;
    }

    @Override
    public int getIntrinsicWidth () {
        return m_width;
    }
    
    @Override
    public int getIntrinsicHeight () {
        return m_height;
    }
}
