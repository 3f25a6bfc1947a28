/*
 * Inverts an interpolator's output as 1 minus its value, falling back to the raw input when none
 * is wrapped, so a forward curve runs backward.
 */
package android.ext.view.animation;

import android.view.animation.Interpolator;

public class ReverseInterpolator implements Interpolator {

    private Interpolator m_interpolator;

    public ReverseInterpolator() {
        this(null);
    }

    public ReverseInterpolator(Interpolator interpolator) {
        m_interpolator = interpolator;
    }

    @Override
    public float getInterpolation(float input) {
        // A wrapped value of 0.25 gives 0.75; with nothing wrapped, input 0 maps to 1 and input 1
        // maps to 0.
        return 1f - (m_interpolator != null ? m_interpolator.getInterpolation(input) : input);
    }

}
