/*
 * Fills in and tears down the full article view for one news item inside a NewsAdapter. It covers
 * the provider header, edito or interest badge, rating mood, lead image or inline video, HTML
 * description, account avatars, recommendations, share buttons, tags, comments and the native-ad
 * or "read more" button. populateView calls the setup helpers in a fixed order, while recycleView
 * and onVisibilityChanged stop the video, release inline image bitmaps and detach the inline
 * advert. The description is rewritten in stages before display, and its inline images are
 * DeferredDrawable layers whose bitmaps are requested only while near the screen, re-checked on
 * every scroll. Preview sizes are computed once in the constructor, and share icons sit in a
 * static cache shared by all instances.
 */
package com.solvarex.appygeekchina.adapters;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.BitmapFactory;
import android.ext.graphics.BitmapMemoryCache;
import android.ext.graphics.BitmapUtils;
import android.ext.graphics.drawable.AnimatedDrawable;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.graphics.drawable.LayerDrawable_;
import android.ext.graphics.drawable.ResizeDrawable;
import android.ext.text.Html;
import android.ext.text.StringUtils;
import android.ext.text.format.NumberFormat;
import android.ext.text.style.ImageSpanUtils;
import android.ext.view.ViewUtils;
import android.ext.view.animation.AnimationUtils;
import android.ext.widget.Button;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ImageView_;
import android.ext.widget.ScrollView;
import android.ext.widget.Scrollable;
import android.ext.widget.TextViewUtils;
import android.ext.widget.ViewSlider;
import android.ext.widget.WebTextView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.youtube.YouTubeActivity;
import com.solvarex.appygeekchina.AccountActivity;
import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.CloudActivity;
import com.solvarex.appygeekchina.FlowActivity;
import com.solvarex.appygeekchina.GalleryActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.RecommendActivity;
import com.solvarex.appygeekchina.VideoActivity;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.advert.NativeAds;
import com.solvarex.appygeekchina.advert.MelsadexAdvertView;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Activity_;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.cms.Comment;
import com.solvarex.appygeekchina.cms.Media;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.social.ShareProvider;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tagnav.TagNav;
import com.solvarex.appygeekchina.widget.ScrollHandler;
import com.solvarex.appygeekchina.widget.VideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Renvoie la vue de preview pour une news
 */
public class NewsAdapterNormal extends NewsAdapter.Populator {
	/**
	 * Ids of the lead image block's children, handed to SCROLL_HANDLER.onScrollChanged on every
	 * scroll together with the image view.
	 */
	private static final int[] VIEW_IDS = new int[] {
			R.id.img, R.id.play, R.id.img_progress, R.id.download, R.id.player, R.id.media_view
	};
	/**
	 * Static cache of resized share-target icons, keyed by "packageName,iconResourceId". It is
	 * shared by every instance and nothing in this class removes entries, so each icon is loaded
	 * and resized once per process.
	 */
	private static final HashMap<String, Drawable> ICONS = new HashMap<String, Drawable>();
	/**
	 * When the handler reports the action buttons shown or hidden, each arrow is enabled only if
	 * the slider has a page on that side. For example, index 0 of 3 shows right but not left.
	 * Share is shown only for shareable news, and expand stays visible in landscape whatever the
	 * scroll state.
	 */
	private final ScrollHandler SCROLL_HANDLER = new ScrollHandler(getActivity()) {
		protected void onActionButtonVisibilityChanged(Scrollable scroller, boolean visible) {
			// Relies on the scroller's tag holding the News being shown; any other tag type makes
			// this cast throw.
			News news = (News) ((ScrollView) scroller).getTag();
			
			boolean isShareable = news.isShareable(m_tag);
			if (shouldShowSwipeButtons()) {
				ViewSlider slider = (ViewSlider) getActivity().findViewById(R.id.slider);
				int index = slider.getCurrentViewIndex();
				int count = slider.getViewCount();
				
				getActivity().setActionButtonVisibility(R.id.left, index > 0 && visible);
				getActivity().setActionButtonVisibility(R.id.right, index < count - 1 && visible);
			}
			getActivity().setActionButtonVisibility(R.id.share, isShareable && visible);
			getActivity().setActionButtonVisibility(R.id.expand, isLandscape() || visible);
		}
	};
	/**
	 * Share-target icons are normalised to 48dp squares; built-in buttons are shrunk by 2dp on
	 * each side.
	 */
	private final int ICON_SIZE = dip(48);
	private final int ICON_PADDING = dip(2);	
	private ShareProvider m_provider = null;
	private Tag m_tag;
	private int m_index;
	/**
	 * m_width/m_height size the lead image; m_width2/m_height2 bound the inline description
	 * images.
	 */
	int m_width, m_height, m_width2, m_height2;

	/**
	 * All four sizes are computed once here from the window at construction time and are not
	 * refreshed later.
	 */
	public NewsAdapterNormal(NewsAdapter adapter, Tag tag, int index) {
		super(adapter);
		m_tag = tag;
		m_index = index;
		m_width = computePreviewWidth(adapter);
		m_height = computePreviewHeight(adapter);
		m_width2 = computeInlineWidth(adapter);
		m_height2 = computeInlineHeight(adapter);
		registerYouTubeFactory();
	}
	
	/**
	 * In landscape the adapter's list width is subtracted, leaving the rest of the window for the
	 * preview; in portrait the full window width is used.
	 */
	private int computePreviewWidth(NewsAdapter a) {
		int windowWidth = getActivity().getWindowWidth();
		return windowWidth - (isLandscape() ? a.getListWidth() : 0);
	}

	private int computePreviewHeight(NewsAdapter a) {
		int windowHeight = getActivity().getWindowHeight();
		if (!isTablet()) windowHeight += getActivity().getActionBarHeight();
		// Height is two thirds of the width, capped at half the window and never below 165dp.
		// Phones first add the action bar height to the window. For example, width 1080 and window
		// 1700 + 150 give min(720, 925) = 720.
		return Math.max(Math.min(computePreviewWidth(a) * 2 / 3, windowHeight / 2), dip(165));
	}

	private int computeInlineWidth(NewsAdapter a) {	
		int previewWidth = computePreviewWidth(a);
		// The inline width is the preview width minus the news margin on both sides.
		return previewWidth - getResources().getDimensionPixelSize(R.dimen.news_margin) * 2;
	}

	private int computeInlineHeight(NewsAdapter a) {		
		// The inline height bound is BitmapFactory's maximum size. It is used only as the height
		// limit in inline image URLs, so the width is what really constrains them.
		int maxHeight = BitmapFactory.getMaximumSize(null);
		return maxHeight;
	}

	/** Méthodes de création des vues et initialisation **/

