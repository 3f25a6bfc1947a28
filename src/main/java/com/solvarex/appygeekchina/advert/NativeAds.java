/*
 * Registry and shared state for native ads. CLASSES maps numeric ids to loader classes, which are
 * used by reflection to build loaders through a Context constructor and to call their static
 * getDefaultParams(String[]). QUEUES holds one News queue per id and ad space pair, shared by
 * every Loader for that pair: loaders offer results wrapped as News, and readers poll them and
 * drop expired ones. The remaining helpers read from News.ad and return 0 or null when the item
 * carries no ad.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.ext.util.Log;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.News;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class NativeAds {

	private final static SparseArray<Class> CLASSES = new SparseArray<Class>();
	private final static HashMap<String, Queue<News>> QUEUES;

	static {
		CLASSES.put(46, FacebookNativeAdLoader.class);
		CLASSES.put(1, GoogleNativeAdLoader.AdMob.class);
		CLASSES.put(40, GoogleNativeAdLoader.DoubleClick.class);
		CLASSES.put(51, YahooNativeAdLoader.class);
		CLASSES.put(56, CheetahNativeAdLoader.class);
		CLASSES.put(99, TestNativeAdLoader.class);

		QUEUES = new HashMap<String, Queue<News>>();
	}

	static int[] getAvailableIds() {
		int[] ids = new int[CLASSES.size()];
		for (int i = 0; i < ids.length; ++i) {
			// Keys come out in SparseArray order, which is ascending.
			ids[i] = CLASSES.keyAt(i);
		}

		return ids;
	}

	static String getName(int id) {
		Class clazz = CLASSES.get(id);

		// Strips the suffix from the simple class name, e.g. FacebookNativeAdLoader gives
		// "Facebook"; an unknown id makes clazz null here.
		return clazz.getSimpleName().replace("NativeAdLoader", "");
	}

	public static NativeAdLoader createNativeAdLoader(Context context, int id) {
		NativeAdLoader loader = null;

		try {
			Class clazz = CLASSES.get(id);
			if (clazz == null) {
				throw new RuntimeException("Unknown advert ID " + id);
			}

			// Needs a public constructor taking exactly a Context; an unknown id, a missing
			// constructor or a throwing constructor is logged and gives null.
			Constructor constructor = clazz.getConstructor(new Class[] { Context.class });
			loader = (NativeAdLoader) constructor.newInstance(new Object[] { context });
		} catch (Throwable e) {
			Log.e(e);
		}

		return loader;
	}

	public static String[] getDefaultParams(Context context, int id) {
		// Two slots, which stay null if the lookup or the static call fails.
		String[] params = new String[2];

		try {
			Class clazz = CLASSES.get(id);
			if (clazz == null) {
				throw new RuntimeException("Unknown advert ID " + id);
			}

			Method method = clazz.getMethod("getDefaultParams", new Class[] { String[].class });
			method.invoke(null, new Object[] { params });
		} catch (Throwable e) {
			Log.e(e);
		}

		return params;
	}

	public static int getBackgroundColor(Context context, boolean inverse) {
		return context.getResources().getColor(inverse == false ? R.color.native_background : R.color.native_background_inverse);
	}

	public static float getRating(News news) {
		return news.ad != null ? news.ad.getRating() : 0;
	}

	public static String getAction(News news) {
		return news.ad != null ? news.ad.getAction() : null;
	}

	public static void registerView(News news, View view, View[] actions) {
		if (news.ad != null) {
			news.ad._registerView(view, actions);
		}
	}

	public static void unregisterView(News news, View view) {
		if (news.ad != null) {
			news.ad._unregisterView(view);
		}
	}

	public static String getInformationMessage(News news) {
		return news.ad != null ? news.ad.getInformationMessage() : null;
	}

	public static Drawable getInformationIcon(News news) {
		return news.ad != null ? news.ad.getInformationIcon() : null;
	}

	public static void showInformation(News news) {
		String informationUrl = news.ad != null ? news.ad.getInformationUrl() : null;

		if (informationUrl != null) {
			BaseActivity.openBrowser(news.ad.getContext(), informationUrl, null);
		}
	}

	private static News makeNews(NativeAd ad) {
		// The summary is wrapped in a paragraph tag, and the ad is kept on the News so the helpers
		// above can reach it.
		News news = News.makeNews(99, ad.getTitle(), ad.getDescription(), "<p>" + ad.getSummary() + "</p>", ad.getImageUrl(), null);

		news.editoType = 9;
		news.provIcon = ad.getIconUrl();
		news.ad = ad;

		return news;
	}

	private static Queue<News> getQueue(int id, String adSpaceId) {
		synchronized (QUEUES) {
			// Keys join the id and space, e.g. id 46 and space "abc" give "46|abc".
			String key = id + "|" + adSpaceId;
			Queue<News> queue = QUEUES.get(key);
			if (queue == null) {
				// The map is guarded by the lock, while the queue itself is concurrent, so offer
				// and poll need no lock.
				queue = new ConcurrentLinkedQueue<News>();
				QUEUES.put(key, queue);
			}

			return queue;
		}
	}

	public static void clear() {
		synchronized (QUEUES) {
			// Loaders created earlier keep their old queue objects, so after this they no longer
			// share a queue with new loaders.
			QUEUES.clear();
		}
	}

	static class Loader {

		private Queue<News> m_queue;

		public Loader(NativeAdLoader loader, String adSpaceId) {
			m_queue = getQueue(loader.getId(), adSpaceId);
		}

		public void setResults(List<NativeAd> ads) {
			if (ads != null) {
				for (NativeAd ad : ads) {
					m_queue.offer(makeNews(ad));
				}
			}
		}

		public List<News> getResults(int size) {
			ArrayList<News> ads = new ArrayList<News>();

			// Polls until size items are collected or the queue is empty, and discards expired
			// ones. For example, size 1 with the queue [expired, fresh] returns fresh and empties
			// the queue.
			while (ads.size() < size) {
				News news = m_queue.poll();
				if (news == null) {
					break;
				} else {
					NativeAd ad = news.ad;
					// news.ad is never null here because makeNews always sets it.
					if (!ad.isExpired(news.pubDate)) {
						ads.add(news);
					}
				}
			}

			return ads;
		}
	}
}
