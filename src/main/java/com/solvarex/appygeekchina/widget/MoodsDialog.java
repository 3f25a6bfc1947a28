/*
 * Lets the user pick a mood rating for a news item. Without an anchor it is a list in an
 * AlertDialog; with an anchor it is a popup sized to its widest row. Both use MoodsAdapter, which
 * shows each mood's icon, name, vote count and share of votes, and highlights the user's current
 * rate. A pick calls onItemClick, where list position p stands for rate p+1; the rate is changed
 * through BaseActivity and Stats. Each dismissal calls onDismiss so the activity can refresh.
 */
package com.solvarex.appygeekchina.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.NetworkError;
import android.ext.net.NetworkUtils;
import android.ext.text.format.NumberFormat;
import android.ext.widget.DialogAdapter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v7.widget.ListPopupWindow;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Mood;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;

public class MoodsDialog {

    private BaseActivity m_activity;

    public MoodsDialog(BaseActivity activity) {
        m_activity = activity;
    }

    private Context getContext() {
        return m_activity;
    }

    private BaseActivity getActivity() {
        return m_activity;
    }

    private Resources getResources() {
        return m_activity.getResources();
    }

    public void show(News news) {
        show(news, null);
    }

    /**
     * Rates are 1-based indexes into news.rates.
     */
    public void show(News news, View anchor) {
        // Rated news with no rating
        int rate = getActivity().getNewsRate(news);
        // If the user's own rate is missing from the counts, one vote is added in place to the
        // News. Example: with rate 2 and rates[1] == 0, rates[1] becomes 1 and nbRates goes up by
        // one.
        if (rate > 0) {
            if (news.rates[rate - 1] == 0) {
                news.nbRates += 1;
                news.rates[rate - 1] += 1;
            }
        }
        if (anchor != null) {
            showMoods(news, anchor);
        } else {
            showMoods(news);
        }
    }

    /*
     * Rendering
     */

    private int list_selector(boolean inverse) {
        // Returns the pressed color, or its inverse variant for the dark popup.
        return getResources().getColor(!inverse ? R.color.list_selector_pressed : R.color.list_selector_inverse_pressed);
    }

    /**
     * Unselected rows keep the theme's list selector. The selected row gets a solid pressed color,
     * wrapped in a ripple from API 21.
     */
    private void setSelector(View view, boolean selected, boolean inverse) {
        Drawable selector = ResourcesUtils.getDrawable(getContext(), android.R.attr.listSelector);
        if (selected) {
            selector = new ColorDrawable(list_selector(inverse));
            if (Config.API_LEVEL >= 21) {
                selector = new RippleDrawable(ColorStateList.valueOf(list_selector(inverse)), selector, selector);
            }
        }
        Rect padding = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        view.setBackgroundDrawable(selector);
        // The padding is saved and put back because setting a background drawable can replace the
        // view's padding.
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    /*
     * Dialog
     */

    private class MoodsAdapter extends DialogAdapter<Mood> {
        private News m_news;
        private int m_rate;
        private boolean m_inverse;

        /**
         * The small layout is used for the popup, and the inverse colors only when it is small and
         * the activity is black.
         */
        public MoodsAdapter(Context context, ArrayList<Mood> moods, News news, boolean small) {
            super(context, small ? R.layout.mood_item_small : R.layout.mood_item, moods);
            m_inverse = small && getActivity().isBlack();
            m_news = news;
            m_rate = getActivity().getNewsRate(news);
        }

        @Override
        protected void populateView(int type, View view, Mood mood) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageBitmap(mood.icon);
            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(mood.name);
            int value = m_news.rates[mood.rate - 1];
            // Guards against a zero total. Example: 3 votes out of 8 gives 37.5, rounded to 38.
            int percent = (m_news.nbRates > 0) ? Math.round(100f * value / m_news.nbRates) : 0;
            ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
            progress.setSecondaryProgress(percent);
            TextView rates = (TextView) view.findViewById(R.id.rates);
            rates.setText(NumberFormat.format(value) + " ");
            if (m_inverse) {
                icon.setColorFilter(getResources().getColor(R.color.mood_inverse));
                name.setTextColor(getResources().getColor(R.color.primary_text_inverse));
                rates.setTextColor(getResources().getColor(R.color.mood_text_inverse));
            }
            // Called on every bind, so recycled rows are reset to the right highlight.
            setSelector(view, mood.rate == m_rate, m_inverse);
        }
    }

