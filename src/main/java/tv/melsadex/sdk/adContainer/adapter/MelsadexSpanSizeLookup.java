package tv.melsadex.sdk.adContainer.adapter;

import android.support.v7.widget.GridLayoutManager;

/**
 * <p/>
 * A {@link android.support.v7.widget.GridLayoutManager.SpanSizeLookup SpanSizeLookup} proxy
 * that lets the ad item take a full row and shifts the positions of the wrapped items after it.
 */
public class MelsadexSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private GridLayoutManager.SpanSizeLookup wrappedLookup;
    /**
     * Fixed at construction, so a new lookup is needed if the ad position changes.
     */
    private int adPosition;
    private GridLayoutManager layoutManager;

    public MelsadexSpanSizeLookup(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup spanSizeLookup, int position) {
        this.wrappedLookup = spanSizeLookup;
        this.adPosition = position;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        if (adPosition == position) {
            // The ad item spans the full row.
            return layoutManager.getSpanCount();
        } else if (adPosition < position) {
            // Example with the ad at 4: position 5 asks the wrapped lookup for 4.
            return wrappedLookup.getSpanSize(position - 1);
        } else {
            return wrappedLookup.getSpanSize(position);
        }
    }

    @Override
    public void invalidateSpanIndexCache() {
        wrappedLookup.invalidateSpanIndexCache();
    }
}
