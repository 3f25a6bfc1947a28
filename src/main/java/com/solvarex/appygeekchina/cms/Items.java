/*
 * Converts between item and news lists, filters items down to news, and builds an item list from
 * user activities: each distinct news, matched by ID, becomes one cloned entry collecting its
 * activities, while each activity without news becomes its own cloned tag.
 */
package com.solvarex.appygeekchina.cms;

import android.ext.os.ParcelableUtils;
import android.ext.util.Filter;

import java.util.ArrayList;
import java.util.Collections;

public final class Items {

	public static ArrayList<Item> asItems(final ArrayList<News> news) {
		@SuppressWarnings("unchecked")
		ArrayList<Item> items = (ArrayList<Item>) (ArrayList<? super News>) news;
		return items;
	}

	public static ArrayList<News> asFlow(final ArrayList<Item> items) {
		@SuppressWarnings("unchecked")
		ArrayList<News> news = (ArrayList<News>) (ArrayList<?>) items;
		return news;
	}

	/**
	 * Discard all non-news items.
	 */
	public static Iterable<News> filter(final ArrayList<Item> items) {
		return Items.filter(items, true);
	}

	public static Iterable<News> filter(final ArrayList<Item> items, final boolean withNull) {
		return new Filter<Item, News>(items) {

			@Override
			public boolean validate(final Item item) {
				return (item == null ? withNull : item.getType() == 0);
			}

			@Override
			public News transform(final Item item) {
				return (item == null ? null : item.getNews());
			}
		};
	}

	/**
	 * Get items created from given activities.
	 * Do not change items order.
	 */
	public static ArrayList<Item> getItems(final ArrayList<Activity_> activities) {
		ArrayList<Item> items = new ArrayList<>();

		for (Activity_ activity : activities) {
			if (activity.news != null) {
				// Contains and indexOf match by News ID, so activities A and C on news 5 plus B on
				// a tag give [news 5 with A and C, tag with B].
				if (!items.contains(activity.news)) {
					News news = (News) ParcelableUtils.clone(activity.news);
					news.activities.add(activity);
					items.add(news);
				}
				else {
					News news = (News) items.get(items.indexOf(activity.news));
					news.activities.add(activity);
					Collections.sort(news.activities, Activity_.ORDER_BY_TYPE);
				}
			}
			else {
				Tag tag = (Tag) ParcelableUtils.clone(activity.tag);
				tag.activities.add(activity);
				items.add(tag);
			}
		}

		return items;
	}
}
