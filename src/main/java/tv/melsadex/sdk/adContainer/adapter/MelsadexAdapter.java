package tv.melsadex.sdk.adContainer.adapter;

import tv.melsadex.sdk.adContainer.ExpandableAdapterAdContainer;

/**
 * Implemented by MelsadexListViewAdapter and BaseRecyclerViewAdapter. The Delegated methods pass
 * change notices to or through the wrapped adapter.
 */
public interface MelsadexAdapter {
    void notifyDataSetChangedDelegated();

    void notifyDataSetInvalidatedDelegated();

    void setAdPosition(int adPosition);

    void setAdContainer(ExpandableAdapterAdContainer adContainer);

    boolean isAdVisible();

    /**
     * boolean value telling the adapter if the ad is inserted or not
     * If the ad is not inserted the ad position is replaced by a view with a height of 1px
     *  @param adInserted whether the ad layout takes its place in the list
     */
    void setAdInserted(boolean adInserted);
}
