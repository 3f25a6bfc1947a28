/*
 * Models one activity-feed entry: an account, a type code, a parameter query string, a timestamp
 * and an optional news or tag it concerns. The id and type seen through Item come from the news
 * first, then from the tag. getAction renders the entry as styled text, with MoodImageGetter
 * drawing a tinted mood icon for the "moo" type. Entries are equal when account id, type and
 * target id match. They sort newest first, and they cross process boundaries as Parcelables whose
 * read order mirrors the write order.
 */
package com.solvarex.appygeekchina.cms;

import android.content.Context;
import android.ext.net.HttpUtils;
import android.ext.util.ArrayUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.accounts.Account;

import java.util.Comparator;

public class Activity_ extends Item implements android.os.Parcelable, Comparable {

	public String	type;
	public String	params;
	public long		timestamp;
	public Account	account;
	public News		news;
	public Tag		tag;
	
	Activity_() { }
	
	@Override
	public long getId() {
		// Returns 0 when the entry points at neither a news nor a tag. When both are set, the news
		// id wins.
		return news != null ? news.id : tag != null ? tag.id : 0;
	}

	@Override
	public int getType() {
		// Returns 0 for a news entry, 1 for a tag entry and -1 for neither, using the same
		// precedence as getId.
		return news != null ? 0 : tag != null ? 1 : -1;
	}
	
	@Override
	public long getDate() {
		return timestamp;
	}

	@Override
	public News getNews() {
		return news;
	}

	@Override
	public Tag getTag() {
		return tag;
	}

	@Override
	public Activity_ getActivity_() {
		return this;
	}

	/**
	 * The timestamp is taken at creation. account, news and tag start as null, so getAction and
	 * equals need account set before use.
	 */
	public static Activity_ makeActivity(String type, String params) {
		Activity_ activity = new Activity_();
		activity.type = type;
		activity.params = params;
		activity.timestamp = System.currentTimeMillis();
		activity.account = null;
		activity.news = null;
		activity.tag = null;
		return activity;
	}

	/**
	 * Copies type, params and timestamp from old into activity and returns activity. Its account,
	 * news and tag are left unchanged.
	 */
	public static Activity_ updateActivity(Activity_ activity, Activity_ old) {
		activity.type = old.type;
		activity.params = old.params;
		activity.timestamp = old.timestamp;
		return activity;
	}
	
	private final static String[] TYPES = { "rea", "sha", "com", "sav", "moo", "sur", "tag", "rec" };
	
	public CharSequence getAction(Context context, int textColor, float textSize, boolean blackOutline) {
		String action = "<b>" + account.name() + "</b>";
		// The position of type in TYPES selects the matching line of the activity_actions string
		// array, so the two must keep the same order. An unknown type leaves only the bold account
		// name.
		int index = ArrayUtils.indexOf(TYPES, type);
		if (index != -1) {
			action = action + " ";
			action = action + context.getResources().getStringArray(R.array.activity_actions)[index];
			if (type.equals("moo"))
				action = action + " <img src=\"mood://" + getParam("m", 0) + "\">";
		}
		
		// Icons are a third larger than the text: a textSize of 12 gives 16 pixel mood icons.
		return Html.fromHtml(action, new MoodImageGetter(context, textColor, (int) (textSize * 16.0f / 12.0f), blackOutline), null);
	}
	
	private static class MoodImageGetter implements Html.ImageGetter {

		private Context m_context;
		private int m_color, m_size;
		private boolean m_shadow;
		
		public MoodImageGetter(Context context, int color, int size, boolean shadow) {
			m_context = context;
			m_color = color;
			m_size = size;
			m_shadow = shadow;
		}
		
		private Drawable resize(Drawable d, int width, int height) {
			d.setBounds(0, 0, width, height);
			return d;
		}
		
		private Drawable getMood(int rate, int color) {
			// Each call builds a new drawable from the mood icon. The SRC_ATOP filter tints only
			// its opaque pixels with the given colour.
			Drawable d = new BitmapDrawable(m_context.getResources(), API.getMood(m_context, rate).icon);
			d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			return resize(d, m_size, m_size);
		}
		
		@Override
		public Drawable getDrawable(String url) {
			Drawable mood = null;
			if (url.startsWith("mood://")) {
				int rate = Integer.parseInt(url.substring("mood://".length()));
				if (!m_shadow)
					mood = getMood(rate, m_color);
				else {
					// With a shadow, a black copy inset from the top left lies under a coloured
					// copy inset from the bottom right. For a size of 16 the layer is 17 by 17,
					// and the black copy shows one pixel down and to the right.
					int dx = 1, dy = 1;
					mood = new LayerDrawable(new Drawable[] {
							new InsetDrawable(getMood(rate, Color.BLACK), dx, dy, 0, 0),
							new InsetDrawable(getMood(rate, m_color), 0, 0, dx, dy)
					});
					mood = resize(mood, m_size + dx, m_size + dy);
				}
			}
			return mood;
		}
		
	}
	
	public String getParam(String name, String defaultValue) {
		// params is appended as the query part of a URL with a fixed prefix so that HttpUtils can
		// look up name in it.
		return HttpUtils.getQueryParameter("foo://bar/?" + params, name, defaultValue);
	}
	
	public int getParam(String name, int defaultValue) {
		return HttpUtils.getQueryParameter("foo://bar/?" + params, name, defaultValue);
	}
	
	@Override
	public int compareTo(Object another) {
		// The natural order is ORDER_BY_DATE. A non-Activity_ argument fails the cast with a
		// ClassCastException.
		return ORDER_BY_DATE.compare(this, (Activity_) another);
	}
	
	@Override
	public boolean equals(Object obj) {
		// The same account doing the same action on the same news or tag counts once, whatever the
		// timestamp or params.
		return obj instanceof Activity_ && key((Activity_) obj).equals(key(this));
	}
	
	private static String key(Activity_ a) {
		return a.account.id + "|" + a.type + "|" + a.getId();
	}
	
	public static final Comparator<Activity_> ORDER_BY_TYPE = new Comparator<Activity_>() {
		@Override
		public int compare(Activity_ lhs, Activity_ rhs) {
			// Entries of type "rec" come before all others. Within each group the order is
			// ORDER_BY_DATE, newest first.
			boolean re_lhs = lhs.type.equals("rec");
			boolean re_rhs = rhs.type.equals("rec");
			return re_lhs == re_rhs ? ORDER_BY_DATE.compare(lhs, rhs) : re_rhs ? 1 : -1;
		}
	};
	
	public static final Parcelable.Creator<Activity_> CREATOR = new Parcelable.Creator<Activity_>() {
		@Override
		public Activity_ createFromParcel(Parcel in) {
			// Fields are read in exactly the order writeToParcel writes them. Changing one side
			// alone shifts every later field.
			Activity_ a = new Activity_();
			a.type = in.readString();
			a.params = in.readString();
			a.timestamp = in.readLong();
			a.account = in.readParcelable(getClass().getClassLoader());
			a.news = in.readParcelable(getClass().getClassLoader());
			a.tag = in.readParcelable(getClass().getClassLoader());
			return a;
		}

		@Override
		public Activity_[] newArray(int size) {
			return new Activity_[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type);
		out.writeString(params);
		out.writeLong(timestamp);
		out.writeParcelable(account, 0);
		out.writeParcelable(news, 0);
		out.writeParcelable(tag, 0);
	}
	
	@Override
	public String toString() {
		return timestamp + "|" + type + "|" + params;
	}

}
