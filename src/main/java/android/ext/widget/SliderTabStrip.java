/*
 * Builds a horizontal strip of tabs inflated into one inner LinearLayout. Clicking a tab selects
 * it, which fades the other tabs and notifies the listener. An indicator bar and underline are
 * drawn under the tab at m_index, slid toward the next tab by the fraction m_offset. scrollToChild
 * sets that position and scrolls the strip to match. Before attach() is called, setCurrentTab
 * calls scrollToChild itself; afterwards only outside calls do. When the strip is not scrollable,
 * all tabs are measured to equal widths.
 */
package android.ext.widget;

import android.content.Context;
import android.ext.content.res.ResourcesUtils;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SliderTabStrip extends HorizontalScrollView implements View.OnClickListener
{
	private LinearLayout m_layout;
	private LayoutInflater m_inflater;
	
	private final Paint paint;
	/**
	 * Once attach() sets this, setCurrentTab stops scrolling and the strip position comes only
	 * from outside scrollToChild calls.
	 */
	private boolean m_attached = false;
    /**
     * m_index and m_offset mark where the indicator sits: a tab index plus a fraction from 0
     * toward the next tab. scrollToChild sets them and removeAllTabs resets them.
     */
    private int m_index = 0;
    private float m_offset = 0;

	/**
	 * Pixels subtracted from the scroll position so a selected tab is not flush with the left
	 * edge. The first tab at offset 0 gets no shift.
	 */
	private int m_itemShift;
	private int m_indicatorColor;
	private int m_indicatorHeight;
	private int m_underlineColor;
	private int m_underlineHeight;
	private float m_unselectedAlpha;

	/**
	 * Stays -1 until a tab is chosen. It is separate from m_index and only drives tab alpha and
	 * the listener.
	 */
	private int m_selected = -1;
	private boolean m_scrollable = false;
	private OnTabChangeListener m_listener;
	
	public SliderTabStrip(Context context)
	{
		this(context, null);
	}
	
	public SliderTabStrip(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		paint = new Paint();
		
		m_layout = new LinearLayout(context);
		m_layout.setOrientation(LinearLayout.HORIZONTAL);
		m_layout.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(m_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		m_inflater = LayoutInflater.from(context);
		
		m_itemShift = context.getResources().getDimensionPixelSize(android.ext.R.dimen.tab_item_shift);
		m_indicatorColor = ResourcesUtils.getColor(context, android.ext.R.attr.tabIndicator);
		m_indicatorHeight = context.getResources().getDimensionPixelSize(android.ext.R.dimen.tab_indicator_height);
		// Keeps the indicator's RGB and forces alpha to 0x80, for example 0xFF2196F3 becomes
		// 0x802196F3.
		m_underlineColor = (m_indicatorColor & 0x00FFFFFF) | 0x80000000;
		m_underlineHeight = context.getResources().getDimensionPixelSize(android.ext.R.dimen.tab_underline_height);

		TypedValue value = new TypedValue();
		// The resource holds a float, so the value is resolved into a TypedValue and read with
		// getFloat.
		context.getResources().getValue(android.ext.R.dimen.tab_unselected_alpha, value, true);
		m_unselectedAlpha = value.getFloat();
		
		// Stretches the inner layout to the strip width when the tabs together are narrower than
		// the strip.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
	}

	public void addTextTab(String str)
	{
		addTab(str, null);
	}
	
	public void addIconTab(Drawable icon)
	{
		addTab(null, icon);
	}
	
	private void addTab(String str, Drawable icon)
	{
		View view = m_inflater.inflate(android.ext.R.layout.tab_item, m_layout, false);
		view.setFocusable(true);
		view.setOnClickListener(this);

		if (str != null)
		{
			TextView text = (TextView)view.findViewById(android.ext.R.id.label);
			text.setText(str);
			text.setVisibility(View.VISIBLE);
		}
		
		if (icon != null)
		{
			ImageView image = (ImageView)view.findViewById(android.ext.R.id.icon);
			image.setImageDrawable(icon);
			image.setVisibility(View.VISIBLE);
		}

		// Checked before the tab is added, so a count of 0 means this is the first tab. The first
		// tab has no tab before it to divide from, so its divider is hidden.
		if (getTabCount() == 0)
			view.findViewById(android.ext.R.id.divider).setVisibility(GONE);
		
		m_layout.addView(view);
	}
	
	public void removeAllTabs()
	{
		m_layout.removeAllViews();
		m_index = 0;
		m_offset = 0;
	}
	
	public int getTabCount()
	{
		return m_layout.getChildCount();
	}
	
	public void setCurrentTab(int index)
	{
		// A repeated index is ignored, so calling setCurrentTab(2) twice notifies the listener
		// once.
		if (m_selected != index)
		{
			m_selected = index;
			
			// When not attached, the strip jumps straight to the chosen tab with no fraction.
			if (!m_attached)
				scrollToChild(index, 0);
			
			if (m_listener != null)
				m_listener.onTabChanged(index);
		}
	}

	public int getCurrentTab()
	{
		return m_selected;
	}
	
	public void setScrollable(boolean scrollable)
	{
		m_scrollable = scrollable;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (!m_scrollable)
		{
			// Padding is subtracted so the tabs share only the inner width.
			int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
			
			int childCount = m_layout.getChildCount();
			for (int i = 0; i < childCount; ++i)
			{
				View child = m_layout.getChildAt(i);
				// Integer division, so with width 362 and 4 tabs each gets 90 px and 2 px are
				// unused. With no tabs the loop never runs, so no division takes place.
				child.getLayoutParams().width = width / childCount;
			}
		}
		
		// The widths must be written into the layout params before the base measure reads them.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void dispatchDraw(Canvas canvas)
	{
		int childCount = m_layout.getChildCount();
		for (int i = 0; i < childCount; ++i)
		{
			View child = m_layout.getChildAt(i);
			// Alpha is reapplied on every draw, so a change of m_selected shows on the next
			// invalidate.
			child.setAlpha(i == m_selected ? 1.0f : m_unselectedAlpha);
		}
		
		super.dispatchDraw(canvas);

		// With no tabs, getChildAt(m_index) would return null, so the indicator is skipped.
		if (getTabCount() > 0)
			onDrawIndicator(canvas, m_index, m_offset);
	}
	
	private void onDrawIndicator(Canvas canvas, int index, float offset)
	{
		View tab = m_layout.getChildAt(index);
		
		float x1 = tab.getLeft();
		float x2 = tab.getRight();
		
		// Interpolates toward the next tab. For a tab at 0..100, a next tab at 100..220 and offset
		// 0.5, the bar spans 50..160. On the last tab the offset is ignored.
		if ((offset > 0) && (index < getTabCount() - 1))
		{
			tab = m_layout.getChildAt(index + 1);
			x1 += (tab.getLeft() - x1) * offset;
			x2 += (tab.getRight() - x2) * offset;
		}
			
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		
		int height = getHeight();
		// The indicator fills the band from height - m_indicatorHeight up to the underline. The
		// underline then fills the bottom m_underlineHeight pixels, and both span x1..x2.
		float y1 = height - m_indicatorHeight;
		float y2 = height - m_underlineHeight;
		paint.setColor(m_indicatorColor);
		canvas.drawRect(x1, y1, x2, y2, paint);

		y1 = height - m_underlineHeight;
		y2 = height;
		paint.setColor(m_underlineColor);
		canvas.drawRect(x1, y1, x2, y2, paint);
	}

	/**
	 * Switches scrolling to outside control and returns this so the call can be chained.
	 */
	SliderTabStrip attach()
	{
		m_attached = true;
		return this;
	}
	
	void scrollToChild(int index, float offset)
	{
		// Normalises a negative fraction onto the previous tab, so index 3 with offset -0.25
		// becomes index 2 with 0.75. At index 0 a negative offset is kept.
		if ((index > 0) && (offset < 0))
		{
			index--;
			offset += 1.0f;
		}
		View tab = m_layout.getChildAt(index);
		// An out-of-range index gives null from getChildAt, and then nothing changes.
		if (tab != null)
        {
            m_index = index;
            m_offset = offset;

			// For a tab with left 200, width 100 and offset 0.5, scrollX is 250 minus m_itemShift.
			int scrollX = (int)(tab.getLeft() + tab.getWidth() * offset);
			if ((index > 0) || (offset > 0))
				scrollX -= m_itemShift;
			
			scrollTo(scrollX, 0);
			// Forces a redraw so dispatchDraw paints the indicator at the new m_index and
			// m_offset.
			invalidate();
		}
	}

	@Override
	public void onClick(View view)
	{
		// The clicked view is one of the inflated tabs, so its child index is the tab index.
		int index = m_layout.indexOfChild(view);
		setCurrentTab(index);
	}

	public void setOnTabChangeListener(OnTabChangeListener listener)
	{
		m_listener = listener;
	}
	
	public interface OnTabChangeListener
	{
		public void onTabChanged(int index);
	}
}
