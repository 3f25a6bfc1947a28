/*
 * Maps progress over a 2500 ms timeline to an offset that rests at 0, eases up to a peak, holds
 * it, then bounces back down with shrinking swings. The result is scaled so it never exceeds 0.13.
 */
package android.ext.view.animation;

import android.view.animation.Interpolator;

public class BounceInterpolator implements Interpolator {

    public int getDuration() {
        return 2500;
    }

    @Override
    public float getInterpolation(float t) {
        // x is elapsed time in ms for getDuration's 2500. The phases are 0–1000 rest, 1000–1500
        // sine rise, 1500–2000 hold and 2000–2500 decaying bounce. t=0.5 gives x=1250, a local t
        // of 0.5 and sin(π/4)=0.707, returning 0.092.
        float x = t * 2500f;

        float y = 0;
        if (x < 1000f) {
            y = 0;
        } else if (x < 1500f) {
            t = (x - 1000f) / 500f;
            y = (float) Math.sin((Math.PI / 2d) * t);
        } else if (x < 2000f) {
            y = 1f;
        } else if (x < 2500f) {
            t = (x - 2000f) / 500f;
            // |cos(1.5πt)| is zero at t=1/3 and t=1, so the bounce touches 0 once mid-phase, and
            // the (1-t) factor shrinks it to nothing by the end.
            y = (((float) Math.abs(Math.cos(1.5f * Math.PI * t))) * (1f - t));
        } else {
            y = 0f;
        }

        return y * 0.13f;
    }

}
