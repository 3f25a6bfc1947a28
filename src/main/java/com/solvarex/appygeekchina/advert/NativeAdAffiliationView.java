/*
 * Builds a native ad card for an affiliation slot. The constructor inflates a hidden container and
 * puts the card layout inside its placeholder. load asks a loader created by NativeAds for one
 * News item, and populateView fills the card's fields from it, shows it and registers its
 * clickable views. Each nested subclass only fixes the provider id and name passed to the base and
 * forwards getDefaultParams to the matching loader class. When no loader exists for the id or no
 * item comes back, load reports notifyFailure and leaves the view untouched.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;

public abstract class NativeAdAffiliationView extends AffiliationView {

	private View m_adview;

	public NativeAdAffiliationView(Context context, int id, String name) {
		super(context, id, name);

		LayoutInflater inflater = LayoutInflater.from(context);

		// Inflated without a parent and kept GONE, so nothing is shown until populateView has
		// filled the card.
		m_adview = inflater.inflate(R.layout.affiliation, null, false);
		m_adview.setVisibility(View.GONE);

		ViewGroup placeholder = (ViewGroup) m_adview.findViewById(R.id.placeholder);
		// attachToRoot is true, so the card layout becomes a child of the placeholder and the
		// later findViewById calls on m_adview reach its widgets.
		inflater.inflate(R.layout.flow_list_edito2, placeholder, true);
	}

	/**
	 * The constructor's context must be a BaseActivity, otherwise load and populateView fail on
	 * this cast.
	 */
	private BaseActivity getActivity() {
		return (BaseActivity) getContext();
	}

	@Override
	protected View getView() {
		return m_adview;
	}

	@Override
	protected void load(String widgetId, String param) {
		// Null means the id has no registered loader class or its construction threw.
		NativeAdLoader loader = NativeAds.createNativeAdLoader(getContext(), getId());
		if (loader == null) {
			notifyFailure();
		} else {
			// The item is whatever unexpired News sits first in the queue shared for this loader
			// id and widget when the results are read.
			News news = loader.request(getActivity(), widgetId);
			if (news == null) {
				notifyFailure();
			} else {
				populateView(m_adview, news);
				notifySuccess();
			}
		}
	}

	private void populateView(View view, News news) {
		// card
		View card = view.findViewById(R.id.card);
		// Flattens the card: no elevation or padding, and isBlack selects the inverse background
		// colour.
		card.setElevation(0);
		card.setPadding(0, 0, 0, 0);
		card.setBackgroundColor(NativeAds.getBackgroundColor(getContext(), getActivity().isBlack()));

		// icon
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), news, 32));

		// provider
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(news.provName);

		// advert
		TextView advert = (TextView) view.findViewById(R.id.advert);
		advert.setText(NativeAds.getInformationMessage(news));
		advert.setCompoundDrawablesWithIntrinsicBounds(null, null, NativeAds.getInformationIcon(news), null);
		advert.setVisibility(View.VISIBLE);

		// date
		TextView time = (TextView) view.findViewById(R.id.date);
		time.setVisibility(View.GONE);

		// title
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(news.title);
		TextViewUtils.setTextLocale(title, news.locale);

		// image
		View preview = view.findViewById(R.id.preview);
		// Without media the image view is left as it is.
		if (news.hasMedias()) {
			ImageView img = (ImageView) preview.findViewById(R.id.img);
			ImageViewUtils.setImageBitmap(img, news.medias.get(0).url);
		}

		// rating
		RatingBar stars = (RatingBar) view.findViewById(R.id.stars);
		stars.setRating(NativeAds.getRating(news));
		// Reads the rating back, so a rating of 0, which is also what a news item without an ad
		// gives, hides the stars.
		stars.setVisibility(stars.getRating() > 0 ? View.VISIBLE : View.GONE);

		// action
		Button more = (Button) view.findViewById(R.id.action);
		more.setText(NativeAds.getAction(news));
		// getAction may return null, and setText(null) leaves empty text, so the button is hidden
		// in that case too.
		more.setVisibility(more.getText().length() > 0 ? View.VISIBLE : View.GONE);

		// buttons
		View buttons = view.findViewById(R.id.buttons);
		buttons.setVisibility(View.GONE);

		view.setVisibility(View.VISIBLE);

		// The card, title, image area and button are handed over as the views that trigger the ad;
		// the advert label is not among them and gets its own listener below.
		NativeAds.registerView(news, view, new View[] { view, title, preview, more });

		advert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NativeAds.showInformation(news);
			}
		});
	}

	/**
	 * Id 1 matches the AdMob key in NativeAds' loader table, and the type argument is ignored.
	 */
	public static class AdMob extends NativeAdAffiliationView {

		public AdMob(Context context) {
			super(context, 1, "Google");
		}

		public static void getDefaultParams(String[] params, int type) {
			GoogleNativeAdLoader.AdMob.getDefaultParams(params);
		}
	}

	public static class Facebook extends NativeAdAffiliationView {

		public Facebook(Context context) {
			super(context, 46, "Facebook");
		}

		public static void getDefaultParams(String[] params, int type) {
			FacebookNativeAdLoader.getDefaultParams(params);
		}
	}

	public static class DoubleClick extends NativeAdAffiliationView {

		public DoubleClick(Context context) {
			// Shares the display name "Google" with AdMob but uses loader id 40.
			super(context, 40, "Google");
		}

		public static void getDefaultParams(String[] params, int type) {
			GoogleNativeAdLoader.DoubleClick.getDefaultParams(params);
		}
	}

	public static class Yahoo extends NativeAdAffiliationView {

		public Yahoo(Context context) {
			super(context, 51, "Yahoo");
		}

		public static void getDefaultParams(String[] params, int type) {
			YahooNativeAdLoader.getDefaultParams(params);
		}
	}

	public static class Cheetah extends NativeAdAffiliationView {

		public Cheetah(Context context) {
			super(context, 56, "Cheetah");
		}

		public static void getDefaultParams(String[] params, int type) {
			CheetahNativeAdLoader.getDefaultParams(params);
		}
	}
}
