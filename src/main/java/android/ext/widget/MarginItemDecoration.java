/*
 * Gives every RecyclerView item the same left, top, right and bottom offsets in pixels, set once
 * at construction.
 */
package android.ext.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Fixed margins around each item of a RecyclerView.
 */
public class MarginItemDecoration extends RecyclerView.ItemDecoration {

	private final int m_left;
	private final int m_top;
	private final int m_right;
	private final int m_bottom;

	public MarginItemDecoration(int left, int top, int right, int bottom) {
		m_left = left;
		m_top = top;
		m_right = right;
		m_bottom = bottom;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Facing margins add up: a top of 4 and a bottom of 4 leave 8 px between vertically
		// stacked items.
		outRect.set(m_left, m_top, m_right, m_bottom);
	}

}
