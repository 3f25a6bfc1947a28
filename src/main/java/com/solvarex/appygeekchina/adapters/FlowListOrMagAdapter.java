/*
 * Turns a flow's items into list or magazine rows, with separate bind, click and recycle overloads
 * for news, for tag suggestions with an activity line, and for groups shown as swipeable
 * carousels. performFiltering picks which items show, and it differs by device: tablets flatten
 * groups into their members, phones keep only visible news and fixed items. getItemViewType gives
 * native ads type 5, picks one news as the "interest" item and remembers it in m_interestId, then
 * hands the layout choice to the subclass's getNewsType. Subclasses also give image sizes through
 * getImageSize, and a magazine adapter (type 3) must be a FlowMagAdapter because the group size
 * methods cast to it.
 */
package com.solvarex.appygeekchina.adapters;

import android.ext.content.res.ResourcesUtils;
import android.ext.text.Html;
import android.ext.text.StringUtils;
import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.widget.CardView;
import android.ext.widget.DotsPageIndicator;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ImageView_;
import android.ext.widget.TextViewUtils;
import android.ext.widget.ViewSlider;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvarex.appygeekchina.AccountActivity;
import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.FlowActivity;
import com.solvarex.appygeekchina.MoodsActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.ShareActivity;
import com.solvarex.appygeekchina.advert.NativeAds;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Activity_;
import com.solvarex.appygeekchina.cms.FixedItem;
import com.solvarex.appygeekchina.cms.Group;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.Items;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.FlowTask;
import com.samsung.spensdk.tools.HoverPopupWindow;

import java.util.ArrayList;

public abstract class FlowListOrMagAdapter extends FlowAdapter {

	/**
	 * Horizontal card padding in pixels from the list_item_margin resource; it also sets the
	 * section card insets and the dots' bottom padding in magazine mode.
	 */
	int 						m_margin;
	int 						m_padding;
	protected static int[] 		SIZE 		= new int[2];

	/**
	 * One list is reused by every filtering pass, so each call clears and refills this same
	 * instance rather than returning a new list.
	 */
	private final ArrayList<Item> m_results = new ArrayList<Item>();
	private Tag 				  m_tag;
	private int 				  m_type;

	// id of the news currently flagged with the "interest" edito (-1 when none yet)
	private int 				  m_interestId = -1;

	/**
	 * The type passed here is kept as m_type and drives almost every layout branch below; 0, 3 and
	 * 4 are the values checked.
	 */
	public FlowListOrMagAdapter(BaseActivity activity, FlowTask flow, int type) {
		super(activity, flow, type);
		m_tag = flow.getTag();
		m_type = type;
		m_margin = getResources().getDimensionPixelSize(R.dimen.list_item_margin);
		m_padding = getResources().getDimensionPixelSize(R.dimen.list_item_padding);
		// On phones with type 0, filtering is on only for tag id -1015, the section-grouped feed
		// whose hidden news can be revealed by "more"; tablets with type 0 always filter so that
		// groups get flattened.
		if ((m_type == 0) && !isTablet()) setFilter(m_tag.id == -1015);
		if ((m_type == 0) && isTablet()) setFilter(true);
	}

	@Override
	protected ArrayList<Item> performFiltering(CharSequence constraint, ArrayList<Item> items) {
		m_results.clear();
		if (isTablet()) {
			for (Item item : items) {
				if (item instanceof News) m_results.add(item);
				else if (item instanceof Group) for (Item _item : Items.filter(((Group) item).items)) m_results.add(_item);
				else if (item == null) m_results.add(item);
			}
		} else {
			for (Item item : items) {
				if ((item instanceof News) && ((News) item).visible) m_results.add(item);
				else if (item instanceof FixedItem) m_results.add(item);
				else if (item == null) m_results.add(item);
			}
		}
		return m_results;
	}

	@Override
	protected int getItemViewType(News news) {
		if (news.isNativeAd()) return 5;
		else if (m_interestId == -1 ?
					news.editoType == 0
					&& getScore(news) > 0.0d
						: m_interestId == news.id) {
			news.editoType = -1;
			m_interestId = news.id;
		}
		return getNewsType(news);
	}