	/**
	 * Ajout d'un listener pour la gestion de la fonction "scroll".
	 */
	void setupScroll(final View view) {
		// Each scroll forwards the offset to SCROLL_HANDLER, with the image as parallax target
		// only while it is visible. When the description is drawn as text, not a web view, the
		// visibility of every inline image is also re-evaluated.
		final ScrollView scroller = (ScrollView) findViewById(view, R.id.scroller);
		scroller.setOnScrollChangedListener(new Scrollable.OnScrollChangedListener() {
			public void onScrollChanged(Scrollable scroller, int offset) {
				View image = findViewById(view, R.id.image);
				boolean parallax = image.getVisibility() == View.VISIBLE;
				SCROLL_HANDLER.onScrollChanged(scroller, offset, parallax ? image : null, VIEW_IDS);
				
				WebTextView desc = (WebTextView) findViewById(view, R.id.desc);
				if (desc != null && !desc.isWebView()) updateImageSpans(desc, desc.getText());
			}
		});
	}

	/**
	 * Only spans whose drawable has already been drawn once (m_xy set) can be placed on screen, so
	 * the others are skipped. The cast assumes every ImageSpan came from the image handler set in
	 * populateView.
	 */
	private void updateImageSpans(WebTextView desc, Spannable ss) {
		ImageSpan[] spans = ss.getSpans(0, ss.length(), ImageSpan.class);
		for (ImageSpan span : spans) {
		DeferredDrawable drawable = (DeferredDrawable) span.getDrawable();
			if (drawable.m_xy != null) updateVisibility(desc, drawable);
		}
	}

	private String getTitle(String title, String copyright) {
		if (copyright != null) title = (title != null ? title + "\n\n" : "") + copyright;
		return title;
	}

	/**
	 * Rewrites the raw description HTML into the form the description view displays; the caller
	 * must pass non-null text.
	 */
	private String getDescription(String desc, String copyright) {
		// drop the first inline photo when the text before it is too short
		int index = desc.indexOf("<img src=\"media://0\"/>");
		// Media 0 is also the lead image shown above, so it is dropped when fewer than 150
		// plain-text characters precede it. A description that starts with the image has an empty
		// prefix and always loses it; replace removes every copy of that exact tag.
		if (index != -1 && Html.stripHtmlDirty(desc.substring(0, index)).length() < 150)
			desc = desc.replace("<img src=\"media://0\"/>", "");

		// make sure first part of description is inside a paragraph, append copyright
		if (desc.indexOf("<p>") == -1)
			desc = "<p>" + desc + "</p>";
		if (copyright != null)
			desc += "<p>" + copyright + "</p>";

		// remove empty paragraphs left
		desc = desc.replaceAll("<p> *</p>", "");
		return desc;
	}
	/**
	 * Score d'intérêt de la news (0 si TagNav est inactif, non entraîné ou si le score est trop faible)
	 */
	static double getScore(Context context, News news) {
		// Returns 0 unless TagNav is both enabled and trained, and any score under 0.175 is also
		// flattened to 0. So 0.15 gives 0 and 0.3 is kept.
		if (!TagNav.isEnabled(context)) return 0;
		if (!TagNav.isTrained(context)) return 0;
		double score = news.score;
		if (score < 0.175) score = 0;
		return score;
	}

	/**
	 * A zero score means no badge, so callers must handle null. Otherwise the interest icon is
	 * scaled to 16dp and its level is set from the score.
	 */
	static Drawable getInterest(Context context, News news) {
		double score = getScore(context, news);
		if (score == 0) return null;
		Drawable d = context.getResources().getDrawable(R.drawable.ic_interest_edito);
		double logScore = 1 + Math.log10(score);
		// Drawable levels run 0..10000, so the score is used as a fraction: 0.42 becomes level
		// 4200.
		d.setLevel((int) (score * 10000));
		// The context must be a BaseActivity, because dip() is only reached through that cast.
		int size = ((BaseActivity) context).dip(16);
		return new ResizeDrawable(d, size, size);
	}

	/**
	 * Sponsored news use the sponsored colour pair and others the edito pair; edito_text follows
	 * the same rule.
	 */
	private int edito_background(boolean sponsored) {
		return getResources().getColor(!sponsored ? R.color.edito_background : R.color.sponsored_background);
	}

	private int edito_text(boolean sponsored) {
		return getResources().getColor(!sponsored ? R.color.edito_text : R.color.sponsored_text);
	}

