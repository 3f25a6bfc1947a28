/*
 * Pools discarded views per view type of an ArrayAdapter, using the type stored in each view's
 * view_type tag. recycle pools a view and informs the adapter, obtain returns the oldest pooled
 * view of an index's type or null, and validate rejects a view of the wrong type.
 */
package android.ext.widget;

import android.view.View;

import com.solvarex.appygeekchina.R;

import java.util.ArrayList;

class Recycler {
	
	private ArrayAdapter m_adapter;
	private ArrayList<View>[] m_recyclers;

	@SuppressWarnings("unchecked")
	public Recycler(ArrayAdapter adapter) {
		m_adapter = adapter;
		int count = adapter.getViewTypeCount();
		m_recyclers = new ArrayList[count];
		for(int i = 0; i < count; i++)
			m_recyclers[i] = new ArrayList<View>();
	}

	public void recycle(View view) {
		// The view must carry a view_type tag within the adapter's type count, or the cast or the
		// indexing fails.
		int type = (Integer) view.getTag(R.id.view_type);
		m_recyclers[type].add(view);
		m_adapter.recycleView(type, view, -1, view.getTag());
	}

	public View obtain(int index) {
		int type = m_adapter.getItemViewType(index);
		return m_recyclers[type].isEmpty() ? null : m_recyclers[type].remove(0);
	}

	public View validate(View view, int index) {
		int type = m_adapter.getItemViewType(index);
		return ((Integer) view.getTag(R.id.view_type) != type) ? null : view;
	}
}
