/*
 * Arranges child views left to right and wraps them onto a new line when the next one would pass
 * the right padding edge, like words in a paragraph. onMeasure measures each child, decides where
 * lines break and records each line's tallest child in m_lineHeights. onLayout repeats the same
 * wrapping walk over the measured sizes and uses those recorded heights to step down from line to
 * line, so it depends on a prior onMeasure. Gaps between children and between lines come from the
 * two spacing fields, which can be set from XML.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solvarex.appygeekchina.R;

public class FlowLayout extends ViewGroup
{
	private int m_horizontalSpacing = 0;
	private int m_verticalSpacing = 0;
	/**
	 * Tallest child height per line, indexed by line number; rebuilt on every onMeasure and read
	 * by onLayout.
	 */
	private int[] m_lineHeights;
	
	public FlowLayout(Context context)
	{
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		
		final int horizontalSpacing, verticalSpacing;
		{
			// Spacing attributes absent from the XML keep the fields' default of 0 pixels.
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout, defStyle, 0);
			horizontalSpacing = a.getDimensionPixelOffset(R.styleable.FlowLayout_android_horizontalSpacing, m_horizontalSpacing);
			verticalSpacing = a.getDimensionPixelOffset(R.styleable.FlowLayout_android_verticalSpacing, m_verticalSpacing);
			a.recycle();
		}
		
		setHorizontalSpacing(horizontalSpacing);
		setVerticalSpacing(verticalSpacing);
	}

	public void setHorizontalSpacing(int horizontalSpacing)
	{
		m_horizontalSpacing = horizontalSpacing;
	}

	public int getHorizontalSpacing()
	{
		return m_horizontalSpacing;
	}

	public void setVerticalSpacing(int verticalSpacing)
	{
		m_verticalSpacing = verticalSpacing;
	}

	public int getVerticalSpacing()
	{
		return m_verticalSpacing;
	}

	private static int[] malloc(int size)
	{
		return new int[size];
	}

	/**
	 * Copies every element of the old array into the new one, so size must be at least
	 * array.length; onMeasure only ever doubles it.
	 */
	private static int[] realloc(int[] array, int size)
	{
		final int[] tmp = new int[size];
		System.arraycopy(array, 0, tmp, 0, array.length);
		return tmp;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int width_spec, height_spec;
		
		width_spec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		height_spec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		
		// When the parent's height mode is not AT_MOST, children are measured with no height limit
		// at all.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.AT_MOST)
			height_spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		
		m_lineHeights = malloc(2); // room for two lines, expanded as needed
		
		int line = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i)
		{
			View child = getChildAt(i);
			
			child.measure(width_spec, height_spec);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			
			// The second pass fixes the width the child chose in the first pass as an exact width;
			// the height constraint is unchanged.
			final int exact_width_spec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
			child.measure(exact_width_spec, height_spec);
			w = child.getMeasuredWidth();
			h = child.getMeasuredHeight();
			
			// Example: a width spec of 300 with 10px padding on each side gives width 280 and a
			// right edge of 290; three 100px children with 10px spacing start at x 10, 120 and
			// 230, and the third would end at 330, so it wraps.
			if (x + w > getPaddingLeft() + width)
			{
				x = getPaddingLeft();
				y += m_lineHeights[line++] + m_verticalSpacing;
				
				if (line >= m_lineHeights.length) // expand array
					m_lineHeights = realloc(m_lineHeights, m_lineHeights.length * 2);
			}
			
			m_lineHeights[line] = Math.max(m_lineHeights[line], h);
			
			x += w + m_horizontalSpacing;
		}

		// UNSPECIFIED sizes the height to the content bottom, which is the last line's top plus
		// its tallest child, plus bottom padding; AT_MOST caps that content bottom at the
		// available height; EXACTLY keeps the parent's size. Width is always the full spec size.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
		{
			width += getPaddingLeft() + getPaddingRight();
			height = y + m_lineHeights[line] + getPaddingBottom();
		}
		else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
		{
			width += getPaddingLeft() + getPaddingRight();
			height = Math.min(y + m_lineHeights[line], getPaddingTop() + height) + getPaddingBottom();
		}
		else // MeasureSpec.EXACTLY
		{
			width += getPaddingLeft() + getPaddingRight();
			height += getPaddingTop() + getPaddingBottom();
		}
		
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int height = b - t;
		int x = getPaddingLeft();
		int y = getPaddingTop();
		
		int childCount = getChildCount();
		for (int i = 0, line = 0; i < childCount; ++i)
		{
			View child = getChildAt(i);
			
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();

			// This matches the break test in onMeasure when the view is laid out at its measured
			// width, because (r - l) minus right padding then equals paddingLeft + width; the line
			// indices into m_lineHeights rely on both walks breaking at the same children.
			if (x + w > width - getPaddingRight())
			{
				x = getPaddingLeft();
				y += m_lineHeights[line++] + m_verticalSpacing;
			}
			
			child.layout(x, y, x + w, y + h);
			
			x += w + m_horizontalSpacing;
		}
	}
}
