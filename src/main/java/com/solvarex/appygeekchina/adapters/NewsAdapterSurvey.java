/*
 * Builds the detail view of a survey news item: a provider header, an optional first image, then a
 * vote list, followed by the account, recommendation, share, activity and comment sections
 * inherited from the parent adapter. populateView drives the whole view and calls setupSurvey to
 * rebuild the choice rows each time. Before the user votes, the rows are tappable choices; after a
 * vote or once the survey has ended, they show percentage bars. A click records the change through
 * the activity and Stats, then calls populateView again so the list redraws. Votes are 1-based
 * choice numbers stored at news.rates[vote - 1], and 0 means no vote.
 */
package com.solvarex.appygeekchina.adapters;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.NetworkError;
import android.ext.net.NetworkUtils;
import android.ext.text.Html;
import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.ext.widget.WebTextView;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Media;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;

public class NewsAdapterSurvey extends NewsAdapterNormal
{
	public NewsAdapterSurvey(NewsAdapter _adapter, Tag _flow, int _layoutId)
	{
		super(_adapter, _flow, _layoutId);
	}	
		
	/**
	 * Estimates a label's pixel width as 32 dip plus 6 dip per character, so "Yes" gives dip(50)
	 * and "100%" gives dip(56).
	 */
	private int stringWidth(String string)
	{
		return dip(32 + string.length() * 6);
	}
	
	/**
	 * Returns the widest estimate among the choices, or 0 for an empty array.
	 */
	private int stringWidth(String[] choices)
	{
		int width = 0;
		for (String choice : choices)
			width = Math.max(width, stringWidth(choice));
		return width;
	}
	
	/**
	 * Picks the results colour for a dark theme when inverse is true, otherwise for a light one;
	 * callers pass isBlack().
	 */
	private int results(boolean inverse)
	{
		return getResources().getColor(inverse ? R.color.results_inverse : R.color.results);
	}
	
	private int list_selector(boolean inverse)
	{
		return getResources().getColor(inverse ? R.color.list_selector_inverse_pressed : R.color.list_selector_pressed);
	}
	
	/**
	 * RippleDrawable exists only from API 21, and the runtime check below guards its use, hence
	 * the annotation.
	 */
	@TargetApi(21)
	private void setSelector(View view, boolean selected, boolean inverse)
	{
		// Unselected rows keep the theme's default list selector.
		@SuppressWarnings("deprecation") Drawable listSelector = ResourcesUtils.getDrawable(getContext(), android.R.attr.listSelector);
		if (selected)
		{
			// The selected row gets a solid pressed colour; on API 21 and later this is wrapped in
			// a ripple that uses the same colour as its content and mask.
			listSelector = new ColorDrawable(list_selector(inverse));
			if (Activity.API_LEVEL >= 21)
				listSelector = new RippleDrawable(ColorStateList.valueOf(list_selector(inverse)), listSelector, listSelector);
		}		
		// Setting a background can replace a view's padding with the drawable's padding, so the
		// padding is captured first and put back afterwards.
		Rect padding = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
		view.setBackgroundDrawable(listSelector);
		view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
	}
	
