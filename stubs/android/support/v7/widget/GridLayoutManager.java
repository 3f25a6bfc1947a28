// Stand-in for the support library's GridLayoutManager: lays the items out top to bottom in rows of spanCount spans;
// each item takes SpanSizeLookup.getSpanSize(position) spans (one by default) and starts a new row when it does not fit
// in the current one. Items are as wide as their spans (less decoration offsets and margins) and as high as they
// measure; a row is as high as its highest item.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class GridLayoutManager extends RecyclerView.LayoutManager {

	public static abstract class SpanSizeLookup {

		public abstract int getSpanSize(int position);

		// Column of the item in its row (no cache is kept, so invalidating it does nothing)
		public int getSpanIndex(int position, int spanCount) {
			int size = getSpanSize(position);
			int span = 0;
			for (int i = 0; i < position; i++) {
				int s = getSpanSize(i);
				span += s;
				if (span == spanCount) {
					span = 0;
				} else if (span > spanCount) {
					span = s;
				}
			}
			return span + size <= spanCount ? span : 0;
		}

		// Row of the item
		public int getSpanGroupIndex(int position, int spanCount) {
			int size = getSpanSize(position);
			int span = 0;
			int group = 0;
			for (int i = 0; i < position; i++) {
				int s = getSpanSize(i);
				span += s;
				if (span == spanCount) {
					span = 0;
					group++;
				} else if (span > spanCount) {
					span = s;
					group++;
				}
			}
			return span + size > spanCount ? group + 1 : group;
		}

		public void invalidateSpanIndexCache() {
		}
	}

	private static final class DefaultSpanSizeLookup extends SpanSizeLookup {

		@Override
		public int getSpanSize(int position) {
			return 1;
		}
	}

	private int m_spanCount;
	private SpanSizeLookup m_lookup = new DefaultSpanSizeLookup();

	public GridLayoutManager(Context context, int spanCount) {
		m_spanCount = Math.max(1, spanCount);
	}

	public int getSpanCount() {
		return m_spanCount;
	}

	public void setSpanSizeLookup(SpanSizeLookup lookup) {
		m_lookup = lookup != null ? lookup : new DefaultSpanSizeLookup();
	}

	public SpanSizeLookup getSpanSizeLookup() {
		return m_lookup;
	}

	@Override
	int layoutItems(RecyclerView parent, ArrayList<RecyclerView.ViewHolder> holders, int width) {
		int left = parent.getPaddingLeft();
		int available = Math.max(0, width - parent.getPaddingLeft() - parent.getPaddingRight());
		int y = parent.getPaddingTop();
		int rowHeight = 0;
		int span = 0;
		for (int position = 0; position < holders.size(); position++) {
			RecyclerView.ViewHolder holder = holders.get(position);
			int size = Math.max(1, Math.min(m_spanCount, m_lookup.getSpanSize(position)));
			if (span + size > m_spanCount) {
				y += rowHeight;
				rowHeight = 0;
				span = 0;
			}
			View view = holder.itemView;
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			Rect insets = parent.getItemDecorInsets(view);
			int x0 = left + span * available / m_spanCount;
			int x1 = left + (span + size) * available / m_spanCount;
			int itemWidth = Math.max(0, x1 - x0 - insets.left - insets.right - lp.leftMargin - lp.rightMargin);
			holder.m_widthSpec = View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY);
			holder.m_heightSpec = lp.height >= 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(holder.m_widthSpec, holder.m_heightSpec);
			int itemLeft = x0 + insets.left + lp.leftMargin;
			int itemTop = y + insets.top + lp.topMargin;
			holder.m_rect.set(itemLeft, itemTop, itemLeft + view.getMeasuredWidth(), itemTop + view.getMeasuredHeight());
			rowHeight = Math.max(rowHeight, insets.top + lp.topMargin + view.getMeasuredHeight() + lp.bottomMargin + insets.bottom);
			span += size;
		}
		return y + rowHeight + parent.getPaddingBottom();
	}
}
