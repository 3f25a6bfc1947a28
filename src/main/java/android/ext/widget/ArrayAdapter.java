/*
 * List and spinner adapter over two ArrayLists. m_items is the full list that add, insert, remove,
 * sort and clear change. m_results is the list that counts, positions and views are read from.
 * Both start as the same object. Filtering replaces m_results with whatever performFiltering
 * returns, which by default is m_items itself. Each row is inflated from the layout resource at
 * the index given by getItemViewType, then tagged with its item and type so that recycled views
 * can be checked and handed back to recycleView. Mutations notify registered observers while
 * m_notifyOnChange is true.
 */
package android.ext.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.ext.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArrayAdapter<T> implements Filterable, ListAdapter, SpinnerAdapter {

    /**
     * Delegates to the adapter. Android's Filter runs performFiltering on a worker thread and
     * publishResults on the UI thread.
     */
    private static class ArrayFilter extends Filter {

        private ArrayAdapter adapter;


        public ArrayFilter(ArrayAdapter<?> a) {
            adapter = a;
        }


        @Override
        @SuppressWarnings("unchecked")
        protected FilterResults performFiltering(CharSequence constraint) {
            // Always filters the full list rather than the current results, so successive
            // constraints do not narrow each other.
            ArrayList items = adapter.performFiltering(constraint, adapter.m_items);
            FilterResults results = new FilterResults();
            results.values = items;
            results.count = items.size();

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            adapter.publishResults((ArrayList)results.values);
        }

    }


    private DataSetObservable m_observable = new DataSetObservable();

    private boolean m_notifyOnChange = true;

    private Context m_context;
    private ArrayList<T> m_items;
    private ArrayList<T> m_results;
    private LayoutInflater m_inflater;
    private Filter m_filter;

    /**
     * Layout resources indexed by view type; its length is the number of view types.
     */
    private int[] m_resources;


    public ArrayAdapter(Context context, int resource, ArrayList<T> items) { this(context, new int[] { resource } , items); }

    public ArrayAdapter(Context context, int[] resources) { this(context, resources, null); }

    /**
     * A given list is stored by reference and also becomes m_results. Outside changes to it
     * therefore show through without any notification.
     */
    public ArrayAdapter(Context context, int[] resources, ArrayList<T> list) { m_context = context; m_items = list != null ? list : new ArrayList<T>(); m_results = m_items; m_inflater = LayoutInflater.from(context); m_resources = resources; }


    public Context getContext() { return m_context; }

    public LayoutInflater getLayoutInflater() { return m_inflater; }

    public boolean isEmpty() { return getCount() == 0; }

    public int getCount() { return m_results.size(); }

    /**
     * Positions outside 0 to getCount()-1 return null instead of throwing.
     */
    public T getItem(int position) { boolean oob = position < 0 || position >= getCount(); return !oob ? m_results.get(position) : null; }

    /**
     * getPosition returns -1 for an unknown id, and getItem(-1) returns null.
     */
    public T getItem(long id) { return getItem(getPosition(id)); }

    public ArrayList<T> getItems() { return m_results; }

    public ArrayList<T> getAllItems() { return m_items; }

    public int getViewTypeResource(int type) { return m_resources[type]; }

    public int getViewTypeCount() { return m_resources.length; }

    /**
     * -1 means the item is not in m_results. This overload and getItemId(T) return sentinels
     * instead of failing.
     */
    public int getItemViewType(T item) { int position = getPosition(item); return position != -1 ? getItemViewType(position) : -1; }

    public int getItemViewType(int position) { return 0; }

    public long getItemId(T item) { int position = getPosition(item); return position != -1 ? getItemId(position) : Long.MIN_VALUE; }

    public long getItemId(int position) { return position; }

    public int getPosition(T item) { return m_results.indexOf(item); }

    /**
     * Linear scan over the filtered positions. With the default getItemId(position) == position,
     * id 3 maps to position 3 whenever the count exceeds 3.
     */
    public int getPosition(long id) { for (int i = 0, count = getCount(); i < count; ++i) if (getItemId(i) == id) return i; return -1; }

    public boolean hasStableIds() { return false; }

    public boolean isEnabled(int position) { return true; }

    public boolean areAllItemsEnabled() { return true; }

    public boolean isClickable(int position) { return isEnabled(position); }

    public View getDropDownView(int position, View convertView, ViewGroup parent) { return getView(position, convertView, parent); }

    /**
     * Matches by equals. An equal item already in m_items is replaced in place and false is
     * returned; otherwise the item is appended and true is returned.
     */
    public boolean add(T item) { boolean add = m_items.indexOf(item) == -1; if (add) m_items.add(item); else m_items.set(m_items.indexOf(item), item); if (m_notifyOnChange) notifyDataSetChanged(); return add; }

    /**
     * Example: with [A,B,C], insert(A,2) removes A from index 0, giving [B,C]. Because 0 < 2, the
     * index drops to 1, giving [B,A,C] with A still ahead of C, and the call returns false. It
     * returns false only when an existing item moves toward the end.
     */
    public boolean insert(T item, int index) { int _index = m_items.indexOf(item); boolean add = true; if (_index != -1) { m_items.remove(_index); if (_index < index) { --index; add = false; } } m_items.add(index, item); if (m_notifyOnChange) notifyDataSetChanged(); return add; }

    public boolean remove(T item) { boolean found = m_items.remove(item); if (m_notifyOnChange) notifyDataSetChanged(); return found; }

    /**
     * Also resets m_results to m_items, discarding any filter result.
     */
    public void clear() { m_items.clear(); m_results = m_items; if (m_notifyOnChange) notifyDataSetChanged(); }

    /**
     * Sorts the full list in place through performSort. A separate filtered list keeps its order
     * until it is filtered again.
     */
    public void sort(Comparator comp) { performSort(m_items, comp); if (m_notifyOnChange) notifyDataSetChanged(); }


    protected void populateView(int type, View view, int position, T item) { populateView(type, view, item); }

    protected void populateView(int type, View view, T item) { }

    public final View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // The Integer tag is unboxed and compared by value. A recycled view of another type is
        // logged and dropped, so a row is never populated with the wrong layout. Recycled views
        // must carry the view_type tag set below.
        if (convertView != null && (Integer)convertView.getTag(android.ext.R.id.view_type) != type) { Log.w("Invalid recycled view type (" + convertView.getTag(android.ext.R.id.view_type) + " instead of " + type + ")"); convertView = null; }

        View view = convertView == null ? m_inflater.inflate(getViewTypeResource(type), parent, false) : convertView;
        T item = getItem(position);
        populateView(type, view, position, item);

        // Applies only when a subclass makes isClickable differ from isEnabled. The row's own
        // click listener then forwards position and id to the parent, which must be an AdapterView
        // for the cast to succeed.
        if (!isEnabled(position) && isClickable(position)) {
            final AdapterView adapterView = (AdapterView)parent;
            final int _position = position;

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    adapterView.performItemClick(view, _position, getItemId(_position));
                }
            });
        }

        // These tags feed the type check above and the public recycleView.
        view.setTag(item);
        view.setTag(android.ext.R.id.view_type, type);

        return view;
    }

    protected void recycleView(int type, View view, int position, T item) { recycleView(type, view, item); }

    protected void recycleView(int type, View view, T item) { }

    /**
     * No position is known here, so -1 is passed. The item comes from the default tag set in
     * getView.
     */
    public final void recycleView(View view) { recycleView((Integer)view.getTag(android.ext.R.id.view_type), view, -1, (T)view.getTag()); }

    /**
     * Returns the previous value so a caller can restore it after a batch of changes.
     */
    public boolean setNotifyOnChange(boolean notifyOnChange) { boolean oldValue = m_notifyOnChange; m_notifyOnChange = notifyOnChange; return oldValue; }

    public void registerDataSetObserver(DataSetObserver observer) { m_observable.registerObserver(observer); }

    public void unregisterDataSetObserver(DataSetObserver observer) { m_observable.unregisterObserver(observer); }

    public void notifyDataSetChanged() { m_observable.notifyChanged(); }

    public Filter getFilter() { if (m_filter == null) m_filter = new ArrayFilter(this); return m_filter; }

    protected ArrayList<T> performFiltering(CharSequence constraint, ArrayList<T> items) { return items; }

    private void publishResults(ArrayList<T> items) { m_results = items; if (m_notifyOnChange) notifyDataSetChanged(); }

    public void filter(CharSequence constraint) { filter(constraint, null); }

    /**
     * Filters synchronously on the calling thread instead of going through Filter. The listener
     * receives the new result count.
     */
    public void filter(CharSequence constraint, Filter.FilterListener listener) { ArrayList<T> items = performFiltering(constraint, m_items); publishResults(items); if (listener != null) listener.onFilterComplete(items.size()); }

    protected void performSort(ArrayList<T> items, Comparator comp) { Collections.sort(items, comp); }

}