    @SuppressLint("RtlHardcoded")
    private void showMoods(final News news) {
        MoodsAdapter adapter = new MoodsAdapter(getContext(), API.getMoods(getContext()), news, false);
        AlertDialog dlg = new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.dialog_rate_title))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position, turned into a rate in onItemClick.
                        onItemClick(news, which);
                    }
                })
                .create();
        // Fires whether or not a mood was picked.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                MoodsDialog.this.onDismiss();
            }
        });
        getActivity().showDialog(dlg);
    }

    @SuppressLint("RtlHardcoded")
    private void showMoods(final News news, View anchor) {
        MoodsAdapter adapter = new MoodsAdapter(getContext(), API.getMoods(getContext()), news, true);
        // The popup may grow to the larger of half the screen width and the preference dialog
        // width.
        int popupMaxWidth = Math.max(getResources().getDisplayMetrics().widthPixels / 2, getResources().getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth));
        final ListPopupWindow popup = new ListPopupWindow(getContext(), null, R.attr.popupMenuStyle);
        popup.setContentWidth(Math.min(measureContentWidth(adapter), popupMaxWidth));
        popup.setAnchorView(anchor);
        // Offsets in dip differ by API level.
        if (Config.API_LEVEL >= 21) {
            popup.setHorizontalOffset(getActivity().dip(5));
            popup.setVerticalOffset(getActivity().dip(5));
        } else {
            popup.setHorizontalOffset(getActivity().dip(13));
            popup.setVerticalOffset(getActivity().dip(-3));
        }
        popup.setDropDownGravity(Gravity.RIGHT|Gravity.TOP);
        popup.setAdapter(adapter);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                MoodsDialog.this.onItemClick(news, position);
                // Dismissing the popup triggers its dismiss listener, which calls onDismiss.
                popup.dismiss();
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MoodsDialog.this.onDismiss();
            }
        });
        popup.show();
    }

    /**
     * Measures each row with no size limit and keeps the widest. One row view and a throwaway
     * FrameLayout parent are reused for every row. An empty adapter returns 0.
     */
    private int measureContentWidth(ListAdapter adapter) {
        int width = 0;
        int wSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ViewGroup parent = new FrameLayout(getContext());
        View view = null;
        for (int i = 0, count = adapter.getCount(); i < count; ++i) {
            view = adapter.getView(i, view, parent);
            view.measure(wSpec, hSpec);
            width = Math.max(width, view.getMeasuredWidth());
        }
        return width;
    }

    private void onItemClick(final News news, int position) {
        int oldRate = getActivity().getNewsRate(news);
        int newRate = position + 1;
        // Picking the current rate does nothing; it does not remove the rating.
        if (oldRate != newRate) {
            if (!NetworkUtils.isConnected()) {
                // When offline, only a toast is shown and the rating is left unchanged.
                getActivity().makeToast(NetworkError.getLocalizedMessage(3));
            } else {
                // Unrate
                if (oldRate != 0) {
                    getActivity().unrateNews(news, oldRate);
                    Stats.onUnrateNews(news, oldRate);
                }
                // Rate
                getActivity().rateNews(news, newRate);
                Stats.onRateNews(news, newRate);
            }
        }
    }

    private void onDismiss() {
        // Runs on every dismissal, even when nothing changed.
        getActivity().onMoodsChanged();
    }
}
