/*
 * A transition drawable whose base class cross-fades the first two layers; any further layers are
 * drawn on top unchanged, and everything is clipped to its bounds.
 */
package android.ext.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class LayerDrawable_ extends TransitionDrawable {
    
    public LayerDrawable_ (Drawable[] d) {
        super(d);
    }
    
    @Override
    public boolean setDrawableByLayerId (int id, Drawable d) {
        boolean found = super.setDrawableByLayerId(id, d);
        if (found) {
            // A swapped-in drawable takes the container's visibility with restart set.
            d.setVisible(isVisible(), true);
        }
        return found;
    }
    
    @Override
    public void draw (Canvas canvas) {
        canvas.save();
        canvas.clipRect(getBounds());
        int N = getNumberOfLayers();
        super.draw(canvas);
        for (int i = 2; i < N; i++) {
            getDrawable(i).draw(canvas);
        }
        canvas.restore();
    }
}
