/*
 * Wraps one drawable in a single-layer LayerDrawable and, while started and visible, drives its
 * level from the wall clock so it sweeps from 0 towards 10000 once per duration. Each draw sets
 * the level, draws the layer and invalidates itself again, so frames keep coming until it is
 * stopped or hidden.
 */
package android.ext.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class AnimatedDrawable extends LayerDrawable implements Animatable {
    
    private int m_duration;
    private boolean m_running = false;
    
    public AnimatedDrawable (Drawable d, int duration) {
        super(new Drawable[]{d});
        m_duration = duration;
    }
    
    @Override
    public boolean setVisible (boolean visible, boolean restart) {
        boolean changed =  super.setVisible(visible, restart);
        if (changed || restart) {
            invalidateSelf();
        }
        return changed;
    }
    
    @Override
    public void start () {
        if (!isRunning()) {
            m_running = true;
            invalidateSelf();
        }
    }
    
    @Override
    public void stop () {
        if (isRunning()) {
            m_running = false;
            invalidateSelf();
        }
    }
    
    @Override
    public boolean isRunning () {
        return m_running;
    }
    
    @Override
    public void draw (Canvas canvas) {
        if (isVisible() && isRunning()) {
            // Example with duration 1000 and a clock ending in 250 ms: 10000 * 250 / 1000 gives
            // level 2500; the long multiply keeps the product from overflowing int.
            setLevel((int)(10000L * (System.currentTimeMillis() % m_duration) / m_duration));
            super.draw(canvas);
            invalidateSelf();
        }
    }

}
