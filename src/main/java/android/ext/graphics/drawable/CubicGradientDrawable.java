/*
 * Builds a GradientDrawable whose colour stops follow a cubic ease-out curve between two colours,
 * by default from mostly opaque black to transparent over 16 stops, for a softer fade than a
 * two-colour gradient. The default stop array is computed once and shared, and the other
 * constructors compute their own stops.
 */
package android.ext.graphics.drawable;

import android.ext.util.Config;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class CubicGradientDrawable extends GradientDrawable {
    
    private static final int[] DEFAULT_COLORS = computeColors(0xCC000000, 0x00000000, 16);
    
    public CubicGradientDrawable (Orientation orientation) {
        super(orientation, DEFAULT_COLORS);
    }
    
    public CubicGradientDrawable (Orientation orientation, int numStops) {
        this(orientation, 0xCC000000, 0x00000000, numStops);
    }
    
    public CubicGradientDrawable (Orientation orientation, int startColor, int endColor, int numStops) {
        super(orientation, computeColors(startColor, endColor, numStops));
    }
    
    @Override
    public void setAlpha (int alpha) {
        if (Config.API_LEVEL <= 18) {
            setGradientType(GradientDrawable.LINEAR_GRADIENT);
        }
        super.setAlpha(alpha);
    }
    
    private static int[] computeColors (int startColor, int endColor, int numStops) {
        int[] colors = new int[numStops];
        final int a1 = Color.alpha(startColor);
        final int r1 = Color.red(startColor);
        final int g1 = Color.green(startColor);
        final int b1 = Color.blue(startColor);
        final int a2 = Color.alpha(endColor);
        final int r2 = Color.red(endColor);
        final int g2 = Color.green(endColor);
        final int b2 = Color.blue(endColor);
        for (int i = 0; i < numStops; i++) {
            // x runs from 1 down to 0 across the stops, and 1 - x cubed rises fast and then
            // flattens. Example with 16 stops: stop 5 gives x = 1 - 5/15 = 0.667, cubed 0.296,
            // blend 0.704, so about 70% of the way to the end colour, with each channel
            // interpolated separately.
            float x = 1 - (float)i / (numStops - 1);
            x = 1 - x * x * x;
            int a = (int)(a1 + (a2 - a1) * x);
            int r = (int)(r1 + (r2 - r1) * x);
            int g = (int)(g1 + (g2 - g1) * x);
            int b = (int)(b1 + (b2 - b1) * x);
            colors[i] = Color.argb(a, r, g, b);
        }
        return colors;
    }
}
