/*
 * Lets the user rate a news item by mood, shown either as a dialog or as a popup list anchored to
 * a view. Each row shows the mood's icon and name, a bar for its share of all rates, and its
 * count, and the user's current mood is highlighted. Choosing a row goes to onItemClick. When the
 * choice differs and the network is up, that unrates the old mood and rates the new one through
 * the activity and Stats. Both ways of closing call the activity's onMoodsChanged.
 */
package com.solvarex.appygeekchina;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpClient;
import android.ext.text.format.NumberFormat;
import android.ext.widget.DialogAdapter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.widget.ListPopupWindow;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Mood;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;

public class MoodsPopup {

	private BaseActivity m_activity;

	public MoodsPopup(BaseActivity activity) {
		m_activity = activity;
	}

	private Context getContext() {
		return m_activity;
	}

	private Resources getResources() {
		return m_activity.getResources();
	}

	public void show(final News news) {
		show(news, null);
	}

	/**
	 * getNewsRate is 1-based and 0 means not rated. If the user's mood has no votes in news.rates,
	 * one vote is added to that bucket and to nbRates, so the bars include the user's own rate.
	 * For example, rate 2 with rates[1] == 0 makes rates[1] 1 and raises nbRates by one. The News
	 * object itself is changed.
	 */
	public void show(final News news, View anchor) {
		int currentRate = getActivity().getNewsRate(news);

		if (currentRate > 0) {
			if (news.rates[currentRate - 1] == 0) {
				news.nbRates++;
				news.rates[currentRate - 1]++;
			}
		}

		if (anchor != null) {
			showMoods(news, anchor);
		} else {
			showMoods(news);
		}
	}

	private BaseActivity getActivity() {
		return m_activity;
	}

	private int list_selector(boolean inverse) {
		return getResources().getColor(inverse ?
				R.color.list_selector_inverse_pressed : R.color.list_selector_pressed);
	}

	/**
	 * Unselected rows keep the theme's listSelector. A selected row gets a solid pressed colour,
	 * and on Lollipop and later it is wrapped in a ripple that uses the same drawable as content
	 * and mask.
	 */
	private void setSelector(View view, boolean selected, boolean inverse) {
		Drawable selector =
				ResourcesUtils.getDrawable(getContext(), android.R.attr.listSelector);

		if (selected) {
			selector =
					new ColorDrawable(list_selector(inverse));

			if (Config.API_LEVEL >= Build.VERSION_CODES.LOLLIPOP) {
				selector = new RippleDrawable(
						ColorStateList.valueOf(list_selector(inverse)), selector, selector);
			}
		}

		// Padding is saved first because setting a background applies the drawable's padding; it
		// is restored right after.
		Rect padding = new Rect(
				view.getPaddingLeft(), view.getPaddingTop(),
				view.getPaddingRight(), view.getPaddingBottom());

		view.setBackgroundDrawable(selector);

		view.setPadding(
				padding.left, padding.top, padding.right, padding.bottom);
	}

