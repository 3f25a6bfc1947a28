package tv.melsadex.sdk.adContainer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.AdMovedListener;
import tv.melsadex.sdk.adContainer.ExpandableAdapterAdContainer;
import tv.melsadex.sdk.adContent.ui.view.AdapterAdContentVideoView;

/**
 * An abstract class you need to extend and instantiate in order to implement a RecyclerView with an Ad
 *
 * <p/>
 * You override all of the onAbstract methods as if you were doing it directly for {@link RecyclerView.Adapter RecyclerView.Adapter}
 * <p/>
 * You call {@link #setAdContainer(ExpandableAdapterAdContainer) setAdContainer} with the {@link ExpandableAdapterAdContainer ExpandableAdapterAdContainer} in order to be notified of the Ad events
 * from your Adapter.
 * <p/>
 * Calling {@link #setAdInserted(boolean) setAdInserted}, you will put this in charge to take care of the Ad height.
 * If true, the Ad takes its height at the position given to {@link #setAdPosition(int) setAdPosition}.
 * If false the height will be 1px and there is no space taken.
 */
public abstract class BaseRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements MelsadexAdapter {
    /**
     * An Integer, so null means no ad: positions pass straight through and the item count is
     * unchanged.
     */
    private Integer adPosition;
    private ExpandableAdapterAdContainer adContainer;
    private boolean adInserted;
    private AdMovedListener adMovedListener;
    private boolean adVisible;

    // region MelsadexAdapter

    /**
     * Position where to insert the ad from the ExpandableAdapterAdContainer
     *
     * @param adPosition position of the ad shown inside the ExpandableAdapterAdContainer
     */
    @Override
    public final void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    /**
     * ExpandableAdapterAdContainer where the ad placed in the adapter listen to move, resize events of the ad
     *
     * @param adContainer
     */
    @Override
    public final void setAdContainer(ExpandableAdapterAdContainer adContainer) {
        this.adContainer = adContainer;
    }

    @Override
    public final boolean isAdVisible() {
        return adVisible;
    }

    /**
     * boolean value telling the adapter if the ad is inserted or not
     * If the ad is not inserted the ad position is replaced by a view with a height of 1px
     *
     * @param adInserted to create a fixed size ad view (1px) or not
     */
    @Override
    public final void setAdInserted(boolean adInserted) {
        this.adInserted = adInserted;
    }

    /**
     * A 1px height keeps the ad row in the list without taking visible space. The layout listener
     * is registered with the container in both cases.
     */
    public final void onBindListViewNativeVideoLayout(AdapterAdContentVideoView adapterAdContentVideoView) {

        if (!adInserted) {
            ConsoleLog.d("BaseRecyclerViewAdapter", "Ad Not inserted, setting default height");
            adapterAdContentVideoView.getLayoutParams().height = 1;
            adapterAdContentVideoView.requestLayout();
        } else {
            ConsoleLog.d("BaseRecyclerViewAdapter", "Ad inserted");
        }

        adapterAdContentVideoView.setLayoutListener(adContainer, true);
    }

    // endregion MelsadexAdapter

    //region Adapter

    /**
     * Abstract method to be overridden
     *
     * @param parent
     * @param viewType
     * @return
     */
    public abstract VH onOnCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Abstract method to be overridden
     *
     * @param viewHolder
     * @param position
     */
    public abstract void onOnBindViewHolder(VH viewHolder, int position);

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // 19101991 is the view type reserved for the ad
        if (viewType == 19101991) {
            // The root of this layout must be an AdapterAdContentVideoView, because the ViewHolder
            // constructor casts it.
            View view = LayoutInflater.from(parent.getContext()).inflate(MelsadexRes.getResourceId(parent.getContext(), "layout", "melsadex_ad_view_adapter"), parent, false);
            // This unchecked cast works only when VH is a supertype of the inner ViewHolder, such
            // as RecyclerView.ViewHolder.
            return (VH) new ViewHolder(view);
        } else {
            return onOnCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        // Example with adPosition 3: positions 0 to 2 map to wrapped 0 to 2, 3 is the ad, and 4
        // maps to wrapped 3.
        if (adPosition == null) {
            onOnBindViewHolder(holder, position);
        } else {
            if (position == adPosition) {
                // If the holder at the ad position is not the ad holder, nothing is bound for that
                // row.
                if (holder instanceof ViewHolder) {
                    ViewHolder nativeViewHolder = (ViewHolder) holder;
                    onBindListViewNativeVideoLayout(nativeViewHolder.videoLayout);
                }
            } else if (position < adPosition) {
                onOnBindViewHolder(holder, position);
            } else {
                onOnBindViewHolder(holder, position - 1);
            }
        }
    }

    public abstract long onGetItemId(int i);

    @Override
    public final long getItemId(int position) {
        if (adPosition == null) {
            return onGetItemId(position);
        } else if (position > adPosition) {
            return onGetItemId(position - 1);
        } else if (position == adPosition) {
            // The ad row uses its own position as its id.
            return position;
        } else {
            return onGetItemId(position);
        }
    }

    /**
     * Abstract method to be overridden
     * Note that for your viewType you need to use a type different from 19101991, which is used for the ad
     *
     * @param position
     * @return
     */
    public abstract int onGetItemViewType(int position);

    @Override
    public final int getItemViewType(int position) {
        if (adPosition == null) {
            return onGetItemViewType(position);
        } else if (position > adPosition) {
            return onGetItemViewType(position - 1);
        } else if (position == adPosition) {
            // This is the same reserved type that onCreateViewHolder checks for.
            return 19101991;
        } else {
            return onGetItemViewType(position);
        }
    }

    public abstract void onOnViewAttachedToWindow(VH viewHolder);

    @Override
    public final void onViewAttachedToWindow(VH holder) {
        // adVisible follows the ad holder's attach and detach. The subclass callback still runs
        // for every holder, including the ad holder.
        if (holder instanceof ViewHolder) {
            adVisible = true;
        } else {
            super.onViewAttachedToWindow(holder);
        }
        onOnViewAttachedToWindow(holder);
    }


    public abstract void onOnViewDetachedFromWindow(VH viewHolder);

    @Override
    public final void onViewDetachedFromWindow(VH holder) {
        if (holder instanceof ViewHolder) {
            ViewHolder nativeViewHolder = (ViewHolder) holder;
            // Any running animation on the ad view is stopped as it leaves the window.
            nativeViewHolder.videoLayout.clearAnimation();
            ConsoleLog.d("BaseRecyclerViewAdapter", "onViewDetachedFromWindow");
            adVisible = false;
        } else {
            super.onViewDetachedFromWindow(holder);
        }
        onOnViewDetachedFromWindow(holder);
    }


    public abstract int onGetItemCount();

    @Override
    public final int getItemCount() {
        if (adPosition == null) {
            return onGetItemCount();
        } else {
            // There is one extra row whenever a position is set, even when the ad is not inserted;
            // in that case the row is 1px high.
            return onGetItemCount() + 1;
        }
    }

    /**
     * Sets the listener to be notified of the Ad movement / resize events
     *
     * @param adMovedListener the callback listener to be notified of the Ad event
     */
    public final void setAdMovedListener(AdMovedListener adMovedListener) {
        this.adMovedListener = adMovedListener;
    }


    // endregion Adapter

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The constructor throws ClassCastException if the item view is not an
         * AdapterAdContentVideoView.
         */
        AdapterAdContentVideoView videoLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            videoLayout = (AdapterAdContentVideoView) itemView;
        }
    }

}