	/**
	 * The inverse arrow is chosen by the caller, which passes isBlack().
	 */
	private Drawable dropdown(boolean inverse) {
		return getResources().getDrawable(!inverse ? R.drawable.ic_ab_dropdown : R.drawable.ic_ab_dropdown_inverse);
	}
	/**
	 * Loads the lead image, or switches to click-to-download when auto-loading is off, the url is
	 * not already the image's tag and the bitmap is not in the memory cache. The image's parent
	 * must contain a download child.
	 */
	void ImageViewUtils_setImageBitmap(final ImageView img, final String url) {
		final View download = findViewById((View) img.getParent(), R.id.download);
		boolean clickToDownload = !shouldLoadImages() && !url.equals(img.getTag()) && BitmapMemoryCache.get(url) == null;

		if (!clickToDownload) {
			ImageViewUtils.setImageBitmap(img, url);
			download.setVisibility(View.GONE);
			download.setOnClickListener(null);
		} else {
			final View view = (View) img.getParent();
			final View play = findViewById(view, R.id.play);
			// The play button's visibility is captured before it is hidden, so the click can
			// restore it once the bitmap is requested.
			final int visibility = play != null ? play.getVisibility() : View.GONE;

			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View view) {
					ImageViewUtils.setImageBitmap(img, url);
					download.setVisibility(View.GONE);
					download.setOnClickListener(null);
					if (play != null) play.setVisibility(visibility);
				}
			};
			ImageViewUtils.setImageBitmap(img, null);
			download.setVisibility(View.VISIBLE);
			download.setOnClickListener(listener);
			if (play != null) play.setVisibility(View.GONE);
		}
	}

	/**
	 * Same click-to-download rule as the lead image, without the tag check. A null url never
	 * counts as click-to-download and is passed straight through.
	 */
	void ImageSpanUtils_setImageDrawable(DeferredDrawable d, String url) {
		boolean clickToDownload = !shouldLoadImages() && url != null && BitmapMemoryCache.get(url) == null;
		if (!clickToDownload) {
			ImageSpanUtils.setImageDrawable(getContext(), d, url);
		} else {
			ImageSpanUtils.setImageDrawable(getContext(), d, null);
		}
	}

	private DeferredDrawable inflateDrawable(String url) {
		Drawable background = ResourcesUtils.getDrawable(getContext(), android.R.attr.galleryItemBackground);
		Drawable img = new ColorDrawable(Color.TRANSPARENT);
		Drawable overlay = url.startsWith("youtube://") ?
				new CenterDrawable(getResources().getDrawable(R.drawable.ic_btn_play_big), 0) :
				new ColorDrawable(Color.TRANSPARENT);
		Drawable spinner = new AnimatedDrawable(new CenterDrawable(new ProgressBar(getContext()).getIndeterminateDrawable(), 0), 3500);
		DeferredDrawable layer = new DeferredDrawable(new Drawable[] { background, img, overlay, spinner }) {
			/**
			 * Wraps drawables that have an intrinsic size in a CenterDrawable
			 * before setting them in the layer.
			 */
			public boolean setDrawableByLayerId(int id, Drawable d) {
				if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) d = new CenterDrawable(d, 1);
				return super.setDrawableByLayerId(id, d);
			}
		};
		layer.setId(1, R.id.img);
		layer.setId(3, R.id.img_progress);
		layer.startTransition(0);
		((AnimatedDrawable) spinner).stop();
		return layer;
	}

	/**
	 * An inline description image that knows its text view and url but hands the url to the loader
	 * only while near the screen. m_xy stays null until the first draw; m_visible records which
	 * state was last applied.
	 */
	private class DeferredDrawable extends LayerDrawable_ {
		private WebTextView m_parent;
		private String m_url;
		private int[] m_xy;
		private boolean m_visible = false;

		public DeferredDrawable(Drawable[] d) {
			super(d);
		}

		public void setParent(WebTextView parent) {
			m_parent = parent;
		}

		public void setImageUrl(String url) {
			m_url = url;
		}

		public void setImageVisibility(boolean visible) {
			// Acting only on a change keeps repeated scroll events from re-requesting or
			// re-clearing the same image.
			if (visible != m_visible) {
				ImageSpanUtils_setImageDrawable(this, visible ? m_url : null);
				m_visible = visible;
			}
		}

		public void draw(Canvas c) {
			if (m_xy == null) {
				Rect clip = c.getClipBounds();
				// On the first draw the negated clip origin is stored as the drawable's offset
				// inside the text. From then on updateVisibility can place it on screen without
				// waiting for another draw.
				m_xy = new int[] { -clip.left, -clip.top };
				updateVisibility(m_parent, this);
			}
			super.draw(c);
		}
	}

	/**
	 * Treats an image as visible when any part of it lies between the top of the screen and 1.5
	 * screen heights down, so images just below the fold preload. Only the vertical position is
	 * tested.
	 */
	private void updateVisibility(WebTextView desc, DeferredDrawable d) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		int[] xy = new int[2];
		desc.getLocationOnScreen(xy);
		xy[0] += desc.getPaddingLeft();
		xy[1] += desc.getPaddingTop();

		int top = xy[1] + d.m_xy[1];
		int height = d.getBounds().height();
		int screenHeight = metrics.heightPixels;
		screenHeight += screenHeight / 2; // for preload

		// With a 1920px screen the limit is 2880. An image at top 2500, height 400, loads, while
		// one at top -500 ends at -100 and is released.
		d.setImageVisibility(top + height > 0 && top < screenHeight);
	}

	/*
	 * Plays a video (YouTube or other). For other videos, a preroll is run first
	 * and the video starts once it is done.
	 */
	private void startVideo(View view, final News news) {
		// Media with content type "you" are handed to the activity's player. Any other video plays
		// inline in a VideoPlayer added over the clicked image container.
		if (news.medias.get(0).contentType.equals("you")) {
			getActivity().playVideo(news, m_tag, m_index);
		} else {
			final VideoPlayer player = new VideoPlayer(getContext());
			player.setId(R.id.player);
			player.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					player.toggle();
				}
			});
			player.getVideoController().setFullScreenListener(new View.OnClickListener() {
				public void onClick(View view) {
					Bundle state = new Bundle();
					player.onSaveInstanceState(state);
					// The player's state goes into a Bundle so VideoActivity can carry on from the
					// current point.
					getActivity().startActivity(VideoActivity.class, m_tag, m_index, news, state);
				}
			});
			player.setOnCompletionListener(new VideoPlayer.OnCompletionListener() {
				public void onCompletion() {
					Stats.onVideoCompleted(news, false);
					stopVideo(view);
				}
			});
			player.setOnErrorListener(new VideoPlayer.OnErrorListener() {
				public void onError(String msg) {
					getActivity().showErrorMessage(msg, false);
				}
			});
			ViewGroup layout = (ViewGroup) view;
			// -1, -1 are MATCH_PARENT, so the player covers the whole image container.
			layout.addView(player, -1, -1);
			ViewUtils.resetViewHolders(layout, player.getId());
			// Playback starts only from this callback. startPreroll calls it directly when no
			// preroll is set up, so the video starts either after the preroll or at once.
			startPreroll(player, news, new BaseActivity.AffiliationListener() {
				public void onResult(boolean success) {
					stopPreroll(player);
					Stats.onOpenVideo(news, m_tag, 0, false);
					player.start(news.medias.get(0).link, news.medias.get(0).url);
					player.getVideoController().lock();
				}
			});
		}
	}

	/**
	 * The view must be the image container that startVideo added the player to; if there is no
	 * player, nothing happens.
	 */
	private void stopVideo(View view) {
		ViewGroup layout = (ViewGroup) view;
		VideoPlayer player = (VideoPlayer) layout.findViewById(R.id.player);

		if (player != null) {
			stopPreroll(player);
			player.stop();
			layout.removeView(player);
			ViewUtils.resetViewHolders(layout, player.getId());
		}
	}
	/**
	 * If the activity sets up a preroll, the action bar is hidden while it plays. Otherwise the
	 * listener is told false straight away and the caller moves on to the video.
	 */
	private void startPreroll(VideoPlayer player, News news, BaseActivity.AffiliationListener listener) {
		boolean success = getActivity().setupAffiliation(player, player.getId(), getAdverts(news), news, listener);
		if (success) {
			getActivity().setActionBarVisibility(false);
		} else {
			listener.onResult(success);
		}
	}
	/**
	 * Passing null adverts and news to setupAffiliation tears the preroll down; the action bar and
	 * the player's visibility are restored before playback.
	 */
	private void stopPreroll(VideoPlayer player) {
		getActivity().setActionBarVisibility(true);
		getActivity().setupAffiliation(player, player.getId(), null, null);
		player.setVisibility(View.VISIBLE);
	}	
	/**
	 * Keeps only the "Preroll" adverts, and returns null for premium users or while VideoActivity
	 * reports capping, so no preroll is set up.
	 */
	private ArrayList<Advert> getAdverts(News news) {
		ArrayList<Advert> adverts = API.filterAdverts(getContext(), news.adverts, "Preroll");
		if (isPremium() || VideoActivity.isCapping()) adverts = null;
		return adverts;
	}

	private String getLink(String text, String url) {
		int color = ResourcesUtils.getColor(getContext(), R.attr.textColorLinkBackground);
		return String.format("<a style=\"background-color: %s; text-decoration: none;\" href=\"%s\">%s</a>", Html.getColor(color), url, text);
	}

	private String getUrl(Tag tag) {
		return "tag://" + tag.id;
	}

	/**
	 * Walks a normalised copy in step with the original text using the same indices, so normalize
	 * must keep the length. Non-letters and whole HTML tags are copied, and existing anchors are
	 * copied entire so links never nest. At each word, the first tag name that matches as a whole
	 * word becomes a link. With tag "Mars", "Marseille Mars" leaves Marseille alone and links only
	 * the second word.
	 */
	private String linkify(String text, ArrayList<Tag> tags) {
		StringBuffer buf = new StringBuffer();
		String plain = StringUtils.normalize(text);

		String[] names = new String[tags.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = StringUtils.normalize(tags.get(i).name);
		}

		for (int i = 0, j, len = plain.length(); i < len; ) {
			char ch = 0;

			for (j = i; j < len; ++j) {
				ch = plain.charAt(j);
				if (Character.isLetter(ch) || ch == '<') break;
				buf.append(text.charAt(j));
			}
			i = j;
			if (i == len) break;

			if (ch == '<') {
				if (plain.startsWith("<a href=", i)) {
					j = plain.indexOf("</a>", i); // don't treat links inside links
					// Copies through the closing "</a>", whose length is the 4 added to the index.
					if (j >= 0) { buf.append(text.substring(i, j + 4)); i = j + 4; }
					else i = j = len;
				} else {
					j = plain.indexOf('>', i);
					if (j >= 0) { buf.append(text.substring(i, j + 1)); i = j + 1; }
					else i = j = len;
				}
			} else {
				boolean replaced = false;
				for (int k = 0; k < names.length; k++) {
					if (names[k] == null) continue;
					if (!plain.startsWith(names[k], i)) continue;

					int start = j;
					int end = j + names[k].length();
					// A match is rejected when a letter follows it, so a tag name never matches
					// the start of a longer word.
					if (end != len && Character.isLetter(plain.charAt(end))) continue;

					names[k] = null; // one link per tag
					replaced = true;
					buf.append(getLink(text.substring(start, end), getUrl(tags.get(k))));
					i = end;
					break;
				}
				// With no tag match, the rest of the word is copied as is, so a name can't match
				// starting in the middle of a word.
				if (!replaced) {
					for (j = i; j < len; ++j) {
						ch = plain.charAt(j);
						if (!Character.isLetter(ch)) break;
						buf.append(text.charAt(j));
					}
					i = j;
				}
			}
		}

		return buf.toString();
	}

	private String linkify(String text) {
		return text.replaceAll("<img src=\"(media://\\d+)\"/?>", "<a href=\"$1\">$0</a><br>");
	}

	private void registerYouTubeFactory() {
		// called only for its side effect of registering the YouTube factory
		YouTubeActivity.createPlayVideoIntent(getContext(), null);
	}

	private String fixYouTubeVideos(String text) {
		return text.replaceAll("<a href=\"http://youtube.com/watch\\?v=(.*?)\">(.*?)</a>",
				"<a href=\"youtube://$1\"><img src=\"youtube://$1\"></a><br>");
	}

	private boolean hasYouTube(String text) {
		return text.contains("http://youtube.com/watch");
	}

	/**
	 * A web view is used when the global setting asks for it, or when the text has a script or an
	 * inline advert and no YouTube link. A description with both a script and a YouTube link stays
	 * in text mode unless the setting forces it.
	 */
	private boolean shouldUseWebView(News news) {
		return shouldUseWebView() ||
				!hasYouTube(news.desc) && (hasScript(news.desc) || hasMelsadexVideo(news));
	}

	private boolean hasScript(String desc) {
		return desc.contains("<script");
	}

	/**
	 * Applies the same visibility to the neighbouring divider: the child before the view when
	 * previous is true, otherwise the one after. The parent must have a child on that side.
	 */
	private void setVisibility(View view, boolean visible, boolean previous) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		// also set visibility for nearby rule
		ViewGroup parent = (ViewGroup) view.getParent();
		int index = parent.indexOfChild(view);
		View divider = parent.getChildAt(previous ? index - 1 : index + 1);
		divider.setVisibility(view.getVisibility());
	}

	/**
	 * Only BitmapDrawables of the wrong size are rescaled to ICON_SIZE. Other drawable types are
	 * cached as loaded, at whatever size they have.
	 */
	private Drawable loadIcon(ResolveInfo info) {
		String key = info.activityInfo.packageName + "," + info.activityInfo.icon;
		Drawable icon = ICONS.get(key);
		if (icon == null) {
			icon = info.loadIcon(getContext().getPackageManager());
			if (icon.getIntrinsicWidth() != ICON_SIZE || icon.getIntrinsicHeight() != ICON_SIZE) {
				if (icon instanceof BitmapDrawable) {
					Bitmap bmp = ((BitmapDrawable) icon).getBitmap();
					bmp = BitmapUtils.resize(bmp, ICON_SIZE, ICON_SIZE);
					icon = new BitmapDrawable(getResources(), bmp);
				}
			}
			ICONS.put(key, icon);
		}
		return icon;
	}

	/**
	 * Shows one round 32dp avatar per distinct account taken from non-"rec" activities, with at
	 * most three icons. Duplicates are detected through the list's contains. Tapping an avatar
	 * smooth-scrolls the article down to the activities section.
	 */
	void setupAccounts(final View view, ArrayList<Activity_> activities) {
		LinearLayout layout = (LinearLayout) findViewById(view, R.id.accounts);
		layout.removeAllViews();

		if (activities == null || activities.size() == 0) {
			layout.setVisibility(View.GONE);
			return; // we're done, no activity
		}

		ArrayList<Account> accounts = new ArrayList<Account>();

		for (int i = 0, j = 0; i < activities.size(); i++) {
			Activity_ activity = activities.get(i);
			if (activity.type.equals("rec")) continue;
			if (accounts.contains(activity.account)) continue;
			accounts.add(activity.account);
			// The fourth distinct account is added to the list before this break, so it counts
			// toward visibility but gets no icon.
			if (j++ == 3) { j--; break; }

			final Account account = activity.account;
			ImageView_ icon = new ImageView_(getContext());
			icon.setLayoutParams(new LinearLayout.LayoutParams(dip(32), dip(32)));
			icon.setRadius(dip(16));
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ViewUtils.setMargins(icon, 0, 0, dip(8), 0);
			Utils.setImageBitmap(icon, account);
			icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View _view) {
					ScrollView scroller = (ScrollView) findViewById(view, R.id.scroller);
					scroller.smoothScrollTo(0, findViewById(view, R.id.activities).getTop());
				}
			});
			layout.addView(icon);
		}

		layout.setVisibility(accounts.size() > 0 ? View.VISIBLE : View.GONE);
	}
	/**
	 * A null list hides the section. An empty list shows a single card asking the user to connect
	 * or to follow, depending on login state. Otherwise up to three non-"rec" activities are
	 * listed, each preceded by a divider.
	 */
	void setupActivities(View view, ArrayList<Activity_> activities) {
		LinearLayout layout = (LinearLayout) findViewById(view, R.id.activities);
		layout.removeAllViews();

		if (activities == null) {
			layout.setVisibility(View.GONE);
			return; // we're done
		}

		if (activities.size() == 0) {
			view = inflate(layout, R.layout.activity_card);
			final boolean isConnected = AccountManager.isConnected(getContext());
			TextView message = (TextView) findViewById(view, R.id.message);
			message.setText(getString(isConnected ? R.string.card_follow_message : R.string.card_connect_message));
			Button action = (Button) findViewById(view, R.id.action);
			action.setText(getString(isConnected ? R.string.card_follow_action : R.string.card_connect_action));
			action.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (!isConnected) {
						getActivity().startActivity(AccountActivity.class, 0);
					} else {
						getActivity().startActivity(AccountActivity.class, 3);
					}
				}
			});
			layout.addView(view);
			layout.setVisibility(View.VISIBLE);
			return; // we're done, no activity
		}

		for (int i = 0, j = 0; i < activities.size(); i++) {
			Activity_ activity = activities.get(i);
			if (activity.type.equals("rec")) continue;
			if (j++ == 3) { j--; break; }
			
			final Account account = activity.account;
			view = inflate(layout, R.layout.divider);
			layout.addView(view);

			view = inflate(layout, R.layout.activity_item);
			populateView(view, account, activity);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					getActivity().startActivity(AccountActivity.class, account);
				}
			});
			layout.addView(view);
		}

		// With five non-"rec" activities there are three items and three dividers, six children in
		// all. A list holding only "rec" entries adds nothing and hides the section.
		layout.setVisibility(layout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fills one activity or recommendation row. The recommendation text and edit button exist only
	 * in some layouts, so that part runs only when the row has a recommendation view.
	 */
	private void populateView(View view, final Account account, final Activity_ activity) {
		ImageView_ icon = (ImageView_) findViewById(view, R.id.icon);
		Utils.setImageBitmap(icon, account);

		TextView action = (TextView) findViewById(view, R.id.action);
		action.setText(activity.getAction(getContext(), action.getCurrentTextColor(), action.getTextSize(), false));
		// "moo" activities get tighter line spacing (0.8) than the rest (1.1).
		action.setLineSpacing(0, activity.type.equals("moo") ? 0.8f : 1.1f);

		TextView recommendation = (TextView) findViewById(view, R.id.recommendation);
		if (recommendation != null) {
			recommendation.setText(activity.getParam("c", ""));
			recommendation.setMaxLines(Integer.MAX_VALUE);
			recommendation.setVisibility(recommendation.getText().length() > 0 ? View.VISIBLE : View.GONE);

			View edit = findViewById(view, R.id.edit);
			// The edit button shows only on the signed-in user's own recommendation.
			edit.setVisibility(account.id.equals(AccountManager.getAccountId(getContext())) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Rebuilds the "rec" rows above the layout's last child, which is kept across calls. The
	 * section counts as expanded when the layout's tag equals the view's tag. Collapsed, it shows
	 * just the first recommendation; expanded, it shows all of them with dividers between.
	 */
	void setupRecommendations(final View view, final News news, ArrayList<Activity_> activities) {
		final LinearLayout layout = (LinearLayout) findViewById(view, R.id.recommendations);
		while (layout.getChildCount() > 1) layout.removeViewAt(0);

		if (activities == null) {
			layout.setVisibility(View.GONE);
			return; // we're done
		}

		// If the view has no tag, the section can never count as expanded.
		final boolean wasExpanded = view.getTag() != null && view.getTag().equals(layout.getTag());
		
		for (int i = 0, j = 0; i < activities.size(); i++) {
			final Activity_ activity = activities.get(i);
			if (!activity.type.equals("rec")) continue;
			final Account account = activity.account;

			if (j > 0) {
				View divider = inflate(layout, R.layout.divider);
				// j counts children inserted from index 0, so each divider lands directly after
				// the previous recommendation and before the kept last child.
				layout.addView(divider, j++);
			}

			View child = inflate(layout, R.layout.recommendation_item);
			populateView(child, account, activity);
			findViewById(child, R.id.account).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					getActivity().startActivity(AccountActivity.class, account);
				}
			});
			findViewById(child, R.id.edit).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					getActivity().startActivity(RecommendActivity.class,
							news, activity.getParam("c", ""));
				}
			});
			layout.addView(child, j++);

			if (!wasExpanded) break; // only one recommendation when not expanded
		}

		final ImageView expand = (ImageView) findViewById(view, R.id.expand_);
		expand.setImageResource(!wasExpanded ? R.drawable.ic_down : R.drawable.ic_up);
		expand.setVisibility(View.GONE);
		int nbRec = 0;
		for (Activity_ a : activities) if (a.type.equals("rec")) nbRec++;
		final int nbRecommendations = nbRec;
		// Clicking expand flips the state by setting or clearing the layout tag, then rebuilds the
		// whole section.
		expand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View _view) {
				layout.setTag(!wasExpanded ? view.getTag() : null);
				setupRecommendations(view, news, activities);
			}
		});
		// Line counts are known only after layout, so the expand button decision is posted. It
		// shows for more than one recommendation, or for a single one longer than three lines;
		// collapsed text is clamped to three lines.
		getActivity().post(new Runnable() {
			public void run() {
				View child = layout.getChildAt(0);
				if (child != null) {
					TextView recommendation = (TextView) findViewById(child, R.id.recommendation);
					if (recommendation != null) {
						expand.setVisibility(nbRecommendations > 1 ||
								(nbRecommendations == 1 && recommendation.getLineCount() > 3) ? View.VISIBLE : View.GONE);
						recommendation.setMaxLines(wasExpanded ? Integer.MAX_VALUE : 3);
					}
				}
			}
		});

		layout.setVisibility(nbRecommendations > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The share row and the divider before it are hidden when no button was added.
	 */
	void setupShares(View view, News news) {
		ViewGroup shares = (ViewGroup) findViewById(view, R.id.shares);
		int nbShares = addShares(shares, news, 3);
		setVisibility(shares, nbShares > 0, true);
	}

	/**
	 * The ShareProvider is created on first use and kept for this populator. Shareable news get up
	 * to max app targets, then save if saveable, then share. With five targets that is 3 + save +
	 * share = 5; a non-shareable but saveable news gets 1.
	 */
	private int addShares(ViewGroup layout, News news, int max) {
		if (m_provider == null)
			m_provider = new ShareProvider(getContext(), 0);			
		layout.removeAllViews();
		int count = 0;
		
		if (news.isShareable(m_tag)) {
			for (final ResolveInfo info : m_provider.queryIntentActivities()) {
				if (count == max) break;
				addShareButton(layout, info, news);
				count++;
			}
		}
		if (news.isSaveable(m_tag)) {
			addShareButton(layout, R.id.save, getActivity().isSavedNews(news) ?
					R.drawable.ic_btn_saved : R.drawable.ic_btn_save);
			count++;
		}
		if (news.isShareable(m_tag)) {
			addShareButton(layout, R.id.share, R.drawable.ic_btn_share);
			count++;
		}
		return count;
	}

	/**
	 * An app-target button shows the cached app icon with no background or tint, and launches that
	 * target through the shared provider.
	 */
	private void addShareButton(ViewGroup layout, final ResolveInfo info, final News news) {
		Button b = (Button) inflate(layout, R.layout.share_item);
		b.setImageDrawable(loadIcon(info));
		b.setBackgroundColor(Color.TRANSPARENT);
		b.setColorFilter(Color.TRANSPARENT);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				m_provider.startActivity(getActivity(), info, news, 0, false);
			}
		});
		layout.addView(b);
	}

	/**
	 * A built-in button is shrunk by ICON_PADDING on each side, with the margins grown by the same
	 * amount so its footprint is unchanged. share_item must therefore declare a fixed pixel width.
	 */
	private void addShareButton(ViewGroup layout, final int id, int iconId) {
		Button b = (Button) inflate(layout, R.layout.share_item);
		b.setImageResource(iconId);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) b.getLayoutParams();
		lp.width -= ICON_PADDING * 2;
		lp.height -= ICON_PADDING * 2;
		lp.leftMargin += ICON_PADDING;
		lp.topMargin += ICON_PADDING;
		lp.rightMargin += ICON_PADDING;
		lp.bottomMargin += ICON_PADDING;
		// Equal padding centres the icon: a 144px button with a 96px icon gets 24px on every side.
		int size = (lp.width - b.getDrawable().getIntrinsicWidth()) / 2;
		b.setPadding(size, size, size, size);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The id is set only during dispatch, so the activity's onClick can recognise save
				// or share, then cleared so no id is left on the button.
				view.setId(id);
				getActivity().onClick(view);
				view.setId(View.NO_ID);
			}
		});
		layout.addView(b);
	}


	void setupTags(View view, News news) {
		ViewGroup tags = (ViewGroup) findViewById(view, R.id.tags);
		int nbTags = addTags(tags, news, 3);
		setVisibility(tags, nbTags > 0, true);
	}

	/**
	 * Skips tags named like the provider (ignoring case) and the tag currently being browsed, and
	 * stops after max. A "..." button that opens the full tag cloud is added only when the loop
	 * broke early, so another displayable tag exists. Six ordinary tags give 3 + "..." = 4.
	 */
	private int addTags(final ViewGroup layout, final News news, int max) {
		int size = news.tags.size();
		layout.removeAllViews();

		int n = 0;
		int i;
		for (i = 0; i < size; i++) {
			Tag tag = news.tags.get(i);
			if (tag.name.equalsIgnoreCase(news.provName)) continue;
			if (tag.equals(m_tag)) continue;
			if (n == max) break;
			addTag(layout, tag.name, tag);
			n++;
		}

		if (i < size) {
			addTag(layout, "...", news);
			n++;
		}

		return n;
	}

	/**
	 * A Tag argument opens that tag's flow; anything else, here the News, opens the tag cloud.
	 */
	private void addTag(ViewGroup layout, String name, final Object arg) {
		Button b = (Button) inflate(layout, R.layout.tag_item);
		b.setTextSize(getActivity().getFontSize());
		b.setText(name);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (arg instanceof Tag)
					getActivity().startActivity(FlowActivity.class, arg);
				else
					getActivity().startActivity(CloudActivity.class, arg);
			}
		});
		layout.addView(b);
	}

	/**
	 * news may be null on recycle, which hides the comments and sets the "no comments" text.
	 * Otherwise the button shows the pluralised comment count.
	 */
	void setupComments(View view, final News news) {
		boolean hasComments = news != null && news.isCommentable(m_tag) && canComment(news);

		final ViewGroup comments = (ViewGroup) findViewById(view, R.id.comments);
		addComments(comments, news);
		comments.setVisibility(hasComments ? View.VISIBLE : View.GONE);

		TextView comment = (TextView) findViewById(view, R.id.comment);
		setVisibility(comment, hasComments, true);
		comment.setOnClickListener(getActivity());
		if (news != null && news.nbComments > 0) {
			comment.setText(ResourcesUtils.getQuantityString(getContext(), R.plurals.show_comments, news.nbComments));
		} else {
			comment.setText(getString(R.string.no_comments));
		}
	}

	/**
	 * Fills the two comment slots at children 2 and 4; setVisibility toggles the divider before
	 * each one. Slots without a comment get their avatar cleared and are hidden.
	 */
	private void addComments(ViewGroup comments, News news) {
		for (int i = 0; i < 2; i++) {
			View view = comments.getChildAt(i * 2 + 2);
			if (news != null && news.comments != null && i < news.comments.size()) {
				populateView(view, news.comments.get(i));
				setVisibility(view, true, true);
			} else {
				recycleView(view);
				setVisibility(view, false, true);
			}
		}
	}

	private void populateView(View view, Comment comment) {
		ImageView_ icon = (ImageView_) findViewById(view, R.id.icon);
		// The avatar is requested at the icon's diameter, twice its corner radius.
		int size = icon.getRadius() * 2;
		ImageViewUtils.setImageBitmap(icon, API.getImageUrl(getContext(), comment.icon, size, size, 18));

		TextView name = (TextView) findViewById(view, R.id.name);
		name.setText(comment.name);

		TextView text = (TextView) findViewById(view, R.id.text);
		text.setText(comment.msg);

		TextView date = (TextView) findViewById(view, R.id.date);
		date.setText(DateUtils.getRelativeTimeSpanString(comment.pubDate));

		TextView reply = (TextView) findViewById(view, R.id.reply);
		// The reply label's tint is set from its own text colour.
		TextViewUtils.setColorFilter(reply, Color.TRANSPARENT, reply.getCurrentTextColor());
		reply.setOnClickListener(getActivity());
	}

	private void recycleView(View view) {
		ImageView icon = (ImageView) findViewById(view, R.id.icon);
		ImageViewUtils.setImageBitmap(icon, null);
	}

	/**
	 * A news has an inline advert exactly when getPid finds an id; this also forces the web view.
	 */
	private boolean hasMelsadexVideo(News news) {
		return getPid(news) != null;
	}
	/**
	 * A null news, or no id, detaches any inline advert from the description view.
	 */
	private void setupMelsadexVideo(View view, News news) {
		WebTextView desc = (WebTextView) findViewById(view, R.id.desc);
		String pid = news != null ? getPid(news) : null;
		if (pid != null) {
			MelsadexAdvertView.attach(desc, pid);
		} else {
			MelsadexAdvertView.detach(desc);
		}
	}

	/**
	 * Returns info1 of the first "Inline" advert unless the user is premium, the advert view
	 * reports capping, or the news is a video.
	 */
	private String getPid(News news) {
		ArrayList<Advert> adverts = API.filterAdverts(getContext(), news.adverts, "Inline");
		return !isPremium() && !MelsadexAdvertView.isCapping() && !news.isVideo() && adverts.size() > 0 ? adverts.get(0).info1 : null;
	}

	/**
	 * Binds every part of the article view in order: header, badges, mood, lead image, title,
	 * description, then the social sections, the inline advert and the bottom button. Every field
	 * is reset, so a recycled view shows nothing left from the previous news.
	 */
	@Override
	public void populateView(View view, final News news) {
		setupScroll(view);

		// header
		View provider = findViewById(view, R.id.provider);
		provider.setOnClickListener(getActivity());

		// logo
		ImageView icon = (ImageView) findViewById(view, R.id.icon);
		ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), news, 30));

		// name
		TextView name = (TextView) findViewById(view, R.id.name);
		name.setText(news.provName);

		// date
		TextView date = (TextView) findViewById(view, R.id.date);
		date.setText(android.ext.text.format.DateUtils.formatDateTime(getContext(), news.pubDate));
		// Native ads hide the publication date.
		date.setVisibility(news.isNativeAd() ? View.GONE : View.VISIBLE);

		// edito
		TextView edito = (TextView) findViewById(view, R.id.edito);
		edito.setBackgroundColor(edito_background(news.isSponsored()));
		edito.setTextColor(edito_text(news.isSponsored()));
		edito.setText(API.getEditoLabel(getContext(), news.editoType));
		edito.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		edito.setCompoundDrawablePadding(0);
		// The edito label shows only for non-ad news with a non-empty label text.
		edito.setVisibility(!news.isNativeAd() && edito.getText().length() > 0 ? View.VISIBLE : View.GONE);

		// interest
		if (news.editoType == -1 || edito.getVisibility() == View.GONE) {
			Drawable d = getInterest(getContext(), news);
			if (d != null) {
				edito.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
				edito.setCompoundDrawablePadding(edito.getVisibility() == View.VISIBLE ? dip(8) : 0);
				edito.setVisibility(View.VISIBLE);
			}
		}

		// advert
		TextView advert = (TextView) findViewById(view, R.id.advert);
		advert.setText(NativeAds.getInformationMessage(news));
		advert.setCompoundDrawablesWithIntrinsicBounds(null, null, NativeAds.getInformationIcon(news), null);
		// For non-ads the advert label is INVISIBLE rather than GONE, so it keeps its space in the
		// layout.
		advert.setVisibility(news.isNativeAd() ? View.VISIBLE : View.INVISIBLE);
		advert.setOnClickListener(getActivity());

		// mood
		FrameLayout rate = (FrameLayout) findViewById(view, R.id.rate);
		rate.setForeground(dropdown(isBlack()));
		rate.setVisibility(news.isRateable(m_tag) ? View.VISIBLE : View.GONE);
		rate.setOnClickListener(getActivity());

		int maxRate = news.getMaxRate();

		ImageView mood = (ImageView) findViewById(view, R.id.mood);
		mood.setImageBitmap(API.getMood(getContext(), maxRate).icon);

		// maxRate is 1-based and 0 means no rating. With rates [2,10,3], nbRates 15 and maxRate 2,
		// this gives 10/15, shown as "67%"; a zero percentage hides the text.
		int maxRateCount = maxRate > 0 ? news.rates[maxRate - 1] : 0;
		int percent = news.nbRates > 0 ? Math.round(100f * maxRateCount / news.nbRates) : 0;

		TextView rates = (TextView) findViewById(view, R.id.rates);
		rates.setText(percent > 0 ? percent + "%" : "");
		rates.setVisibility(percent > 0 ? View.VISIBLE : View.GONE);

		// image

		final View image = findViewById(view, R.id.image);
		ImageView img = (ImageView) findViewById(image, R.id.img);

		if (news.medias.size() > 0) {
			Media media = news.medias.get(0);
			// The image container takes the fixed preview size computed in the constructor.
			image.getLayoutParams().width = m_width;
			image.getLayoutParams().height = m_height;

			// videos
			View play = findViewById(view, R.id.play);
			play.setVisibility(media.isVideo() ? View.VISIBLE : View.GONE);

			// photo count
			TextView gallery = (TextView) findViewById(view, R.id.photos);
			gallery.setText(NumberFormat.format(news.medias.size()));
			gallery.setVisibility(news.medias.size() > 1 ? View.VISIBLE : View.GONE);

			// image info
			final View info = findViewById(view, R.id.info);
			info.setVisibility(View.GONE);

			// image text
			final TextView overlay = (TextView) findViewById(view, R.id.overlay);
			// hides previously shown overlay
			if (!news.equals(overlay.getTag()))
				overlay.setVisibility(View.INVISIBLE);
			if (media.title != null || media.copyright != null) {
				View.OnClickListener listener = new View.OnClickListener() {
					public void onClick(View view) {
						boolean show = overlay.getVisibility() != View.VISIBLE;
						AnimationUtils.reveal(overlay, show, Gravity.BOTTOM | Gravity.RIGHT);
					}
				};
				info.setVisibility(View.VISIBLE);
				info.setOnClickListener(listener);
				// keep the overlay text below the action bar on phones
				if (!isTablet() && overlay.getPaddingTop() < getActivity().getActionBarHeight())
					ViewUtils.addPadding(overlay, 0, getActivity().getActionBarHeight(), 0, 0);
				overlay.setTextSize(getActivity().getFontSize() * 0.9f);
				overlay.setText(getTitle(media.title, media.copyright));
				TextViewUtils.setTextLocale(overlay, news.locale);
				overlay.setOnClickListener(listener);
				overlay.setTag(news);
			}

			FrameLayout.LayoutParams lpGallery = (FrameLayout.LayoutParams) gallery.getLayoutParams();
			// When the info button is visible, the photo count moves 32dp inward so the two don't
			// overlap.
			lpGallery.setMargins(0, 0, info.getVisibility() == View.VISIBLE ? dip(32) : 0, 0);

			// image
			String url = API.getImageUrl(getContext(), media.url, m_width, m_height, 50);
			ImageViewUtils_setImageBitmap(img, url);

			image.setVisibility(View.VISIBLE);
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// A video news plays inline in this container or hands off to the activity;
					// any other news opens the gallery at the first media.
					if (news.isVideo())
						startVideo(view, news);
					else
						getActivity().startActivity(GalleryActivity.class, news, m_tag, 0);
				}
			});
		} else {
			image.setVisibility(View.GONE);
			// With no media the container is hidden and any previous bitmap is released.
			ImageViewUtils.setImageBitmap(img, null);
		}

		// title
		{
			TextView title = (TextView) findViewById(view, R.id.title);
			title.setTextSize(getActivity().getFontSize() * 1.6f);
			title.setText(news.title);
			TextViewUtils.setTextLocale(title, news.locale);
		}

		// description
		{
			final WebTextView desc = (WebTextView) findViewById(view, R.id.desc);
			desc.setWebView(shouldUseWebView(news));
			desc.setUrlHandler(new WebTextView.UrlHandler() {
				public void updateDrawState(TextPaint ds, String url) {
					if (url.startsWith("tag://")) {
						ds.bgColor = ResourcesUtils.getColor(getContext(), R.attr.textColorLinkBackground);
						ds.setUnderlineText(false);
					}
				}
				public boolean onClick(String url) {
					if (url.startsWith("tag://")) {
						int tagId = Integer.parseInt(url.substring(6));
						for (Tag tag : news.tags) {
							if (tag.id == tagId)
								getActivity().startActivity(FlowActivity.class, tag);
						}
					} else if (url.startsWith("media://")) {
						int index = Integer.parseInt(url.substring(8));
						getActivity().startActivity(GalleryActivity.class, news, m_tag, index);
					} else if (url.startsWith("youtube://")) {
						String videoId = url.substring(10);
						getActivity().startActivity(YouTubeActivity.createPlayVideoIntent(getContext(), videoId));
					} else {
						return false;
					}
					return true;
				}
			});

			desc.setImageHandler(new WebTextView.ImageHandler() {
				private Media getMedia(String url) {
					Media result = null;
					
					if (url.startsWith("media://")) {
						int index = Integer.parseInt(url.substring(8));
						result = index < news.medias.size() ? news.medias.get(index) : Media.makeImage("http://", 0, 0);
					}
					
					return result;
				}
				public String updateUrl(String url, Rect r) {
					int width = m_width2;
					// The box defaults to 3:2 and follows the media's aspect ratio when it is
					// known. Width 1000 with a 1600x900 media gives 562; unknown dimensions give
					// 666.
					int height = width * 2 / 3;

					Media media = getMedia(url);
					if (media != null) {
						if (media.width != 0 && media.height != 0)
							height = media.height * width / media.width;

						url = API.getImageUrl(getContext(), media.url, m_width2, m_height2, 16);
					}
					
					r.set(0, 0, width, height);
					return url;
				}
				public Drawable getDrawable(String url) {
					DeferredDrawable d = inflateDrawable(url);
					d.setParent(desc);
					d.setImageUrl(url);
					return d;
				}
			});

			// Order matters here. Tag links are added before media and YouTube anchors exist, and
			// tag linkify copies existing anchors whole, so names are never linked inside them.
			// The YouTube rewrite runs last, turning anchors into inline images.
			String news_desc = getDescription(news.desc, news.copyright);
			if (news.isLinkifiable(m_tag) && getActivity().hasLinks())
				news_desc = linkify(news_desc, news.tags);
			news_desc = linkify(news_desc);
			news_desc = fixYouTubeVideos(news_desc);
			desc.setTextSize(getActivity().getFontSize());
			desc.setText(news_desc);
			desc.setTextLocale(news.locale);

			// software rendering for web views before API level 16
			if (desc.isWebView() && Activity.API_LEVEL < 16)
				view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// Activities are withheld from native ads; the setup calls depend only on the view and
		// news, not on one another.
		setupAccounts(view, news.activities);
		setupRecommendations(view, news, news.activities);
		setupShares(view, news);
		setupTags(view, news);
		setupActivities(view, !news.isNativeAd() ? news.activities : null);
		setupComments(view, news);

		setupMelsadexVideo(view, news);

		if (news.isNativeAd()) {
			Button more = (Button) findViewById(view, R.id.more);
			more.setText(NativeAds.getAction(news));
			setVisibility(more, more.getText().length() > 0, true);
			// Native ads register the image and the action button with the ad SDK instead of the
			// "read more" link.
			NativeAds.registerView(news, view, new View[] { image, more });
			advert.setOnClickListener(getActivity());
		}	else {
			Button more = (Button) findViewById(view, R.id.more);
			more.setText(getString(R.string.read_more));
			setVisibility(more, news.link != null, true);
			more.setOnClickListener(getActivity());
		}
	}

	/**
	 * Undoes the expensive parts of populateView: the lead bitmap, any inline video, inline image
	 * requests, social sections, the inline advert and native ad registration. Recommendations,
	 * shares and tags are left for the next populateView to rebuild.
	 */
	@Override
	public void recycleView(View view, News news) {
		View image = findViewById(view, R.id.image);
		ImageView img = (ImageView) findViewById(image, R.id.img);
		ImageViewUtils.setImageBitmap(img, null);
		stopVideo(image);

		WebTextView desc = (WebTextView) findViewById(view, R.id.desc);
		if (!desc.isWebView()) {
			recycleImageSpans(desc.getText());
			desc.getChildAt(0).setTag(null);
		}

		setupAccounts(view, null);
		setupActivities(view, null);
		setupComments(view, null);

		setupMelsadexVideo(view, null);
		if (news.isNativeAd()) NativeAds.unregisterView(news, view);
	}

	/**
	 * Marks every inline image not visible, which clears its image once. The cast assumes every
	 * span was built by inflateDrawable.
	 */
	private void recycleImageSpans(Spannable ss) {
		ImageSpan[] spans = ss.getSpans(0, ss.length(), ImageSpan.class);
		for (ImageSpan span : spans) {
		DeferredDrawable d = (DeferredDrawable) span.getDrawable();
			d.setImageVisibility(false);
		}
	}

	/**
	 * Any inline video stops when the view leaves the screen. The inline advert is attached only
	 * while visible, using the News held in the view's tag.
	 */
	@Override
	public void onVisibilityChanged(View view, int visibility) {
		if (visibility != View.VISIBLE) stopVideo(findViewById(view, R.id.image));
		
		if (visibility == View.VISIBLE)
			setupMelsadexVideo(view, (News) view.getTag());
		else
			setupMelsadexVideo(view, null);
	}
}
