package com.solvarex.appygeekchina.cms;

import android.ext.util.LocaleUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.advert.NativeAd;
import com.solvarex.appygeekchina.social.RSS;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class News extends Item implements Parcelable, Comparable {

	/**
	 * Sort by publishing date: latest news is at top.
	 */
	public static final Comparator<News> ORDER_BY_DATE = new Comparator<News>() {

		@Override
		public int compare(final News n1, final News n2) {
			int v = 0;

			if (n1 == null || n2 == null) {
				v = (n2 == null ? (n1 == null ? 0 : -1) : 1);
			}
			else if (n1.id != n2.id) {
				if (n1.pubDate != n2.pubDate) {
					v = (n2.pubDate >= n1.pubDate ? 1 : -1);
				}
				else {
					// On same date sort by element relevant order
					v = Math.abs(n2.id) - Math.abs(n1.id);
				}
			}

			return v;
		}
	};

	/**
	 * Sort by rating: highest rating is at top.
	 */
	public static class ORDER_BY_RATE implements Comparator<News> {

		/**
		 * With a value from 1 to 16 it reads rates[rate - 1], so rates must have at least that
		 * many slots. With 0 it reads nbRates.
		 */
		private int rate; // 0 for global rate, 1..16 for mood rate.

		public ORDER_BY_RATE(final int rate) {
			this.rate = rate;
		}

		@Override
		public int compare(final News n1, final News n2) {
			int v = 0;

			if (n1 == null || n2 == null) {
				v = (n2 == null ? (n1 == null ? 0 : -1) : 1);
			}
			else if (n1.id != n2.id) {
				// Example: rate 3 reads rates[2].
				int r1 = (rate > 0 ? n1.rates[rate - 1] : n1.nbRates);
				int r2 = (rate > 0 ? n2.rates[rate - 1] : n2.nbRates);
				if (r1 != r2) {
					v = r2 - r1;
				}
				else {
					// On same rating sort by element relevant order
					v = Math.abs(n2.id) - Math.abs(n1.id);
				}
			}

			return v;
		}
	}

	/**
	 * Sort by rank then ID.
	 */
	public static final Comparator<News> ORDER_BY_RANK = new Comparator<News>() {

		@Override
		public int compare(final News n1, final News n2) {
			int v = 0;

			if (n1 == null || n2 == null) {
				v = (n2 == null ? (n1 == null ? 0 : -1) : 1);
			}
			else if (n1.id != n2.id) {
				int r1 = n1.rank;
				int r2 = n2.rank;
				if (r1 != r2) {
					v = r2 - r1;
				}
				else {
					v = Math.abs(n2.id) - Math.abs(n1.id);
				}
			}

			return v;
		}
	};

	/**
	 * Sort by comments then ID.
	 */
	public static final Comparator<News> ORDER_BY_COMMENTS = new Comparator<News>() {

		@Override
		public int compare(final News n1, final News n2) {
			int v = 0;

			if (n1 == null || n2 == null) {
				v = (n2 == null ? (n1 == null ? 0 : -1) : 1);
			}
			else if (n1.id != n2.id) {
				int c1 = n1.nbComments;
				int c2 = n2.nbComments;
				if (c1 != c2) {
					v = c2 - c1;
				}
				else {
					v = Math.abs(n2.id) - Math.abs(n1.id);
				}
			}

			return v;
		}
	};

	public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {

		@Override
		public News createFromParcel(final Parcel in) {
			News news = new News();

			news.id = in.readInt();
			news.type = in.readInt();
			news.editoType = in.readInt();
			news.provId = in.readInt();
			news.provName = in.readString();
			news.provIcon = in.readString();
			news.advertId = in.readInt();
			news.title = in.readString();
			news.pubDate = in.readLong();
			news.desc = in.readString();
			news.copyright = in.readString();
			news.medias = new ArrayList<Media>();
			// Inside the anonymous Creator, getClass() is the Creator class, whose loader is used
			// for the list elements.
			in.readList(news.medias, getClass().getClassLoader());
			news.tags = new ArrayList<Tag>();
			in.readList(news.tags, getClass().getClassLoader());
			news.adverts = new ArrayList<Advert>();
			in.readList(news.adverts, getClass().getClassLoader());
			news.activities = new ArrayList<Activity_>();
			in.readList(news.activities, getClass().getClassLoader());
			news.nbRates = in.readInt();
			news.rates = in.createIntArray();
			news.choices = in.createStringArray();
			news.endDate = in.readLong();
			news.nbComments = in.readInt();
			// Comments are in the parcel only when nbComments is not -1. writeToParcel uses the
			// same test, and if the two differ every later field is read shifted.
			if (news.nbComments != -1) {
				news.comments = in.readArrayList(getClass().getClassLoader());
			}
			news.nbShares = in.readInt();
			String _locale = in.readString();
			// A null locale is written as a null string and read back as null.
			news.locale = (_locale != null ? LocaleUtils.parseLocale(_locale) : null);
			news.position = in.readInt();
			news.rank = in.readInt();
			news.score = in.readDouble();
			news.section = (Tag) in.readParcelable(getClass().getClassLoader());
			news.visible = (in.readInt() != 0);
			news.link = in.readString();
			news.shareLink = in.readString();
			news.trackerFlow = in.readString();
			news.trackerNews = in.readString();
			news.trackerVideo = in.readString();

			return news;
		}

		@Override
		public News[] newArray(final int size) {
			return new News[size];
		}
	};

	/**
	 * Create a new news.
	 */
	public static News makeNews(int provId, String provName, String title, String desc, String imageUrl, String link) {
		News news = new News();

		news.id = 0; // News ID.
		news.type = 1; // News type: 1 news, 2 survey.
		news.editoType = 0; // Advert origin.
		news.provId = provId; // News provider ID, allow provider filtering.
		news.provName = provName; // News provider.
		news.provIcon = null; // News provider icon.
		news.advertId = 0; // Advert ID for tracking.
		news.title = title; // News title.
		news.pubDate = System.currentTimeMillis(); // Publication date.
		news.desc = desc; // News description.
		news.copyright = null; // Copyright and credits.
		news.medias = new ArrayList<Media>(); // News medias, from 0 to n.
		news.tags = new ArrayList<Tag>(); // News tags, from 0 to n.
		news.adverts = new ArrayList<Advert>(); // News adverts.
		news.activities = new ArrayList<Activity_>(); // User activities on this news, from 0 to n.
		if (imageUrl != null) {
			Media media = Media.makeImage(imageUrl, 0, 0);
			news.medias.add(media);
		}

		news.nbRates = 0; // Number of rates on this news.
		// One slot per mood rate 1..16, read by ORDER_BY_RATE and getMaxRate.
		news.rates = new int[16]; // Moods rates.
		news.choices = null; // Answer choices for survey.
		news.endDate = 0; // End date.
		// -1 means no count is known, and it also keeps comments out of the parcel.
		news.nbComments = -1; // Number of comments on this news.
		news.comments = null; // Comments sample.
		news.nbShares = 0; // Number of time this news was shared.
		news.locale = null; // News language.
		news.position = 0; // News position in provider flow.
		news.rank = 0; // News rank.
		news.score = 0; // News score.
		news.section = null; // Parent section.
		news.visible = true; // Tells if news or survey is visible.
		news.link = link; // News link.
		// Sharing follows link, so isShareable is false when link is null.
		news.shareLink = news.link; // Null if share not allowed, or else share URL.
		news.trackerFlow = null; // Deep tracking URL for flow. Null to disable.
		news.trackerNews = null; // Deep tracking URL for news. Null to disable.
		news.trackerVideo = null; // Deep tracking URL for video. Null to disable.

		return news;
	}

	/**
	 * Carries the user-side state from old onto news and returns news. The activities list is a
	 * shallow clone, so the Activity_ objects are shared. The rates array and comments list are
	 * the same objects as in old.
	 */
	public static News updateNews(News news, News old) {
		news.activities = (ArrayList<Activity_>) old.activities.clone();

		news.nbRates = old.nbRates;
		news.rates = old.rates;

		news.nbComments = old.nbComments;
		news.comments = old.comments;

		news.nbShares = old.nbShares;

		return news;
	}

	public int id; // News ID.
	public int type; // News type: 1 news, 2 survey.
	public int editoType; // Advert origin.
	public int provId; // News provider ID, allow provider filtering.
	public String provName; // News provider.
	public String provIcon; // News provider icon.
	public int advertId; // Advert ID for tracking.
	public String title; // News title.
	public long pubDate; // Publication date.
	public String desc; // News description.
	public String copyright; // Copyright and credits.
	public ArrayList<Media> medias; // News medias, from 0 to n.
	public ArrayList<Tag> tags; // News tags, from 0 to n.
	public ArrayList<Advert> adverts;
	public ArrayList<Activity_> activities; // User activities on this news, from 0 to n.
	public int nbRates; // Number of rates on this news.
	public int rates[]; // Moods rates.
	public String[] choices; // Answer choices for survey.
	public long endDate; // End date.
	public int nbComments; // Number of comments on this news.
	public ArrayList<Comment> comments; // Comments sample.
	public int nbShares; // Number of time this news was shared.
	public Locale locale; // News language.
	public int position; // News position in provider flow.
	public int rank; // News rank.
	public double score; // News score.
	public Tag section; // Parent section.
	public boolean visible; // Tells if news or survey is visible.
	public String link; // News link.
	public String shareLink; // Null if share not allowed, or else share URL.
	public String trackerFlow; // Deep tracking URL for flow. Null to disable.
	public String trackerNews; // Deep tracking URL for news. Null to disable.
	public String trackerVideo; // Deep tracking URL for video. Null to disable.

	public NativeAd ad; // Native ad.

	News() {
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public int getType() {
		// Always 0, the value Items.filter keeps as news.
		return 0;
	}

	@Override
	public long getDate() {
		return pubDate;
	}

	@Override
	public News getNews() {
		return this;
	}

	@Override
	public Activity_ getActivity_() {
		// The first activity, or null when there is none. Items.getItems keeps this list sorted by
		// type.
		return (activities.size() > 0 ? activities.get(0) : null);
	}

	public boolean hasMedias() {
		return medias.size() > 0;
	}

	/**
	 * Return true if the first media has a web link.
	 */
	public boolean isVideo() {
		return hasMedias() && medias.get(0).isVideo();
	}

	public boolean isSurvey() {
		return (type == 2);
	}

	/**
	 * A sponsored news.
	 */
	public boolean isSponsored() {
		return (editoType == 9);
	}

	public boolean isNativeAd() {
		// Ids 0 through 4 count as native ads; negative ids do not.
		return (id >= 0 && id < 5);
	}

	public boolean hasActivities() {
		return activities.size() > 0;
	}

	public boolean isRecommended() {
		return (activities.size() > 0 ? activities.get(0).type.equals("rec") : false);
	}

	/**
	 * Return true for an RSS news.
	 */
	public boolean isRSS() {
		return RSS.isNews(id);
	}

	/**
	 * A user could rate this news.
	 */
	public boolean isRateable(Tag tag) {
		// tag must be non-null.
		return !isSurvey() && !isSponsored() && !isRSS() && tag.id != -1002;
	}

	/**
	 * A news that is favoritable.
	 */
	public boolean isSaveable(Tag tag) {
		return !isSurvey() && !isNativeAd() && tag.id != -1002;
	}

	/**
	 * A news that is shareable.
	 */
	public boolean isShareable(Tag tag) {
		// tag is not consulted; only shareLink decides.
		return (shareLink != null);
	}

	/**
	 * A news that accept comments.
	 */
	public boolean isCommentable(Tag tag) {
		return !isSponsored() && !isRSS() && tag.id != -1002;
	}

	/**
	 * A news that is taggable.
	 */
	public boolean isTaggable(Tag tag) {
		return (tags.size() > 0 && !tag.isInternational());
	}

	/**
	 * The article provider could have a public profile.
	 */
	public boolean isProfilable() {
		return !isSponsored();
	}

	/**
	 * A news that could be linkified.
	 */
	public boolean isLinkifiable(Tag tag) {
		return !isSurvey() && !isNativeAd() && !isRSS() && !tag.isInternational() && !BaseActivity.isChina();
	}

	/**
	 * A News that could be notified to user as push message.
	 */
	public boolean isPushable(Tag tag) {
		return !isSponsored() && !isRSS() && !tag.isInternational();
	}

	/**
	 * Get mood with highest rate.
	 */
	public int getMaxRate() {
		// Returns a 1-based mood index, or 0 when no rate is above 0. Ties keep the lower index:
		// {0, 5, 5} gives 2.
		int rate = 0;
		int max = 0;
		for (int i = 0; i < rates.length; i++) {
			if (rates[i] > max) {
				rate = i + 1;
				max = rates[i];
			}
		}
		return rate;
	}

	public boolean hasRecommendation() {
		boolean has = false;

		Activity_ activity = (activities.size() > 0 ? activities.get(0) : null);
		if (activity != null) {
			if (activity.type.equals("rec")) {
				// A recommendation needs a non-empty "c" parameter on the first activity.
				has = !activity.getParam("c", "").isEmpty();
			}
		}

		return has;
	}

	/**
	 * Within an aggregate, the master tag is the favorite tag with lowest count.
	 * Otherwise it is a tag other than section, current tag and provider, preferring non-category tags.
	 */
	public Tag getMasterTag(Tag current, ArrayList<Tag> favorites) {
		Tag master = null;

		if (current.isAggregate()) {
			// Favorite tag with lowest count
			for (Tag tag : tags) {
				if (!tag.equals(section))
					if (favorites.contains(tag))
						if (master == null || tag.count < master.count) {
							master = tag;
						}
			}
		}
		if (master == null) {
			// Prefer a non-category tag
			for (Tag tag : tags) {
				if (!tag.equals(section))
					if (!tag.equals(current))
						if (!tag.name.equalsIgnoreCase(provName))
							if (master == null || master.isCategory()) {
								master = tag;
							}
			}
		}

		return master;
	}

	public Tag getProviderTag() {
		Tag provider = null;

		// Get provider tag
		for (Tag tag : tags) {
			// The first tag whose name matches provName ignoring case, or null.
			if (tag.name.equalsIgnoreCase(provName)) {
				provider = tag;
				break;
			}
		}
		return provider;
	}

	/**
	 * Sort by publishing date: latest news is at top.
	 */
	@Override
	public int compareTo(final Object o) {
		// Throws ClassCastException for a non-News argument.
		return ORDER_BY_DATE.compare(this, (News) o);
	}

	@Override
	public boolean equals(final Object o) {
		// Identity is the id alone, the same test the comparators use to return 0.
		return o instanceof News && ((News) o).id == id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(id);
		out.writeInt(type);
		out.writeInt(editoType);
		out.writeInt(provId);
		out.writeString(provName);
		out.writeString(provIcon);
		out.writeInt(advertId);
		out.writeString(title);
		out.writeLong(pubDate);
		out.writeString(desc);
		out.writeString(copyright);
		out.writeList(medias);
		out.writeList(tags);
		out.writeList(adverts);
		out.writeList(activities);
		out.writeInt(nbRates);
		out.writeIntArray(rates);
		out.writeStringArray(choices);
		out.writeLong(endDate);
		out.writeInt(nbComments);
		// Must mirror the nbComments test in createFromParcel.
		if (nbComments != -1) {
			out.writeList(comments);
		}
		out.writeInt(nbShares);
		String _locale = (locale != null ? LocaleUtils.toString(locale) : null);
		out.writeString(_locale);
		out.writeInt(position);
		out.writeInt(rank);
		out.writeDouble(score);
		out.writeParcelable(section, 0);
		out.writeInt(visible ? 1 : 0);
		out.writeString(link);
		out.writeString(shareLink);
		out.writeString(trackerFlow);
		out.writeString(trackerNews);
		out.writeString(trackerVideo);
	}

	@Override
	public String toString() {
		return title;
	}
}
