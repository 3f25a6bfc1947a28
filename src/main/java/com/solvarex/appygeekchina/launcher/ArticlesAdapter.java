/*
 * Recycler adapter for the launcher's article grid, holding section headers (Tag, view type 0) and
 * articles (News, view type 1) in one flat list. An article's size depends on its place inside its
 * section. The adapter walks back to the preceding header and forward to the next one, asks
 * ArticlesLayout for column and row spans, and turns them into pixels using the grid unit computed
 * in relayout. Binding an article loads its image and provider icon and fills its text. It also
 * plays a staggered entry animation when the position is beyond every position already in m_times.
 */
package com.solvarex.appygeekchina.launcher;

import android.ext.app.Activity;
import android.ext.graphics.drawable.CubicGradientDrawable;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.RecyclerViewArrayAdapter;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.Random;

////////////////////////////////////////////////////////////////////////////////////////////////////
// ArticlesAdapter
////////////////////////////////////////////////////////////////////////////////////////////////////

public class ArticlesAdapter extends RecyclerViewArrayAdapter {
    private static final Interpolator ACCELERATE = new AccelerateInterpolator();
    private static final Interpolator DECELERATE = new DecelerateInterpolator();
    private static final Random RND = new Random();

    private ArticlesLayout m_layout;

    /**
     * Start time of the entry animation for each animated position, kept sorted by position; the
     * last entry is the highest position animated so far. Unbinding removes a position's entry.
     */
    private SparseArray<Long> m_times = new SparseArray<Long>();
    /**
     * Item margin in pixels, followed by the width and height of one grid unit.
     */
    private int m_margin;

    private int m_width;
    private int m_height;

    public ArticlesAdapter(Activity activity) {
        super(activity, new int[]{R.layout.launcher_list_section, R.layout.launcher_list_item}, null);
        setHasStableIds(true);
        relayout(activity);
    }