	private int edito_background(boolean sponsored) { return getResources().getColor((sponsored ? R.color.sponsored_background : R.color.edito_background)); };
	private int edito_text(boolean sponsored) { return getResources().getColor((sponsored ? R.color.sponsored_text : R.color.edito_text)); };

	/**
	 * In magazine mode a survey gets its own label instead of the label for its edito type.
	 */
	private String getEditoLabel(News news) { return (m_type == 3) && news.isSurvey() ? getString(R.string.edito_survey) : API.getEditoLabel(getContext(), news.editoType); };

	double getScore(News news) { return NewsAdapterNormal.getScore(getContext(), news); }

	private Drawable getInterest(News news) { return NewsAdapterNormal.getInterest(getContext(), news); }

	/**
	 * For tag -1015 on a tablet the news' own section is shown; otherwise the master tag is chosen
	 * against the current tag and the user's favorites.
	 */
	private Tag getMasterTag(News news) { return (m_tag.id == -1015) && isTablet() ? news.section : news.getMasterTag(m_tag, getActivity().getFavorites()); }

	private String getQuantityString(int id, int num) { return ResourcesUtils.getQuantityString(getContext(), id, num); };

	@Override
	protected void populateView(View view, int position, News news) {
		
		int type = getNewsType(news);
		// The read state dims text and images, but it is never applied on tag -1002 or to native
		// ads.
		boolean read = getActivity().isReadNews(news) && (m_tag.id != -1002) && !news.isNativeAd();
		
		// Tag -1020 in list mode shows a rank badge of position+1, visible only for the first ten
		// rows.
		if ((m_type == 0) && (m_tag.id == -1020)) {
			TextView count = (TextView) findViewById(view, R.id.count);
			TextViewUtils.setColorFilter(count, 1, count.getCurrentTextColor());
			count.setText(NumberFormat.ellipsize(position + 1, 100));
			count.setVisibility(position < 10 ? View.VISIBLE : View.GONE);
		}
		
		Activity_ account = null;
		if (news.activities.size() > 0) account = news.activities.get(0);

		View provider =	findViewById(view, R.id.provider);
		setOnClickListener(provider, news);
		// A news with an activity shows the acting account with a round 16dp icon; otherwise the
		// provider's square icon and bold name are shown, so radius and overlays are reset for
		// recycled views.
		if ((account != null) && (type != 2)) {
			ImageView_ icon = (ImageView_) findViewById(view, R.id.icon);
			icon.setRadius(dip(16));
			Utils.setImageBitmap(icon, account.account);
			TextView name =	(TextView) findViewById(view, R.id.name);
			if (type != 2) name.setEnabled(!read);
			name.setText(account.getAction(getContext(), name.getCurrentTextColor(), name.getTextSize(), type == 2));			
		} else {
			ImageView_ icon = (ImageView_) findViewById(view, R.id.icon);
			icon.setRadius(0);
			icon.setBackgroundDrawable(null);
			icon.setForeground(null);
			ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), news, 32));
			TextView name =	(TextView) findViewById(view, R.id.name);
			name.setText(Html.fromHtml("<b>" + news.provName + "</b>"));
			if (type != 2) name.setEnabled(!read);
		}
		
		TextView date =	(TextView) findViewById(view, R.id.date);
		// Rows with an activity show the time of that activity rather than the publication date.
		date.setText(DateUtils.getRelativeTimeSpanString(getContext(), account != null ? account.timestamp : news.pubDate, API.currentTimeMillis()));
		
		TextView edito = (TextView) findViewById(view, R.id.edito);
		edito.setBackgroundColor(edito_background(news.isSponsored()));
		edito.setTextColor(edito_text(news.isSponsored()));
		edito.setText(getEditoLabel(news));
		edito.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		edito.setCompoundDrawablePadding(0);
		// The edito badge shows only when its label is non-empty. If it is hidden, or this is the
		// interest news, the interest drawable is added at its right end. Compact types 1 and 4 in
		// modes 0 and 4 drop the text and show the icon alone. The interest news in other layouts
		// keeps its label with 8dp between text and icon.
		edito.setVisibility(edito.getText().length() > 0 ? View.VISIBLE : View.GONE);
		if ((edito.getVisibility() == View.GONE) || (news.editoType == -1)) {
			Drawable d = getInterest(news);
			if (d != null) {
				edito.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
				if (((m_type == 0) || (m_type == 4))
					&& ((type == 1) || (type == 4))) edito.setText(null);
				else if (news.editoType == -1) edito.setCompoundDrawablePadding(dip(8));
				edito.setVisibility(View.VISIBLE);
			}
		}
		
		if (type == 4) {
			TextView recommendation = (TextView) findViewById(view, R.id.recommendation);
			recommendation.setText(account.getParam("c", ""));
		}

		TextView title = (TextView) findViewById(view, R.id.title);
		title.setText(news.title);
		TextViewUtils.setTextLocale(title, news.locale);
		title.setEnabled(!read);
		if (type == 2) {
			View title_ = findViewById(view, R.id.title_);
			setOnClickListener(title_, news.isVideo() ? news : null);
		}
		
		if (m_type == 3) {
			TextView desc = (TextView) findViewById(view, R.id.desc);
			desc.setText(StringUtils.ellipsize(Html.stripHtml(news.desc), 500));
			TextViewUtils.setTextLocale(desc, news.locale);
			desc.setEnabled(!read);
		}
		
		if (type == 2) {
			if (news.type != 1) {
				ImageView mood = (ImageView) findViewById(view, R.id.mood);
				mood.setVisibility(View.GONE);
				TextView rates = (TextView) findViewById(view, R.id.rates);
				rates.setText(getQuantityString(R.plurals.answers, news.nbRates));
				rates.setVisibility(news.nbRates > 0 ? View.VISIBLE : View.GONE);				
			} else {
				int maxRate = news.getMaxRate();
				ImageView mood = (ImageView) findViewById(view, R.id.mood);
				mood.setImageBitmap(maxRate > 0 ? API.getMood(getContext(), maxRate).icon : null);
				mood.setVisibility(maxRate > 0 ? View.VISIBLE : View.GONE);
				TextView rates = (TextView) findViewById(view, R.id.rates);
				rates.setText(news.nbRates > 0 ? NumberFormat.format(news.nbRates) : null);
				rates.setVisibility(news.nbRates > 0 ? View.VISIBLE : View.GONE);
			}
		} else {
			Tag section = getMasterTag(news);
			TextView _section = (TextView) findViewById(view, R.id.tag);
			_section.setText(section != null ? section.name : null);
			_section.setVisibility(section != null ? View.VISIBLE : View.INVISIBLE);
			setOnClickListener(_section, news);
			if (news.type != 1) {
				TextView rates = (TextView) findViewById(view, R.id.rates);
				rates.setText(getQuantityString(R.plurals.answers, news.nbRates));
				rates.setVisibility(news.nbRates > 0 ? View.VISIBLE : View.GONE);
			} else {
				TextView rates = (TextView) findViewById(view, R.id.rates);
				rates.setText(getQuantityString(R.plurals.rates, news.nbRates));
				rates.setVisibility(news.nbRates > 0 ? View.VISIBLE : View.GONE);
			}
			TextView comments = (TextView) findViewById(view, R.id.comments);
			comments.setText(getQuantityString(R.plurals.comments, news.nbComments));
			comments.setVisibility(news.nbComments > 0 ? View.VISIBLE : View.GONE);
			TextView shares = (TextView) findViewById(view, R.id.shares);
			shares.setText(getQuantityString(R.plurals.shares, news.nbShares));
			// Shares show only if there are some and either comments or rates are zero. Example: 3
			// comments, 2 rates and 5 shares hide the share count, while 0 comments, 2 rates and 5
			// shares show it.
			shares.setVisibility((news.nbShares > 0) && ((news.nbComments <= 0) || (news.nbRates <= 0)) ? View.VISIBLE : View.GONE);
		}
		
		ViewGroup	answer = (ViewGroup) findViewById(view, R.id.answer);
		TextView	_answer = (TextView) answer.getChildAt(0);
		if (type == 2) _answer.setTextColor(Color.WHITE);
		// Each action (answer, rate, comment, share) has its label as the first child of its
		// group; the colour filter is set from the label's current colour after any white override
		// for type 2.
		TextViewUtils.setColorFilter(_answer, 0, _answer.getCurrentTextColor());
		answer.setVisibility(news.isSurvey() ? View.VISIBLE : View.GONE);
		setOnClickListener(answer, news);
		
		ViewGroup	rate = (ViewGroup) findViewById(view, R.id.rate);
		TextView	_rate = (TextView) rate.getChildAt(0);
		if (type == 2) _rate.setTextColor(Color.WHITE);
		TextViewUtils.setColorFilter(_rate, 0, _rate.getCurrentTextColor());
		rate.setVisibility(news.isRateable(m_tag) ? View.VISIBLE : View.GONE);
		setOnClickListener(rate, news);

		ViewGroup	comment = (ViewGroup) findViewById(view, R.id.comment);
		TextView	_comment = (TextView) comment.getChildAt(0);
		if (type == 2) _comment.setTextColor(Color.WHITE);
		TextViewUtils.setColorFilter(_comment, 0, _comment.getCurrentTextColor());
		// Comment needs both the news to allow it under this tag and canComment to pass.
		comment.setVisibility(news.isCommentable(m_tag) && canComment(news) ? View.VISIBLE : View.GONE);
		setOnClickListener(comment, news);

		ViewGroup	share = (ViewGroup) findViewById(view, R.id.share);
		TextView	_share = (TextView) share.getChildAt(0);
		if (type == 2) _share.setTextColor(Color.WHITE);
		TextViewUtils.setColorFilter(_share, 0, _share.getCurrentTextColor());
		share.setVisibility(news.isShareable(m_tag) ? View.VISIBLE : View.GONE);
		setOnClickListener(share, news);

		View preview = findViewById(view, R.id.preview);
		ImageView img =	(ImageView) findViewById(preview, R.id.img);
		// The size is asked for even when no image is loaded; size[0] and size[1] are the width
		// and height passed to the image URL.
		int[] size = getImageSize(type, view, position, news);
		if ((news.medias.size() > 0) && shouldLoadImages()) {
			preview.setVisibility(View.VISIBLE);
			String url = API.getImageUrl(getContext(), news.medias.get(0).url, size[0], size[1], 34);
			ImageViewUtils.setImageBitmap(img, url);
			// Read items get a dark or light filter by theme; the else branch clears it so a
			// reused view does not keep the dimming.
			img.setColorFilter(read ? (isBlack() ? DARK_FILTER : LIGHT_FILTER) : null);
		} else {
			// Without a loaded image the preview still shows a placeholder when media exists but
			// image loading is off, for type 2, for compact types in modes 0 and 4, and for every
			// row in mode 4. Compact rows get the small default image and the rest get the big
			// one.
			preview.setVisibility((news.medias.size() > 0)
					|| (type == 2)
					|| (((m_type == 0) || (m_type == 4))
						&& ((type == 4)
							|| (type == 1)))
					|| (m_type == 4) ? View.VISIBLE : View.GONE);
			ImageViewUtils.setImageResource(img, (((m_type == 0) || (m_type == 4))
																&& ((type == 4)
																|| (type == 1))
																? R.drawable.default_image
																: R.drawable.default_image_big));
			img.setColorFilter(null);
		}
		View play = findViewById(view, R.id.play);
		play.setVisibility(news.isVideo() ? View.VISIBLE : View.GONE);
		// Passing null instead of the news leaves non-video previews without a working click
		// target here.
		setOnClickListener(preview, news.isVideo() ? news : null);
		
		// Runs of consecutive news from the same section are drawn as one card. top marks the
		// first row of a run and bottom the last, found by comparing sections with the neighbours
		// in the filtered list.
		if ((m_type == 0) && (m_tag.id == -1015) && !isTablet()) {
			News prev = null;
			if (position > 0) {
				Item item = getItem(position - 1);
				if (item != null) prev = item.getNews();
			}
			News next = null;
			if (position < getCount() - 1) {
				Item item = getItem(position + 1);
				if (item != null) next = item.getNews();
			}
			boolean top = (prev == null) || !news.section.equals(prev.section);
			boolean bottom = (next == null) || !news.section.equals(next.section);
			
			TextView section = (TextView) findViewById(view, R.id.section);
			section.setText(news.section.name);
			section.setVisibility(top ? View.VISIBLE : View.GONE);
			setOnClickListener(section, news);
			// At the bottom of a run the item after this news in the full, unfiltered list is
			// compared by identity with the filtered next. Example: full [A1, A2, A3, B1] filtered
			// to [A1, A2, B1] gives next B1 but _next A3, so "more" shows because section A has
			// hidden news; if they match, "show" appears instead. position is reused here as an
			// index into the full list.
			if (bottom) {
				News _next = null;
				ArrayList<Item> items = getAllItems();
				position = items.indexOf(news);
				if (position < items.size() - 1) {
					Item item = items.get(position + 1);
					if (item != null) _next = item.getNews();
				}
				TextView more = (TextView) findViewById(view, R.id.more);
				more.setVisibility(_next != next ? View.VISIBLE : View.GONE);
				setOnClickListener(more, news);
				TextView show = (TextView) findViewById(view, R.id.show);
				show.setVisibility(_next == next ? View.VISIBLE : View.GONE);
				setOnClickListener(show, news);
			}
			// The header rounds its top corners only on the first row, the footer rounds the
			// bottom corners and appears only on the last row, and the middle card is square and
			// flat so the rows join into one card.
			int r = getResources().getDimensionPixelSize(R.dimen.card_radius);
			int p = m_margin;
			CardView header = (CardView) findViewById(view, R.id.header);
			header.setElevator(false);
			header.setClickable(true);
			header.setVisibility(View.VISIBLE);
			if (top) {
				header.setRadius(r, r, 0, 0);
				header.setPadding(p, p, p, 0);
			} else {
				header.setRadius(0, 0, 0, 0);
				header.setPadding(p, 0, p, 0);
			}
			CardView card = (CardView) findViewById(view, R.id.card);
			card.setRadius(0, 0, 0, 0);
			card.setPadding(p, 0, p, 0);
			card.setElevator(false);
			CardView footer = (CardView) findViewById(view, R.id.footer);
			footer.setRadius(0, 0, r, r);
			footer.setPadding(p, 0, p, p);
			footer.setElevator(false);
			footer.setClickable(true);
			footer.setVisibility(bottom ? View.VISIBLE : View.GONE);
			findViewById(view, R.id.buttons).setVisibility(View.GONE);
		}
		
		// Native ads keep the normal bind but swap the card colour, drop the provider click, date
		// and edito, and show the ad notice and star rating. The action button and the view
		// registration are skipped for type 0 on tablets. Registered views are released in
		// recycleView.
		if (news.isNativeAd()) {
			CardView card = (CardView) findViewById(view, R.id.card);
			card.setBackgroundColor(NativeAds.getBackgroundColor(getContext(), isBlack()));
			provider.setBackgroundDrawable(null);
			setOnClickListener(provider, null);
			date.setVisibility(View.GONE);
			edito.setVisibility(View.GONE);
			TextView advert = (TextView) findViewById(view, R.id.advert);
			advert.setText(NativeAds.getInformationMessage(news));
			advert.setCompoundDrawablesWithIntrinsicBounds(null, null, NativeAds.getInformationIcon(news), null);
			advert.setVisibility(View.VISIBLE);
			setOnClickListener(advert, news);
			RatingBar stars = (RatingBar) findViewById(view, R.id.stars);
			stars.setRating(NativeAds.getRating(news));
			stars.setVisibility(stars.getRating() > 0 ? View.VISIBLE : View.GONE);
			if ((m_type != 0) || !isTablet()) {
				Button more = (Button) findViewById(view, R.id.action);
				more.setText(NativeAds.getAction(news));
				more.setVisibility(more.getText().length() > 0 ? View.VISIBLE : View.GONE);
				NativeAds.registerView(news, view, new View[] { view, title, preview, more });
			}
		}
		
		// Tag -1002 rows get a delete button whose click goes through the long-click handler.
		if (m_tag.id == -1002) {
			View delete = findViewById(view, R.id.delete);
			delete.setVisibility(View.VISIBLE);
			setOnClickListener(delete, news);
		}

		// The hover popup is skipped in magazine mode and when the view's tag already equals this
		// news. Its text is the stripped description, or the title when the description is empty.
		if ((m_type != 3) && !news.equals(view.getTag())){
			HoverPopupWindow hover = new HoverPopupWindow(view);
			hover.setContentText(Html.stripHtml(news.desc.length() > 0 ? news.desc : news.title));
			hover.setPopupGravity(20561);
			hover.setPopupOffset(0, dip(3));
			hover.setAnimationStyle(android.R.style.Animation_Toast);
			hover.setTheme(isBlack());
		}

		// On tablets in list mode the indicator marks the selected row; INVISIBLE keeps its space
		// so rows do not shift.
		if ((m_type == 0) && isTablet()) {
			View indicator = findViewById(view, R.id.indicator);
			indicator.setVisibility(position == getSelectedItemPosition() ? View.VISIBLE : View.INVISIBLE);
		}
		
	}

	@Override
	protected void onClick(View view, News news) {
		Activity_ account = null;
		if (news.activities.size() > 0) account = news.activities.get(0);

		switch (view.getId()) {
		case R.id.rate:
			getActivity().startActivity(MoodsActivity.class, news);
			break;
		case R.id.share:
			getActivity().startActivity(ShareActivity.class, news);
			break;
		case R.id.comment:
			showComments(news);
			break;
		case R.id.provider:
			// The provider click follows the same rule as the bind: the account screen when an
			// activity exists and the type is not 2, else the provider's flow if it has one. The
			// type is found again through getItemViewType, which can also mark the interest news.
			int type = getItemViewType(news);
			if ((account != null)
				&& (type != 2)) getActivity().startActivity(AccountActivity.class, account.account);
			else {
				Tag provider = news.getProviderTag();
				if (provider != null) getActivity().startActivity(FlowActivity.class, provider);
			}
			break;
		case R.id.section:
		case R.id.show:
			getActivity().startActivity(FlowActivity.class, news.section);
			break;
		case R.id.more:
			// Reveals every hidden news in this section across the full list, then sort() rebuilds
			// the rows so filtering keeps them.
			Stats.onOpenSection(m_tag, news.section);
			for (Item item : getAllItems()) if ((item instanceof News)
												&& ((News) item).section.equals(news.section)) ((News) item).visible = true;
			sort();
			break;
		case R.id.preview:
			getActivity().playVideo(news, getTag(), getIndex());
			break;
		case R.id.delete:
			onItemLongClick(view, news);
			break;
		case R.id.title_:
			onItemClick(view, news);
			break;
		case R.id.answer:
			onItemClick(view, news);
			break;
		case R.id.advert:
			NativeAds.showInformation(news);
			break;
		case R.id.tag:
			getActivity().startActivity(FlowActivity.class, getMasterTag(news));
			break;
		}
	}
	
	@Override
	protected void recycleView(View view, int position, News news) {
		View preview = findViewById(view, R.id.preview);
		ImageViewUtils.setImageBitmap((ImageView) findViewById(preview, R.id.img), null);
		if (news.isNativeAd()) NativeAds.unregisterView(news, view);
	}

	@Override
	protected void populateView(View view, int position, Tag tag) {
		Activity_ account =	tag.activities.get(0);
		
		View provider =	findViewById(view, R.id.provider);
		setOnClickListener(provider, tag);
		ImageView_ icon = (ImageView_) findViewById(view, R.id.icon);
		Utils.setImageBitmap(icon, account.account);
		TextView name =	(TextView) findViewById(view, R.id.name);
		name.setText(account.getAction(getContext(), name.getCurrentTextColor(), name.getTextSize(), false));
		TextView date =	(TextView) findViewById(view, R.id.date);
		date.setText(DateUtils.getRelativeTimeSpanString(getContext(), account.timestamp, API.currentTimeMillis()));

		ImageView img = (ImageView) findViewById(view, R.id.img);
		String url = tag.getMediaUrl();
		int[] size = getImageSize(6, view, position, tag);
		if ((url != null) && shouldLoadImages()) {
			url = API.getImageUrl(getContext(), url, size[0], size[1], 34);
			ImageViewUtils.setImageBitmap(img, url);
		} else ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
		
		CheckedTextView check = (CheckedTextView) findViewById(view, R.id.check);
		check.setChecked(getActivity().isFavorite(tag));
		setOnClickListener(check, tag);
		
		TextView _tag = (TextView) findViewById(view, R.id.tag);
		_tag.setText(tag.name);
		
		TextView show = (TextView) findViewById(view, R.id.show);
		setOnClickListener(show, tag);
		
	}
	
	@Override protected void onItemClick(View view, Tag tag) { getActivity().startActivity(FlowActivity.class, tag); }

	@Override
	protected void onClick(View view, Tag tag) {
		Activity_ account = tag.activities.get(0);
		
		switch (view.getId()) {
		case R.id.provider:
			getActivity().startActivity(AccountActivity.class, account.account);
			break;
		case R.id.check:
			// The favourite toggle finishes through the callback, and notifyDataSetChanged rebinds
			// so the check mark reads the new state.
			getActivity().toggleFavorite(tag, new Runnable() { @Override public void run() { notifyDataSetChanged(); } });
			break;
		case R.id.show:
			onItemClick(view, tag);
			break;
		}

	}

	@Override protected void recycleView(View view, int position, Tag tag) {
		ImageViewUtils.setImageBitmap((ImageView) findViewById(view, R.id.img), null);
	}

	/**
	 * The carousel adapter is rebuilt when the slider has none or the view is bound to a different
	 * group (an identity check); otherwise only its data is refreshed. group.items is replaced
	 * with the adapter's list so both share one list, and the slider reopens at the saved
	 * group.index.
	 */
	@Override protected void populateView(View view, int position, Group group) {
		ViewSlider slider = (ViewSlider) findViewById(view, R.id.carousel);
		FlowGroupAdapter adapter = (FlowGroupAdapter) slider.getAdapter();
		if ((adapter == null) || (view.getTag() != group)) {
			adapter = new FlowGroupAdapter(getActivity(), this, getGroupWidth(view), getGroupHeight(view), slider, getFlow(), m_type);
			adapter.addAll(group.items);
			group.items = adapter.getAllItems();
			slider.setAdapter(adapter, group.index);
			slider.setOverScrollMode(View.OVER_SCROLL_NEVER);
			slider.setOnViewChangeListener(new ViewSlider.OnViewChangeListener() {
				@Override public void onViewChanged(int index) {
					// -1 means the group has no more views
					if (index == -1) remove(group);
					else {
						setupDots(view, index);
						group.index = index;
					}
				}
			});
			// In magazine mode the slider takes height 0 and weight 1 to fill the space left in
			// its LinearLayout parent.
			if (m_type == 3) {
				LinearLayout.LayoutParams _lp = (LinearLayout.LayoutParams) slider.getLayoutParams();
				_lp.height = 0;
				_lp.weight = 1.0f;
			}
		} else adapter.notifyDataSetChanged();
		slider.notifyViewChanged();
	}

	/**
	 * Page spacing applies only when there is more than one page, the slider hides when there are
	 * no pages, and the dots hide when there are one or fewer.
	 */
	private void setupDots(View view, int index) {
		ViewSlider slider = (ViewSlider) findViewById(view, R.id.carousel);
		slider.setSpacing(slider.getViewCount() > 1 ? getResources().getDimensionPixelSize(R.dimen.flow_list_group_spacing) : 0);
		slider.setVisibility(slider.getViewCount() > 0 ? View.VISIBLE : View.GONE);
		DotsPageIndicator dots = (DotsPageIndicator) findViewById(view, R.id.dots);
		dots.setPadding(0, 0, 0, (m_type == 3 ? m_margin : 0));
		dots.setVisibility(slider.getViewCount() <= 1 ? View.GONE : View.VISIBLE);
		slider.setPageIndicator(dots);
	}

	/**
	 * Width and height come from the magazine subclass only for type 3; other types pass 0 to the
	 * group adapter.
	 */
	private int getGroupWidth(View view) { return m_type == 3 ? ((FlowMagAdapter) this).getItemWidth(view) : 0; };
	private int getGroupHeight(View view) { return m_type == 3 ? ((FlowMagAdapter) this).getItemHeight(view) : 0; };

	@Override protected void recycleView(View view, int position, Group group) {
		ViewSlider slider = (ViewSlider) findViewById(view, R.id.carousel);
		slider.recycle();
	}
	
	/**
	 * Returns {width, height} in pixels for an item's image in the given layout type; the news and
	 * tag binds read index 0 as width and index 1 as height.
	 */
	protected abstract int[] getImageSize(int type, View view, int position, Item item); 

	/**
	 * Returns the layout type used for a news; this class branches on 1, 2 and 4.
	 */
	protected abstract int getNewsType(News news);

}
