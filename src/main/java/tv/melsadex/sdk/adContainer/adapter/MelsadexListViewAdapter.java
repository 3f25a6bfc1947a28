package tv.melsadex.sdk.adContainer.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.ExpandableAdapterAdContainer;
import tv.melsadex.sdk.adContent.ui.view.AdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.AdapterAdContentVideoView;

/**
 * <p/>
 * This class can be used to wrap an existing {@link BaseAdapter BaseAdapter}
 * in order to populate the listView content with an Ad.
 * It should be used like any other Adapter, as a decorator of an existing custom Adapter in order to add Melsadex support.
 * <p/>
 * The implementation is really simple :
 *
 * <pre>{@code listView.setAdapter(new MelsadexListViewAdapter(this, wrappedBaseAdapter, listView));}</pre>
 * <p/>
 * You need to call {@link #setAdPosition(int) setAdPosition} and {@link #setAdContainer(ExpandableAdapterAdContainer) setAdContainer} in order to take care of the Ad.
 * <p/>
 * Calling {@link #setAdInserted(boolean) setAdInserted}, you will put this in charge to take care of the Ad height.
 * If true, the Ad takes its height at the position given to {@link #setAdPosition(int) setAdPosition}.
 * If false the height will be 1px and there is no space taken.
 */

public class MelsadexListViewAdapter extends BaseAdapter implements SectionIndexer, MelsadexAdapter {

    private final BaseAdapter wrappedAdapter;
    private LayoutInflater inflater;
    /**
     * This defaults to 0, so until setAdPosition is called the ad row sits at position 0.
     */
    private int adPosition;
    private AdapterAdContentVideoView adView;
    private ListView listView;
    private Context context;
    private ExpandableAdapterAdContainer adContainer;
    private boolean adInserted;

    /**
     * Constructs a MelsadexListViewAdapter that wraps a specified {@link BaseAdapter BaseAdapter}
     * .
     *
     * @param context
     * @param wrappedAdapter The {@link BaseAdapter BaseAdapter} to wrap.
     */
    public MelsadexListViewAdapter(Context context, BaseAdapter wrappedAdapter, ListView listView) {
        super();
        this.context = context;
        this.wrappedAdapter = wrappedAdapter;
        this.listView = listView;
        inflater = LayoutInflater.from(context);

        // Not inserted until told, so the configureAdView call below gives the ad view a 1px
        // height.
        adInserted = false;

        adView = (AdapterAdContentVideoView) inflater.inflate(MelsadexRes.getResourceId(this.context, "layout", "melsadex_ad_view_adapter"), null);
        if (adView != null) {
            adView.setId(MelsadexRes.getResourceId(this.context, "id", "melsadex_NativeVideoLayout"));
        }

        // adContainer is still null here, so the first listener registration carries null; getView
        // registers again each time the ad row is built.
        configureAdView(adView);
    }

    /**
     * You need to call this in order to build your custom Adapter, the position param will take care of the position of the Ad
     *
     * @param adPosition the position where to inject the ad
     */
    @Override
    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    /**
     * This parameter needs to be set in order to take care of the Ad movement accordingly of what the position params triggers
     * @param adContainer your {@link tv.melsadex.sdk.adContainer.ExpandableAdapterAdContainer ExpandableAdapterAdContainer}
     */
    @Override
    public void setAdContainer(ExpandableAdapterAdContainer adContainer) {
        this.adContainer = adContainer;
    }

