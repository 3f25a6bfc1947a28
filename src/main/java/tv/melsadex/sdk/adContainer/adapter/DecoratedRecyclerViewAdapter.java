/*
 * Wraps an existing RecyclerView adapter so that the ad-slot logic of BaseRecyclerViewAdapter sits
 * in front of it. Each onOn/onGet hook forwards to the wrapped adapter, and the position it
 * receives has already been shifted past the ad slot by the base class. Data-set observers and the
 * stable-id setting go to the wrapped adapter. notifyDataSetChangedDelegated raises
 * notifyDataSetChanged on the wrapped adapter, while the invalidated variant does nothing.
 */
package tv.melsadex.sdk.adContainer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import tv.melsadex.sdk.adContainer.ExpandableAdapterAdContainer;

/**
 * <p/>
 * This class can be used to wrap an existing {@link android.support.v7.widget.RecyclerView.Adapter Adapter}
 * in order to populate the RecyclerView content with an Ad.
 */
public class DecoratedRecyclerViewAdapter extends BaseRecyclerViewAdapter<RecyclerView.ViewHolder> {

    /**
     * The adapter whose items fill every non-ad position; it is set once, in the constructor.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter;

    /**
     * Constructs a DecoratedRecyclerViewAdapter that wraps a specified {@link android.support.v7.widget.RecyclerView.Adapter Adapter}
     * .
     *
     * @param adContainer    Your {@link ExpandableAdapterAdContainer ExpandableAdapterAdContainer}
     * @param wrappedAdapter The {@link android.support.v7.widget.RecyclerView.Adapter Adapter} to wrap.
     */
    public DecoratedRecyclerViewAdapter(ExpandableAdapterAdContainer adContainer, RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter) {
        super();
        // The container goes to the base class, which hands it to the ad view's layout listener
        // when the ad row is bound.
        setAdContainer(adContainer);
        this.wrappedAdapter = wrappedAdapter;
    }

    @Override
    public void notifyDataSetChangedDelegated() {
        wrappedAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidatedDelegated() {
        // do nothing
    }

    @Override
    public long onGetItemId(int position) {
        // The position arrives already shifted: with adPosition 2, list position 5 comes in as 4.
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public int onGetItemCount() {
        return wrappedAdapter.getItemCount();
    }

    @Override
    public int onGetItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public void onOnViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        wrappedAdapter.onViewAttachedToWindow(viewHolder);
    }

    @Override
    public void onOnViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        wrappedAdapter.onViewDetachedFromWindow(viewHolder);
    }

    @Override
    public RecyclerView.ViewHolder onOnCreateViewHolder(ViewGroup parent, int viewType) {
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onOnBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only non-ad rows reach this method; rows after the ad slot have already had one
        // subtracted by the base class.
        wrappedAdapter.onBindViewHolder(viewHolder, position);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        wrappedAdapter.setHasStableIds(hasStableIds);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // The RecyclerView's observer is registered on the wrapped adapter, so change events must
        // be raised on the wrapped adapter, as notifyDataSetChangedDelegated does.
        wrappedAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        wrappedAdapter.unregisterAdapterDataObserver(observer);
    }
}