    /**
     * Binding and animation read m_layout and the unit sizes, so this must run before any article
     * is bound. The activity must be a LauncherActivity because of the cast below.
     */
    public void relayout(Activity activity) {
        m_layout = new ArticlesLayout(getContext());
        int windowWidth = activity.getWindowRect().width();
        m_margin = getContext().getResources().getDimensionPixelSize(R.dimen.launcher_item_margin);
        int windowHeight = activity.getWindowRect().height();
        int headerHeight = ((LauncherActivity) activity).getHeaderHeight();
        // One column unit is the window width less the margins, shared among six columns. For
        // example, width 1080 and margin 12 give 1068 / 6 - 12 = 166, so a six-column item spans 6
        // * 178 - 12 = 1056 pixels, the window minus two margins.
        m_width = (windowWidth - m_margin) / m_layout.getMaxColSpan() - m_margin;
        // Row units divide what is left after subtracting twice the header height. For example,
        // 1920 with header 120 gives 1680 / 6 = 280 pixels per row span.
        m_height = (windowHeight - (headerHeight * 2)) / m_layout.getMaxRowSpan();
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        if (item instanceof Tag) return ((Tag) item).id;
        if (item instanceof News) return ((News) item).id;
        // Items of any other type get -1; with stable ids, the recycler can match items across
        // notifyDataSetChanged.
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof Tag) return 0;
        if (item instanceof News) return 1;
        return -1;
    }

    @Override
    public boolean isClickable(int position) {
        switch (getItemViewType(position)) {
            case 0:  // Section -> Can NOT be clickable
                return false;
            case 1:  // Article -> Can be clickable
                return true;
            default:
                return true;
        }
    }

    private void setImageUrl(ImageView img, String url) {
        ImageViewUtils.setImageBitmap(img, url);
    }

    private String dateFormat(long time) {
        return DateUtils.getRelativeTimeSpanString(time).toString();
    }

    @Override
    protected void bindViewHolder(ViewHolder view, Object item) {
        switch (view.getItemViewType()) {
            case 0:
                bindViewHolder(view, (Tag) item);
                break;
            case 1:
                bindViewHolder(view, (News) item);
                break;
        }
    }

    private void bindViewHolder(ViewHolder view, Tag section) {
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(section.name);
        name.setOnClickListener(view);
    }

    private void bindViewHolder(ViewHolder view, News article) {
        // The pixel size comes from the spans: the width covers the item's columns plus the
        // margins between them, and the height is a whole number of row units. The same size is
        // also passed to API.getImageUrl.
        int position = view.getAdapterPosition();
        int width = getColSpan(position) * (m_width + m_margin) - m_margin;
        int height = getRowSpan(position) * m_height;
        view.itemView.getLayoutParams().height = height;

        ImageView img = (ImageView) view.findViewById(R.id.img);
        // An article without media gets a null image url.
        setImageUrl(img, (article.medias.size() > 0) ? API.getImageUrl(getContext(), article.medias.get(0).url, width, height, 34) : null);

        View scrim_top = view.findViewById(R.id.scrim_top);
        scrim_top.setBackgroundDrawable(new CubicGradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM));
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        setImageUrl(icon, API.getProviderIconUrl(getContext(), article, icon.getLayoutParams().width));
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.launcher_item_padding);
        // The top scrim is twice as tall as the icon with its padding above and below.
        scrim_top.getLayoutParams().height = (icon.getLayoutParams().height + padding + padding) * 2;
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(article.provName);
        TextView date = (TextView) view.findViewById(R.id.date);
        date.setText(dateFormat(article.pubDate));

        View scrim_bottom = view.findViewById(R.id.scrim_bottom);
        scrim_bottom.setBackgroundDrawable(new CubicGradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 2));
        TextView edito = (TextView) view.findViewById(R.id.edito);
        edito.setText(API.getEditoLabel(getContext(), article.editoType));
        // The editorial label is hidden when API.getEditoLabel gives empty text.
        edito.setVisibility((edito.getText().length() > 0) ? View.VISIBLE : View.GONE);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(article.title);

        startAnimation(view.itemView, position);
    }

    @Override
    protected void unbindViewHolder(ViewHolder view) {
        // Only article views hold images and animations, so section headers need no unbinding.
        switch (view.getItemViewType()) {
            case 1:
                _unbindViewHolder(view);
                break;
        }
    }

    private void _unbindViewHolder(ViewHolder view) {
        ImageView img = (ImageView) view.findViewById(R.id.img);
        setImageUrl(img, null);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        setImageUrl(icon, null);
        // Removing the position from m_times lets it animate again if it is later bound while
        // beyond every remaining entry.
        clearAnimation(view.itemView, view.getAdapterPosition());
    }

    /**
     * Only positions above the highest one in m_times are animated, so scrolling back to earlier
     * items replays nothing. Start times are spaced at least 150 ms apart. With the last start at
     * 1000 and a bind at 1040, the offset is 110 and 1150 is stored; a bind at 1060 then gets 150
     * + 90 = 240 and starts at 1300.
     */
    private void startAnimation(View view, int position) {
        int size = m_times.size();
        int last_pos = (size > 0) ? m_times.keyAt(size - 1) : -1;
        long last_time = (size > 0) ? m_times.valueAt(size - 1) : 0;
        if (position > last_pos) {
            long start_time = System.currentTimeMillis();
            int offset = 0;

            if (start_time - last_time < 150) {
                offset = 150 - (int) (start_time - last_time);
            }

            AnimationSet set = new AnimationSet(false);
            set.setStartOffset(offset);
            set.setDuration(600);

            // The view starts with a random tilt between -10 and 10 degrees inclusive and rotates
            // back to level around its centre.
            int from_degree = RND.nextInt(21) - 10;
            int to_degree = 0;
            Animation rotation = new RotateAnimation(from_degree, to_degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            set.addAnimation(rotation);

            // The view slides up by a third of the full six-row grid height, in absolute pixels
            // and decelerating, while fading in with acceleration.
            int height = m_height * m_layout.getMaxRowSpan();
            int from_y = height / 3;
            int to_y = 0;
            Animation translation = new TranslateAnimation(0, 0, 0, 0, 0, from_y, 0, to_y);
            translation.setInterpolator(DECELERATE);
            set.addAnimation(translation);

            float from_alpha = 0;
            float to_alpha = 1;
            Animation fade_in = new AlphaAnimation(from_alpha, to_alpha);
            fade_in.setInterpolator(ACCELERATE);
            set.addAnimation(fade_in);

            view.startAnimation(set);

            // The delayed start is stored rather than the bind time, so the next item's offset is
            // measured from when this one actually begins.
            m_times.put(position, start_time + offset);
        }
    }

    private void clearAnimation(View view, int position) {
        view.clearAnimation();
        m_times.delete(position);
    }

    public int getMaxColSpan() {
        return m_layout.getMaxColSpan();
    }

    /**
     * Headers always span the full width and one row, and unknown types get 0.
     */
    public int getColSpan(int position) {
        switch (getItemViewType(position)) {
            case 0:  // Section
                return getMaxColSpan();
            case 1:  // Article
                return getSpan(position, true);
        }
        return 0;
    }

    public int getRowSpan(int position) {
        switch (getItemViewType(position)) {
            case 0:  // Section
                return 1;
            case 1:  // Article
                return getSpan(position, false);
        }
        return 0;
    }

    /**
     * index is the article's place within its section, and size is the section's article count.
     * For example, with items H, A, A, A, H, position 3 gives index 2, a first article at 1, size
     * 3 and, in portrait, spans of 3 by 2.
     */
    private int getSpan(int position, boolean col) {
        int index = getSectionIndex(position);
        int size = getSectionSize(position - index);
        return (col) ? m_layout.getColSpan(index, size) : m_layout.getRowSpan(index, size);
    }

    /**
     * Counts the articles before position, back to the nearest header or the start of the list.
     */
    private int getSectionIndex(int position) {
        int index = 0;
        for (; (position > 0) && (getItemViewType(--position) != 0); index++) ;
        return index;
    }

    /**
     * Counts consecutive articles from position, stopping at the next header or the end of the
     * list.
     */
    private int getSectionSize(int position) {
        int size = 0;
        for (; (position <= getItemCount() - 1) && (getItemViewType(position++) != 0); size++) ;
        return size;
    }
}
