/*
 * Adapts the platform horizontal scroll view to Scrollable by mapping the generic offset, range
 * and extent onto the x axis, and reports each scroll change to an optional listener.
 */
package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalScrollView extends android.widget.HorizontalScrollView implements Scrollable {

    private OnScrollChangedListener m_listener;

    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setScrollOffset(int offset) {
        setScrollX(offset);
    }

    @Override
    public int getScrollOffset() {
        return getScrollX();
    }

    @Override
    public int getScrollRange() {
        // The first child must be attached, and its full width is the range.
        return getChildAt(0).getWidth();
    }

    @Override
    public int getScrollExtent() {
        // Visible width inside the padding: 400 wide with 16 padding per side gives 368.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        m_listener = listener;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Only the new x position is passed on.
        if (m_listener != null)
            m_listener.onScrollChanged(this, l);

        super.onScrollChanged(l, t, oldl, oldt);
    }

}
