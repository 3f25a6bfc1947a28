/*
 * Animation that moves and fades a view at the same time. The constructor stores a type and value
 * for each end of X and Y plus start and end alpha. initialize resolves these to pixels through
 * resolveSize, and applyTransformation interpolates translation and alpha linearly on each frame,
 * so initialize must run first or every position stays 0.
 */
package android.ext.view.animation;

import android.graphics.Rect;
import android.view.animation.Transformation;

public class TranslateAnimationEx extends AnimationEx {

    private int m_fromXType;
    private int m_toXType;
    private float m_fromXValue;
    private float m_toXValue;
    private int m_fromYType;
    private int m_toYType;
    private float m_fromYValue;
    private float m_toYValue;
    private float m_fromAlpha;
    private float m_toAlpha;

    /**
     * Pixel positions resolved in initialize from the typed values above.
     */
    private float m_fromX;
    private float m_toX;
    private float m_fromY;
    private float m_toY;

    public TranslateAnimationEx(int fromXType, float fromXValue, int toXType, float toXValue,
            int fromYType, float fromYValue, int toYType, float toYValue, float fromAlpha, float toAlpha) {
        m_fromXType = fromXType;
        m_fromXValue = fromXValue;
        m_toXType = toXType;
        m_toXValue = toXValue;
        m_fromYType = fromYType;
        m_fromYValue = fromYValue;
        m_toYType = toYType;
        m_toYValue = toYValue;
        m_fromAlpha = fromAlpha;
        m_toAlpha = toAlpha;
    }

    @Override
    public void initialize(Rect rect, Rect parentRect, int screenWidth, int screenHeight) {
        // resolve X
        m_fromX = resolveSize(m_fromXType, m_fromXValue, 0, rect.width(), 0, parentRect.width(), screenWidth);
        m_toX = resolveSize(m_toXType, m_toXValue, 0, rect.width(), 0, parentRect.width(), screenWidth);

        // resolve Y
        m_fromY = resolveSize(m_fromYType, m_fromYValue, 0, rect.height(), 0, parentRect.height(), screenHeight);
        m_toY = resolveSize(m_toYType, m_toYValue, 0, rect.height(), 0, parentRect.height(), screenHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float x = m_fromX + (m_toX - m_fromX) * interpolatedTime;
        float y = m_fromY + (m_toY - m_fromY) * interpolatedTime;
        // setTranslate replaces the matrix instead of concatenating, so each frame sets an
        // absolute offset; from 0 to 200 at time 0.25 gives x=50.
        t.getMatrix().setTranslate(x, y);

        // Alpha follows the same linear formula, so going from 1 to 0 at time 0.25 gives 0.75.
        float alpha = m_fromAlpha + (m_toAlpha - m_fromAlpha) * interpolatedTime;
        t.setAlpha(alpha);
    }

}
