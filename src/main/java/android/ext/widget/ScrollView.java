/*
 * Adapts the platform vertical scroll view to the Scrollable interface. The offset maps to the
 * vertical scroll position, the range to the height of the first child, and the extent to the view
 * height inside its vertical padding. Scroll changes go to an optional listener before the base
 * class handles them.
 */
package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView implements Scrollable
{
	private OnScrollChangedListener m_listener;
	
	public ScrollView(Context context)
	{
		super(context);
	}

	public ScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setScrollOffset(int offset)
	{
		setScrollY(offset);
	}

	@Override
	public int getScrollOffset()
	{
		return getScrollY();
	}

	@Override
	public int getScrollRange()
	{
		// Requires a child at index 0. A vertical scroll view hosts one child, so that child's
		// height is the full content height.
		return getChildAt(0).getHeight();
	}

	@Override
	public int getScrollExtent()
	{
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener)
	{
		m_listener = listener;
	}
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Only the new vertical position t is passed on; the horizontal and old positions are
		// dropped.
		if (m_listener != null)
			m_listener.onScrollChanged(this, t);
		
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