	private void showMoods(final News news) {
		// The dialog uses the full-size row layout and never the inverse colours.
		MoodsAdapter adapter =
				new MoodsAdapter(getContext(), API.getMoods(getContext()), news, false);

		AlertDialog dlg = new AlertDialog.Builder(getContext())
				.setTitle(getResources().getString(R.string.dialog_rate_title))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onItemClick(news, which);
					}
				} )
				.create();

		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MoodsPopup.this.onDismiss();
			}
		} );

		getActivity().showDialog(dlg);
	}

	private void showMoods(final News news, View anchor) {
		MoodsAdapter adapter =
				new MoodsAdapter(getContext(), API.getMoods(getContext()), news, true);

		// The content width is capped at half the screen width or the preference dialog width,
		// whichever is larger. For example, on a 1080px-wide screen the cap is at least 540, so
		// content measured at 400 stays 400.
		int popupMaxWidth = Math.max(getResources().getDisplayMetrics().widthPixels / 2,
				getResources().getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth));

		final ListPopupWindow popup =
				new ListPopupWindow(getContext(), null, R.attr.popupMenuStyle);
		popup.setContentWidth(Math.min(measureContentWidth(adapter), popupMaxWidth));
		popup.setAnchorView(anchor);

		// Offsets are in dp via dip and differ by platform level.
		if (Config.API_LEVEL >= Build.VERSION_CODES.LOLLIPOP) {
			popup.setHorizontalOffset(getActivity().dip(5));
			popup.setVerticalOffset(getActivity().dip(5));
		} else {
			popup.setHorizontalOffset(getActivity().dip(13));
			popup.setVerticalOffset(getActivity().dip(-3));
		}
		popup.setDropDownGravity(Gravity.RIGHT | Gravity.TOP);

		popup.setAdapter(adapter);
		popup.setModal(true);

		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				MoodsPopup.this.onItemClick(news, position);
				// Dismissing fires the dismiss listener below, so onMoodsChanged runs after the
				// rating.
				popup.dismiss();
			}
		} );

		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				MoodsPopup.this.onDismiss();
			}
		} );

		popup.show();
	}

	/**
	 * Each row is built through the adapter, reusing one view as the convert view, and measured
	 * without constraints. The widest row is returned, or 0 when the adapter is empty.
	 */
	private int measureContentWidth(ListAdapter adapter) {
		int width = 0;

		int widthMeasureSpec =
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec =
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		ViewGroup parent = new FrameLayout(getContext());
		View view = null;

		int l = adapter.getCount();
		for (int i = 0; i < l; i++) {
			view = adapter.getView(i, view, parent);

			view.measure(widthMeasureSpec, heightMeasureSpec);
			width = Math.max(width, view.getMeasuredWidth());
		}

		return width;
	}

	private void onItemClick(News news, int position) {
		int oldRate = getActivity().getNewsRate(news);
		// Row position p stands for rate p + 1, e.g. the third row is rate 3. Picking the current
		// rate does nothing, and when offline only a toast is shown.
		int newRate = position + 1;

		if (oldRate != newRate) {
			if (!HttpClient.isConnected(getContext())) {
				getActivity().makeToast("Network connection error");
			} else {
				// An old rate of 0 means there is nothing to unrate.
				if (oldRate != 0) {
					getActivity().unrateNews(news, oldRate);
					Stats.onUnrateNews(news, oldRate);
				}

				getActivity().rateNews(news, newRate);
				Stats.onRateNews(news, newRate);
			}
		}
	}

	private void onDismiss() {
		getActivity().onMoodsChanged();
	}

	/**
	 * small selects the popup layout, and inverse colours apply only to that layout on a black
	 * theme. The user's rate is read once, when the adapter is built.
	 */
	private class MoodsAdapter extends DialogAdapter<Mood> {
		private boolean m_inverse;
		private News m_news;
		private int m_rate;

		public MoodsAdapter(Context context, ArrayList<Mood> moods, News news, boolean small) {
			super(context, small ?
					R.layout.mood_item_small : R.layout.mood_item, moods);

			m_inverse = small && getActivity().isBlack();

			m_news  = news;
			m_rate = getActivity().getNewsRate(news);
		}

		@Override
		protected void populateView(int type, View view, Mood mood) {
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageBitmap(mood.icon);

			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(mood.name);

			// mood.rate is 1-based, so it indexes rates at rate - 1.
			int rates =
					m_news.rates[mood.rate - 1];

			int percent = 0;

			// Guards against division by zero. For example, 3 rates out of nbRates 8 gives
			// round(37.5) = 38, so bar1 gets weight 38 and bar2 gets 62.
			if (m_news.nbRates > 0) {
				percent =
						Math.round(100f * rates / m_news.nbRates);
			}

			View bar1 = view.findViewById(R.id.bar1);

			((LinearLayout.LayoutParams) bar1.getLayoutParams()).weight = percent;

			View bar2 = view.findViewById(R.id.bar2);

			((LinearLayout.LayoutParams) bar2.getLayoutParams()).weight = 100 - percent;

			TextView ratings = (TextView) view.findViewById(R.id.ratings);
			ratings.setText(NumberFormat.format(rates) + " ");

			if (m_inverse) {
				name.setTextColor(MoodsPopup.this.getResources().getColor(R.color.primary_text_inverse));
				ratings.setTextColor(MoodsPopup.this.getResources().getColor(R.color.mood_text_inverse));
			}

			// Highlights the row whose rate matches the user's current rate.
			setSelector(view, (mood.rate == m_rate), m_inverse);
		}
	}
}
