/*
 * Adapts an ArrayList to RecyclerView, with view types indexing the layout resource array.
 * Subclasses bind items through bindViewHolder, and unbindViewHolder is called when a holder
 * leaves the window. Each holder listens for its own clicks when isClickable allows and passes the
 * item at its current adapter position to the listener.
 */
package android.ext.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class RecyclerViewArrayAdapter<T> extends RecyclerView.Adapter {

	public static interface OnItemClickListener<T> {
		
		public void onItemClick(View view, T item);
	}

	private Context m_context;
	private LayoutInflater m_inflater;
	private int[] m_resources;
	private ArrayList<T> m_items;

	/**
	 * Starts false, so add and clear send no change notifications until it is set.
	 */
	private boolean m_notifyOnChange = false;
	private OnItemClickListener m_listener = null;

	public RecyclerViewArrayAdapter(Context context, int[] resources, ArrayList<T> objects) {
		m_context = context;
		m_inflater = LayoutInflater.from(context);
		m_resources = resources;
		// A null list becomes a new empty one; otherwise the caller's list is used as the backing
		// store, not a copy.
		m_items = (objects != null) ? objects : new ArrayList<T>();
	}

	public Context getContext() {
		return m_context;
	}

	public void clear() {
        // The count is taken before clearing, so the removed range covers every old item.
        int count = m_items.size();
		m_items.clear();
		if(m_notifyOnChange)
			notifyItemRangeRemoved(0, count);
    }

    public void add(T object) {
        m_items.add(object);
        int index = m_items.size() - 1;
        if(m_notifyOnChange)
        	notifyItemInserted(index);
    }

	public T getItem(int position) {
		boolean oob = position < 0 || position >= getItemCount();
		// Out-of-range positions give null instead of throwing.
		return (!oob) ? m_items.get(position) : null;
	}

    @Override
    public int getItemCount() {
        return m_items.size();
    }

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		// The view type indexes m_resources. Without a getItemViewType override, every type is 0
		// and the first layout is used.
		View view = m_inflater.inflate(m_resources[type], parent, false);
		return new ViewHolder(view);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		T item = getItem(position);
		((ViewHolder) holder).bind(item);
	}
	
	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		((ViewHolder) holder).unbind();
	}

	public boolean isClickable(int position) {
		return true;
	}
	
	public void setOnItemClickListener(OnItemClickListener<T> listener) {
		m_listener = listener;
	}

	protected abstract void bindViewHolder(ViewHolder holder, Object item);
	protected abstract void unbindViewHolder(ViewHolder holder);

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private ViewHolder(View view) {
			super(view);
		}
		
		public View findViewById(int id) {
			// Caches each child lookup in an itemView tag keyed by the id, which must be a
			// resource id as setTag(int, Object) requires. A lookup that finds nothing is repeated
			// on each call.
			View view = (View) itemView.getTag(id);
			if(view == null) {
				view = itemView.findViewById(id);
				itemView.setTag(id, view);
			}
			return view;
		}
		
		private void bind(T item) {
			// The listener is reset on every bind because holders are reused across positions.
			if(isClickable(getAdapterPosition()))
				itemView.setOnClickListener(this);
			else
				itemView.setOnClickListener(null);
			bindViewHolder(this, item);
		}

		private void unbind() {
			unbindViewHolder(this);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View view) {
			if(m_listener != null) {
				int position = getAdapterPosition();
				// Skips clicks while the holder has no position, for example after its item is
				// removed.
				if(position != RecyclerView.NO_POSITION)
					m_listener.onItemClick(view, getItem(position));
			}
		}
	}
}
