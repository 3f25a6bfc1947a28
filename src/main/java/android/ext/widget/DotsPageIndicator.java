/*
 * Draws a centered row of setDotsCount dots. The dot at setDotsIndex is drawn opaque and the
 * others faded. The radius (3 dp) and spacing (8 dp) are fixed in the constructor, and the paint
 * takes the theme's primary text color. A count change requests a new layout, because the measured
 * width depends on the count; an index change only redraws.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one a page, the current page's dot opaque and the others faded.
 */
public class DotsPageIndicator extends View {

	private static final int SELECTED_ALPHA = 255;
	private static final int UNSELECTED_ALPHA = 96;

	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float m_radius;
	private final float m_spacing;

	private int m_count = 0;
	private int m_index = 0;

	public DotsPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		m_radius = 3 * density;
		m_spacing = 8 * density;
		// the theme's primary text color
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		m_paint.setColor(a.getColor(0, Color.WHITE));
		a.recycle();
	}

	public void setDotsCount(int count) {
		if (count != m_count) {
			m_count = count;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * An index outside 0 to count-1 leaves every dot faded.
	 */
	public void setDotsIndex(int index) {
		if (index != m_index) {
			m_index = index;
			invalidate();
		}
	}

	private float getDotsWidth() {
		// n dots plus n-1 gaps, e.g. 3 dots at density 1: 3*6 + 2*8 = 34 px. A count of zero takes
		// no width.
		return m_count > 0 ? m_count * 2 * m_radius + (m_count - 1) * m_spacing : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) Math.ceil(getDotsWidth()) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * m_radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = m_paint.getColor();
		// dots centered in the space inside the padding
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - getDotsWidth()) / 2 + m_radius;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < m_count; i++) {
			// Scales the alpha by the color's own alpha, e.g. a color alpha of 128 gives
			// 96*128/255 = 48 for the faded dots.
			m_paint.setAlpha((i == m_index ? SELECTED_ALPHA : UNSELECTED_ALPHA) * (color >>> 24) / 255);
			canvas.drawCircle(x, y, m_radius, m_paint);
			x += 2 * m_radius + m_spacing;
		}
		// setAlpha overwrote the paint's alpha; this restores the theme color for the next draw.
		m_paint.setColor(color);
	}

}