	void setupSurvey(final View view, final News news)
	{
		// 0 means the user has not voted; otherwise this is the 1-based choice they picked.
		final int oldRate = getActivity().getNewsRate(news);
		String nbRates = "<font color=\"" + Html.getColor(results(isBlack())) + "\">" + NumberFormat.format(news.nbRates - 1) + "</font>";
		// If the stored vote is missing from the server counts, it is added locally so the results
		// include the user's own vote.
		if (oldRate > 0 && news.rates[oldRate - 1] == 0)
		{
			news.nbRates++;
			news.rates[oldRate - 1]++;
		}
				
		// An endDate of 0 or less means the survey never ends.
		boolean ended = (news.endDate > 0 && news.endDate <= System.currentTimeMillis());
		
		TextView tvTitle = findViewById(view, R.id.title); 
		tvTitle.setTextSize(getActivity().getFontSize() * 1.6f);
		tvTitle.setText(news.title);
		TextViewUtils.setTextLocale(tvTitle, news.locale);
		WebTextView tvDesc = findViewById(view, R.id.desc);
		tvDesc.setTextSize(getActivity().getFontSize());
		tvDesc.setText(news.desc);
		tvDesc.setTextLocale(news.locale);
		tvDesc.setVisibility(news.desc.length() > 0 ? View.VISIBLE : View.GONE);
		
		TextView tvResult = findViewById(view, R.id.survey_result);
		tvResult.setText(oldRate > 0 ? Html.fromHtml(getResources().getString(R.string.survey_result, nbRates)) : getString(R.string.survey_hint));
		// The hint or result line is hidden only when the survey has ended and the user never
		// voted.
		tvResult.setVisibility(oldRate > 0 || !ended ? View.VISIBLE : View.GONE);
		TextView tvModify = findViewById(view, R.id.survey_modify);
		tvModify.setText(!ended ? getString(R.string.survey_modify) : getString(R.string.survey_ended));
		
		// Phones use m_width2 as the list width, tablets a fixed dimension; the width is then
		// reduced by 50 dip below before labels are sized.
		int listWidth = isTablet() ? getResources().getDimensionPixelSize(R.dimen.survey_list_width) : m_width2;
		
		ViewGroup surveyList = findViewById(view, R.id.survey_list);
		surveyList.getLayoutParams().width = isTablet() ? listWidth : ViewGroup.LayoutParams.MATCH_PARENT;
		// The list is cleared because a vote click re-runs this method on the same view; without
		// this, rows would pile up.
		surveyList.removeAllViews();		
		View divider = inflate(surveyList, R.layout.divider);
		surveyList.addView(divider);
		
		// Falls back to the app's default choice strings when the item defines none.
		String[] choices = news.choices != null ? news.choices : getResources().getStringArray(R.array.survey_choices);
		
		int choicesWidth = stringWidth(choices);
		int resultWidth = stringWidth("100%");
		listWidth -= dip(50);
		
		int choiceId = 0;
		for (final String choice : choices)
		{
			// Choice numbers start at 1, matching the stored vote and the news.rates[newId - 1]
			// lookup.
			final int newId = ++choiceId;
			final View survey; 
			// The results layout is shown once the user has voted or the survey has ended;
			// otherwise plain tappable items are shown.
			if (oldRate != 0 || ended)
			{
				survey = inflate(surveyList, R.layout.survey_result_item);
				populateView(survey, news, choice, oldRate == newId, news.rates[newId - 1], news.nbRates, choicesWidth, resultWidth, listWidth);
			}
			else
			{
				survey = inflate(surveyList, R.layout.survey_item);
				populateView(survey, news, choice);
			}
						
			if (!ended)
				survey.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Tapping the already chosen answer does nothing; without a network
						// connection, only a toast is shown.
						if (oldRate != newId)
						{
							if (!NetworkUtils.isConnected())
								getActivity().makeToast(NetworkError.getLocalizedMessage(3));
							else
							{
								if (oldRate != 0)
								{
									getActivity().unrateNews(news, oldRate);
									Stats.onUnrateNews(news, oldRate);
								}
								getActivity().rateNews(news, newId);
								Stats.onRateNews(news, newId);
								// Repopulating the whole view re-reads the new vote from the
								// activity, which switches the rows to results.
								populateView(view, news);
							}
						}
					}
				});

			surveyList.addView(survey);
			
			// A divider follows every row, and one is added before the first, so every row sits
			// between two dividers.
			divider = inflate(surveyList, R.layout.divider);
			surveyList.addView(divider);
		}
	}	
	
	private void populateView(View view, News news, String choice)
	{
		setSelector(view, false, isBlack());
		TextView text = findViewById(view, R.id.text);
		if (text != null)
			text.setText(choice);
	}
	
	/**
	 * The label width is capped so that the label and the percentage fit in listWidth together.
	 */
	private void populateView(View view, News news, String choice, boolean selected, int rate, int nbRates, int choicesWidth, int resultWidth, int listWidth)
	{
		setSelector(view, selected, isBlack());
		TextView text = findViewById(view, R.id.text);
		if (text != null)
			text.getLayoutParams().width = Math.min(choicesWidth, listWidth - resultWidth);
		if (text != null)
			text.setText(choice);
		// The percentage is rounded to the nearest whole number; for example, rate 3 of nbRates 8
		// gives round(37.5) = 38. It is 0 when there are no rates.
		int result = nbRates > 0 ? Math.round(100f * rate / nbRates) : 0;
		ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress);
		if (progress != null)
			progress.setSecondaryProgress(result);
		TextView text2 = findViewById(view, R.id.result);
		if (progress != null)
			text2.getLayoutParams().width = resultWidth;
		text2.setText(result + "%");
	}
		
	@Override
	public void populateView(final View view, final News news)
	{
		setupScroll(view);
		
		// Provider
		View provider = findViewById(view, R.id.provider);
		provider.setOnClickListener(getActivity());
		ImageView icon = findViewById(view, R.id.icon);
		ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), news, 30));
		TextView name = findViewById(view, R.id.name);
		name.setText(news.provName);
		TextView date = findViewById(view, R.id.date);
		date.setText(DateUtils.formatDateTime(getContext(), news.pubDate));
		
		// Edito
		TextView edito = findViewById(view, R.id.edito);
		edito.setText(getString(R.string.edito_survey));
		edito.setVisibility(View.VISIBLE);
		
		// Image
		View image = findViewById(view, R.id.image);
		ImageView img = findViewById(image, R.id.img);
		// Only the first media item is shown, sized to m_width by m_height.
		if (news.medias.size() > 0)
		{
			Media media = news.medias.get(0);
			image.getLayoutParams().width = m_width;
			image.getLayoutParams().height = m_height;
			String url = API.getImageUrl(getContext(), media.url, m_width, m_height, 50);
			ImageViewUtils_setImageBitmap(img, url);
			image.setVisibility(View.VISIBLE);				
			image.setOnClickListener(getActivity());			
		}
		else
		{	
			image.setVisibility(View.GONE);
			// Clearing the bitmap stops a reused view from showing the image of a previous item.
			ImageViewUtils.setImageBitmap(img, null);
		}		
				
		// Survey
		setupSurvey(view, news);		
		
		// Follow
		setupAccounts(view, news.activities);
		
		// Recom
		setupRecommendations(view, news, news.activities);
		
		// Share Buttons
		setupShares(view, news);
		
		// Comment Zone
		setupActivities(view, news.activities);

		// Comment List
		setupComments(view, news);
	}
	
	@Override
	public void onVisibilityChanged(View view, int visibility)
	{
	}
	
	/**
	 * Releases the image and passes null to the account, activity and comment sections so a reused
	 * view holds no data from this item.
	 */
	@Override
	public void recycleView(View view, News news)
	{
		View image = findViewById(view, R.id.image);
		ImageView img = findViewById(image, R.id.img);
		ImageViewUtils.setImageBitmap(img, null);
		
		setupAccounts(view, null);
		setupActivities(view, null);
		setupComments(view, null);
	}
}