    @Override
    public int getCount() {
        // There is always one extra row, whether or not the ad is inserted.
        return wrappedAdapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == adPosition) {
            // The ad row has no data item, so -1 is returned in its place.
            return -1;
        } else if (position > adPosition) {
            return wrappedAdapter.getItem(position - 1);
        } else {
            return wrappedAdapter.getItem(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (position > adPosition) {
            return wrappedAdapter.getItemId(position - 1);
        } else if (position == adPosition) {
            // The ad row uses its own position as its id.
            return position;
        } else {
            return wrappedAdapter.getItemId(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        // The single ad view is reused for the ad row, and convertView is ignored.
        if (position == adPosition) {
            if (adView == null) {
                adView = (AdapterAdContentVideoView) inflater.inflate(MelsadexRes.getResourceId(context, "layout", "melsadex_ad_view_adapter"), null);
                adView.setId(MelsadexRes.getResourceId(context, "id", "melsadex_NativeVideoLayout"));
            }
            configureAdView(adView);
            itemView = adView;
        } else {
            if (position > adPosition) {
                position = position - 1;
            }
            // While the ad row is off screen and inserted, every non-ad row built sends a detach
            // notice to the container, so it fires repeatedly while scrolling.
            if (adContainer != null && !isAdVisible() && adInserted) {
                adContainer.onAdViewDetached((Bundle) null);
            }

            // A recycled ad view is never handed to the wrapped adapter; it gets null and builds a
            // fresh view.
            if (convertView instanceof AdContentVideoView) {
                itemView = wrappedAdapter.getView(position, null, parent);
            } else {
                itemView = wrappedAdapter.getView(position, convertView, parent);
            }

        }
        return itemView;
    }

    @Override
    public boolean isAdVisible() {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        // Example: with rows 4 to 9 visible, an ad at 6 counts as visible and an ad at 10 does
        // not.
        return (adPosition >= firstVisiblePosition && adPosition <= lastVisiblePosition);
    }

    @Override
    public void setAdInserted(boolean insertionState) {
        adInserted = insertionState;
    }

    public void configureAdView(AdapterAdContentVideoView adapterAdContentVideoView) {

        if (!adInserted) {
            ConsoleLog.d("MelsadexInReadAdapter", "Ad Not inserted, setting default height");
            // AbsListView.LayoutParams are used because the view is a ListView row; the 1px height
            // keeps it in the list without taking space.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.height = 1;
            adapterAdContentVideoView.setLayoutParams(params);
            adapterAdContentVideoView.requestLayout();
        } else {
            ConsoleLog.d("MelsadexInReadAdapter", "Ad inserted");
        }

        adapterAdContentVideoView.setLayoutListener(adContainer, true);
    }

    //Below is common call to the wrapped adapter.

    @Override
    public boolean areAllItemsEnabled() {
        return wrappedAdapter.areAllItemsEnabled();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return wrappedAdapter.getDropDownView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == adPosition) {
            // The ad takes the one extra type that getViewTypeCount adds. Example: a wrapped
            // adapter with types 0 and 1 gives the ad type 2 and a count of 3.
            return wrappedAdapter.getViewTypeCount();
        }
        return wrappedAdapter.getItemViewType(position > adPosition ? position - 1 : position);
    }

    @Override
    public int getViewTypeCount() {
        return wrappedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // This follows the wrapped adapter, so an empty wrapped list reports empty even though
        // getCount returns 1.
        return wrappedAdapter.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        // The ad row's position is not shifted, so it takes the enabled state of the wrapped item
        // at that same index.
        return wrappedAdapter.isEnabled(position > adPosition ? position - 1 : position);
    }

    @Override
    public void notifyDataSetChanged() {
        // Observers are registered on the wrapped adapter (see registerDataSetObserver), so its
        // notification is the one the list receives.
        super.notifyDataSetChanged();
        wrappedAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChangedDelegated() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        wrappedAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetInvalidatedDelegated() {
        notifyDataSetInvalidated();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrappedAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrappedAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getPositionForSection(int section) {
        // Section positions are the wrapped adapter's, without the ad shift. Without a
        // SectionIndexer, these return 0 and an empty array.
        return wrappedAdapter instanceof SectionIndexer ? ((SectionIndexer) wrappedAdapter).getPositionForSection(section) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return wrappedAdapter instanceof SectionIndexer ? ((SectionIndexer) wrappedAdapter).getSectionForPosition(position) : 0;
    }

    @Override
    public Object[] getSections() {
        Object[] sections = new Object[0];
        return wrappedAdapter instanceof SectionIndexer ? ((SectionIndexer) wrappedAdapter).getSections() : sections;
    }
}
