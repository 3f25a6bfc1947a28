/*
 * Exposes topics and article flows as cursors to other apps, and lets them subscribe to or
 * unsubscribe from topics and save or delete saved news. URIs are matched under any authority as
 * "topics", "articles/<tagId>" or "search". query builds a MatrixCursor from the stored favorites,
 * a remote tag search or a fetched flow, and getColumnTypes maps the caller's projection onto
 * fixed column indices. bulkInsert, insert and delete change the favorites or the saved-news list
 * in Database, then clear the BaseActivity caches and, for topics, call
 * Blinkfeed.onSubscriptionChanged. List values share one cursor column as comma-joined text, with
 * commas inside a value escaped as %2C, and makeNews reads that format back.
 */
package com.solvarex.appygeekchina.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.ext.net.HttpUtils;
import android.ext.text.Html;
import android.ext.util.ArrayUtils;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.net.Uri;

import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.WizardActivity;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Media;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;

import java.util.ArrayList;
import java.util.Collections;

public class RemoteContentProvider extends ContentProvider {
	
	/**
	 * Codes returned by MATCHER; every switch in query, bulkInsert and delete branches on them.
	 */
	private static final int TOPICS = 0;
	private static final int ARTICLES = 1;
	private static final int SEARCH = 2;

	private static final String PATH_TOPICS = "topics";
	private static final String PATH_ARTICLES = "articles";
	private static final String PATH_SEARCH = "search";

	/**
	 * Authority "*" matches any authority, so only the path matters. The articles pattern needs
	 * exactly one more segment, e.g. "articles/-1002", which is parsed as the tag id.
	 */
	private static final UriMatcher MATCHER;
	
	private static final String COLUMN_TOPIC_ID = "Id";
	private static final String COLUMN_TOPIC_NAME = "Name";
	private static final String COLUMN_TOPIC_REGION = "RegionId";
	
	private static final String COLUMN_ARTICLE_ID = "Id";
	private static final String COLUMN_ARTICLE_EDITO_TYPE = "EditoType";
	private static final String COLUMN_ARTICLE_EDITO_NAME = "EditoName";
	private static final String COLUMN_ARTICLE_PROVIDER_ID = "ProviderId";
	private static final String COLUMN_ARTICLE_PROVIDER_NAME = "ProviderName";
	private static final String COLUMN_ARTICLE_PROVIDER_ICON = "ProviderIconUrl";
	private static final String COLUMN_ARTICLE_TITLE = "Title";
	private static final String COLUMN_ARTICLE_DATE = "PubDate";
	private static final String COLUMN_ARTICLE_DESCRIPTION = "Description";
	private static final String COLUMN_ARTICLE_MEDIAS = "ImageUrls";
	private static final String COLUMN_ARTICLE_TOPIC_IDS = "RelatedTopicIds";
	private static final String COLUMN_ARTICLE_TOPIC_NAMES = "RelatedTopicNames";
	private static final String COLUMN_ARTICLE_SECTION_ID = "SectionId";
	private static final String COLUMN_ARTICLE_SECTION_NAME = "SectionName";
	private static final String COLUMN_ARTICLE_DEEPLINK = "DeepLink";
	private static final String COLUMN_ARTICLE_WEBLINK = "WebLink";
	private static final String COLUMN_ARTICLE_SHARE = "ShareLink";
	private static final String COLUMN_ARTICLE_NOTE = "Score";
	
	/**
	 * Each type is the column's index in the matching names array. The switch labels in getTopics
	 * and getArticles, and the index reads in makeTag and makeNews, hard-code these numbers, so
	 * names, types and those labels must be kept in step.
	 */
	private static final String[] TOPICS_COLUMN_NAMES;
	private static final int[] TOPICS_COLUMN_TYPES;
	private static final String[] ARTICLES_COLUMN_NAMES;
	private static final int[] ARTICLES_COLUMN_TYPES;

	static {
		MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		MATCHER.addURI("*", PATH_TOPICS, TOPICS);
		MATCHER.addURI("*", PATH_ARTICLES + "/*", ARTICLES);
		MATCHER.addURI("*", PATH_SEARCH, SEARCH);
		
		TOPICS_COLUMN_NAMES = new String[] {
			COLUMN_TOPIC_ID,
			COLUMN_TOPIC_NAME,
			COLUMN_TOPIC_REGION
		};
		
		// column type = index of the column in TOPICS_COLUMN_NAMES
		TOPICS_COLUMN_TYPES = new int[] {
			0,
			1,
			2
		};
		
		ARTICLES_COLUMN_NAMES = new String[] {
			COLUMN_ARTICLE_ID,
			COLUMN_ARTICLE_EDITO_TYPE,
			COLUMN_ARTICLE_EDITO_NAME,
			COLUMN_ARTICLE_PROVIDER_ID,
			COLUMN_ARTICLE_PROVIDER_NAME,
			COLUMN_ARTICLE_PROVIDER_ICON,
			COLUMN_ARTICLE_TITLE,
			COLUMN_ARTICLE_DATE,
			COLUMN_ARTICLE_DESCRIPTION,
			COLUMN_ARTICLE_MEDIAS,
			COLUMN_ARTICLE_TOPIC_IDS,
			COLUMN_ARTICLE_TOPIC_NAMES,
			COLUMN_ARTICLE_SECTION_ID,
			COLUMN_ARTICLE_SECTION_NAME,
			COLUMN_ARTICLE_DEEPLINK,
			COLUMN_ARTICLE_WEBLINK,
			COLUMN_ARTICLE_SHARE,
			COLUMN_ARTICLE_NOTE
		};
		
		// column type = index of the column in ARTICLES_COLUMN_NAMES
		ARTICLES_COLUMN_TYPES = new int[] {
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			11,
			12,
			13,
			14,
			15,
			16,
			17
		};
	}

	/**
	 * Nothing is prepared here; every call loads its data from Database or API when it runs.
	 */
	@Override
    public boolean onCreate() {
	    return true;
    }

	@Override
    public String getType(final Uri url) {
		// Known URIs get a null MIME type; any other URI is rejected, as in every other entry
		// point.
		switch (MATCHER.match(url)) {
			case TOPICS:
			case ARTICLES:
			case SEARCH:
				return null;

			default:
				throw new IllegalArgumentException("Unknown URL: " + url);
		}
    }
	
	/**
	 * Logs any failure and rethrows it unchecked, because the provider methods that call this
	 * cannot declare checked exceptions.
	 */
	private ArrayList<Tag> filterTags(final ArrayList<Tag> tags) {
		try {
			return API.filterTags(getContext(), tags);
	    }
		catch (final Exception e) { Log.e(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * "(3,5,7)" has its parentheses stripped and "3,5,7" goes to IntArray.parse with a comma
	 * separator; "12" becomes {12}. A bare non-numeric or empty string makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	private static int[] parseInts(final String s) {
		if (s.startsWith("(") && s.endsWith(")"))
			return IntArray.parse(s.substring(1, s.length() - 1), ",");
		else
			return new int[] { Integer.parseInt(s) };
	}

	@Override
    public Cursor query(final Uri url, final String[] projectionIn, final String selection, final String[] selectionArgs, final String sortOrder) {
		// TOPICS passes a null query, which getTopics treats as a request for the favorites;
		// SEARCH always passes a non-null query, even when it is empty. A missing "size" parameter
		// defaults to 100.
		switch (MATCHER.match(url)) {
			case TOPICS:
				return getTopics(null, 0, projectionIn, TOPICS_COLUMN_NAMES, TOPICS_COLUMN_TYPES);
			
			case ARTICLES:
				// A non-numeric last segment throws NumberFormatException out of query.
				final int tagId = Integer.parseInt(url.getLastPathSegment());
				final int size = HttpUtils.getQueryParameter(url.toString(), "size", 100);
				return getArticles(tagId, size, projectionIn, ARTICLES_COLUMN_NAMES, ARTICLES_COLUMN_TYPES);
			
			case SEARCH:
				final String query = HttpUtils.getQueryParameter(url.toString(), "q", "");
				final int maxCount = HttpUtils.getQueryParameter(url.toString(), "size", 100);
				return getTopics(query, maxCount, projectionIn, TOPICS_COLUMN_NAMES, TOPICS_COLUMN_TYPES);
			
			default:
				throw new IllegalArgumentException("Unknown URL: " + url);
		}
    }

	@Override
    public int update(final Uri url, final ContentValues values, final String selection, final String[] selectionArgs) {
	    throw new UnsupportedOperationException();
    }

	@Override
    public int bulkInsert(final Uri url, final ContentValues[] values) {
		switch (MATCHER.match(url)) {
			// Returns 0 whatever was added; callers get no row count.
			case TOPICS: {
				final ArrayList<Tag> tags = new ArrayList<Tag>();
				for (final ContentValues value: values)
					tags.add(makeTag(value));
				addFavorites(getContext(), filterTags(tags));
				} return 0;
				
			case ARTICLES:
				// only the saved news flow (-1002) can be written
				if (Integer.parseInt(url.getLastPathSegment()) != -1002)
					throw new UnsupportedOperationException();
				
				// Each value becomes a News through makeNews; saveNews then keeps only the ones
				// not already stored.
				final ArrayList<News> flow = new ArrayList<News>();
				for (final ContentValues value: values)
					flow.add(makeNews(value));
				saveNews(getContext(), flow);
				return 0;
			
			default:
				throw new IllegalArgumentException("Unknown URL: " + url);
		}
    }

	@Override
    public Uri insert(final Uri url, final ContentValues values) {
		// Single inserts reuse the bulk path with a one-element array; no row URI is returned.
		bulkInsert(url, new ContentValues[] { values });
		return null;
	}

	@Override
    public int delete(final Uri url, final String selection, final String[] selectionArgs) {
		switch (MATCHER.match(url)) {
			case TOPICS: {
				// The ids come only from selectionArgs[0], in the formats parseInts accepts;
				// selection is ignored, and null or empty selectionArgs throw.
				final int[] tagIds = parseInts(selectionArgs[0]);
				removeFavorites(getContext(), tagIds);
				} return 0;
				
			case ARTICLES:
				// only the saved news flow (-1002) can be written
				if (Integer.parseInt(url.getLastPathSegment()) != -1002)
					throw new UnsupportedOperationException();
				
				final int[] newsIds = parseInts(selectionArgs[0]);
				deleteNews(getContext(), newsIds);
				return 0;
			
			default:
				throw new IllegalArgumentException("Unknown URL: " + url);
		}
    }
	
	/**
	 * Maps each requested name to its type by looking it up in the default names, e.g. projection
	 * {"Title","Id"} gives indexOf 6 and 0, so types {6,0}. An unknown name throws, and a repeated
	 * name yields a repeated column.
	 */
	private int[] getColumnTypes(
			final String[] columnNames,
			final String[] defaultColumnNames,
			final int[] defaultColumnTypes
	) {
		final int[] columnTypes = new int[columnNames.length];
		for (int i = 0; i < columnNames.length; ++ i) {
			final int idx = ArrayUtils.indexOf(defaultColumnNames, columnNames[i]);
			if (idx == -1)
				throw new IllegalArgumentException("Unknown column name: " + columnNames[i]);
			columnTypes[i] = defaultColumnTypes[idx];
		}
		
		return columnTypes;
	}
	
	/**
	 * Real favorites are sorted by name; then the fake favorites whose isSorted() is false are
	 * inserted at the front, and i advances so they keep their load order. Fake favorites whose
	 * isSorted() is true are left out.
	 */
	private ArrayList<Tag> getFavorites() {
		final ArrayList<Tag> tags = Database.loadFavorites(getContext());
		Collections.sort(tags, Tag.ORDER_BY_NAME);
		int i = 0;
		for (final Tag tag: Database.loadFakeFavorites(getContext()))
			if (!tag.isSorted())
				tags.add(i ++, tag);
		return tags;
	}
	
	private ArrayList<Tag> searchTags(final String query, final int maxCount) {
		try {
			// An empty query returns an empty list without calling API.
			return query.length() == 0 ?
				new ArrayList<Tag>() :
				API.searchTags(getContext(), query, maxCount, 0, false, false);
	    }
		catch (final Exception e) { Log.e(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * With a null projection every column is returned in default order; otherwise only the
	 * requested columns, in the caller's order.
	 */
	protected Cursor getTopics(
			final String query,
			final int maxCount,
			final String[] projectionIn,
			final String[] defaultColumnNames,
			final int[] defaultColumnTypes
	) {
		final String[] columnNames;
		final int[] columnTypes;
		
		if (projectionIn != null) {
			columnTypes = getColumnTypes(projectionIn, defaultColumnNames, defaultColumnTypes);
			columnNames = projectionIn;
		}
		else {
			columnTypes = defaultColumnTypes;
			columnNames = defaultColumnNames;
		}
		
		final MatrixCursor cursor = new MatrixCursor(columnNames);
		// A null query selects the favorites and a non-null one a search capped at maxCount
		// results.
		final ArrayList<Tag> tags = query == null ? getFavorites() : searchTags(query, maxCount);
		
		for (final Tag tag: tags) {
			final MatrixCursor.RowBuilder row = cursor.newRow();
			int i;
			
			for (i = 0; i < columnTypes.length; ++ i)
				switch (columnTypes[i]) {
					case 0: // Id
						row.add(tag.id);
						break;
						
					case 1: // Name
						row.add(tag.name);
						break;
					
					case 2: // RegionId
						row.add(tag.regionId);
						break;
					
					default:
						throw new IllegalArgumentException("Unknown column type: " + columnTypes[i]);
				}
		}
		
		return cursor;
	}
	
	/**
	 * Columns are read by index into TOPICS_COLUMN_NAMES; a missing RegionId becomes 0 and the
	 * last Tag.makeTag argument is always null.
	 */
	private Tag makeTag(final ContentValues values) {
		return Tag.makeTag(
			getContext(),
			values.getAsInteger(TOPICS_COLUMN_NAMES[0]),
			values.getAsString(TOPICS_COLUMN_NAMES[1]),
			getAsOptionalInteger(values, TOPICS_COLUMN_NAMES[2], 0),
			null
		);
	}
	
	private static int getAsOptionalInteger(
			final ContentValues values,
			final String columnName,
			final int defValue
	) {
		// ContentValues.getAsInteger yields null when the key is absent or cannot be converted,
		// and defValue is used in that case.
		final Integer i = values.getAsInteger(columnName);
		return i != null ? i : defValue;
	}
	
	private static void addFavorites(final Context context, final ArrayList<Tag> tags) {
		final ArrayList<Tag> favorites = Database.loadFavorites(context);
		
		// While the wizard is still required, the stored list is discarded before adding, and the
		// flag is reset so later calls keep existing favorites.
		if (WizardActivity.isRequired(context)) {
			favorites.clear();
			WizardActivity.setRequired(context, false);
		}
		
		boolean added = false;
		for (final Tag tag: tags) {
			boolean newTag = false;
			
			// Fake tags are recorded as a flag rather than in the list, and are reported to
			// API.addTag on every call. A real tag is added and reported only when favorites does
			// not already contain it.
			if (tag.isFake()) {
				Database.setFakeFavorite(context, tag.id, true);
				newTag = true;
			}
			else if (!favorites.contains(tag)) {
				favorites.add(tag);
				newTag = true;
			}
			
			if (newTag) {
				API.addTag(context, tag);
				added = true;
			}
		}
		
		// Storage, cache clearing and the subscription callback happen only when at least one tag
		// was new, so a batch of duplicates writes nothing.
		if (added) {
			Database.saveFavorites(context, favorites);
			BaseActivity.clearFavorites(context);
			Blinkfeed.onSubscriptionChanged(context, false);
		}
	}
	
	private static void removeFavorites(final Context context, final int[] tagIds) {
		final ArrayList<Tag> favorites = Database.loadFavorites(context);
		
		boolean removed = false;
		for (final int tagId: tagIds) {
			Tag tagToRemove = null;
			
			// A real id removes the first favorite with that id; an id not found is skipped
			// without calling API. A fake id clears its flag and builds a nameless Tag so
			// API.removeTag has something to send.
			if (!Tag.isFake(tagId)) {
				int i = 0;
				for (final Tag tag: favorites)
					if (tag.id == tagId) {
						// Removing inside the for-each loop works only because the loop breaks
						// immediately afterwards, before the iterator advances.
						favorites.remove(i);
						tagToRemove = tag;
						break;
					}
					else
						++ i;
			}
			else {
				Database.setFakeFavorite(context, tagId, false);
				tagToRemove = Tag.makeTag(context, tagId, null, 0, null);
			}
			
			if (tagToRemove != null) {
				API.removeTag(context, tagToRemove);
				removed = true;
			}
		}
		
		if (removed) {
			Database.saveFavorites(context, favorites);
			BaseActivity.clearFavorites(context);
			Blinkfeed.onSubscriptionChanged(context, false);
		}
	}
	
	/**
	 * Escapes commas so a value survives comma-joining: "a,b" is stored as "a%2Cb" and decode
	 * turns it back into "a,b".
	 */
	private static String encode(final String s) {
		return s.replace(",", "%2C");
	}
	
	private static String decode(final String s) {
		return s.replace("%2C", ",");
	}
	
	/**
	 * The screen size in pixels is used as the requested image size.
	 */
	private int getPreferredWidth() {
		return getContext().getResources().getDisplayMetrics().widthPixels;
	}
	
	private int getPreferredHeight() {
		return getContext().getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Each media URL is rewritten by API.getImageUrl for the screen size, escaped and
	 * comma-joined; a news item with no media gives null, not an empty string.
	 */
	private String getMedias(final News news) {
		final StringBuffer buf = new StringBuffer();
		for (final Media media: news.medias) {
			if (buf.length() > 0)
				buf.append(",");
			final String url = API.getImageUrl(getContext(), media.url, getPreferredWidth(),
					getPreferredHeight(), 8);
			buf.append(encode(url));
		}
		
		return buf.length() > 0 ? buf.toString() : null;
	}
	
	private void addMedias(final News news, final String medias) {
		// The reverse of getMedias: each piece is unescaped and becomes an image with width and
		// height 0.
		final String[] urls = medias != null ? medias.split(",") : null;
		if (urls != null)
			for (final String url: urls) {
				final Media media = Media.makeImage(decode(url), 0, 0);
				news.medias.add(media);
			}
	}
	
	/**
	 * Ids need no escaping, so tags 3 and 7 give "3,7"; no tags gives null.
	 */
	private String getTagIds(final News news) {
		final StringBuffer buf = new StringBuffer();
		for (final Tag tag: news.tags) {
			if (buf.length() > 0)
				buf.append(",");
			buf.append("" + tag.id);
		}
		
		return buf.length() > 0 ? buf.toString() : null;
	}
	
	private String getTagNames(final News news) {
		final StringBuffer buf = new StringBuffer();
		for (final Tag tag: news.tags) {
			if (buf.length() > 0)
				buf.append(",");
			buf.append(encode(tag.name));
		}
		
		return buf.length() > 0 ? buf.toString() : null;
	}
	
	/**
	 * Ids and names are paired by position, and nothing is added unless both strings are present.
	 * If names has fewer pieces than ids, anames[i] throws ArrayIndexOutOfBoundsException; a
	 * non-numeric id throws NumberFormatException.
	 */
	private void addTags(final News news, final String ids, final String names) {
		final String[] aids = ids != null ? ids.split(",") : null;
		final String[] anames = names != null ? names.split(",") : null;
		
		if (aids != null && anames != null)
			for (int i = 0; i < aids.length; ++ i) {
				final Tag tag = Tag.makeTag(getContext(), Integer.parseInt(aids[i]), decode(anames[i]), 0, null);
				news.tags.add(tag);
			}
	}
	
	private ArrayList<News> getFlow(final Tag tag, final int size) {
		try {
			final ArrayList<News> flow;
			
			// -1002 is the locally saved news flow
			if (tag.id == -1002)
				flow = Database.loadNews(getContext());
			else {
				// A tag built from an id alone has no name; its name is set to "" and then passed
				// to API.getTagNames in a one-element list before the flow is fetched.
				if (tag.name == null) {
					final ArrayList<Tag> tags = new ArrayList<Tag>();
					tags.add(tag);
					tag.name = "";
					API.getTagNames(getContext(), tags);
				}
				
				flow = API.getFlow(getContext(), tag, 1, 0, size, false, "sdk");
			}
			
			return flow;
	    }
		catch (final Exception e) { Log.e(e);
			throw new RuntimeException(e);
		}
	}

	protected Cursor getArticles(
			final int tagId,
			final int size,
			final String[] projectionIn,
			final String[] defaultColumnNames,
			final int[] defaultColumnTypes
	) {
		final String[] columnNames;
		final int[] columnTypes;
		
		if (projectionIn != null) {
			columnTypes = getColumnTypes(projectionIn, defaultColumnNames, defaultColumnTypes);
			columnNames = projectionIn;
		}
		else {
			columnTypes = defaultColumnTypes;
			columnNames = defaultColumnNames;
		}
		
		final MatrixCursor cursor = new MatrixCursor(columnNames);
		// The tag starts nameless so getFlow resolves its name; the same tag is also passed to
		// DeepLinkActivity.getLink.
		final Tag tag = Tag.makeTag(getContext(), tagId, null, 0, null);
		final ArrayList<News> flow = getFlow(tag, size);
		
		for (final News news: flow)
			if (news.type == 1) {
				final MatrixCursor.RowBuilder row = cursor.newRow();
				int i;
				
				// The cases are not in index order, but each index from 0 to 17 has one.
				for (i = 0; i < columnTypes.length; ++ i)
					switch (columnTypes[i]) {
						case 0: // Id
							row.add(news.id);
							break;
							
						case 6: // Title
							row.add(news.title);
							break;
						
						case 8: // Description
							row.add(
								Html.stripHtml(news.desc) +
								(news.copyright != null ? "\n\n" + news.copyright : "")
							);
							break;
							
						case 3: // ProviderId
							row.add(news.provId);
							break;
							
						case 4: // ProviderName
							row.add(news.provName);
							break;
						
						case 5: // ProviderIconUrl
							row.add(API.getProviderIconUrl(getContext(), news, 40));
							break;
							
						case 9: // ImageUrls
							row.add(getMedias(news));
							break;
							
						case 7: // PubDate
							row.add(news.pubDate);
							break;
						
						case 14: // DeepLink
							row.add(DeepLinkActivity.getLink(getContext(), tag, news,
									"sdk"));
							break;
						
						case 15: // WebLink
							row.add(news.link);
							break;
						
						case 16: // ShareLink
							row.add(DeepLinkActivity
									.withSource(getContext(), news.shareLink, "sdk"));
							break;
							
						case 10: // RelatedTopicIds
							row.add(getTagIds(news));
							break;
							
						case 11: // RelatedTopicNames
							row.add(getTagNames(news));
							break;
						
						case 12: // SectionId
							// Without a section the row gets id 0 and a null name.
							row.add(news.section != null ? news.section.id : 0);
							break;
							
						case 13: // SectionName
							row.add(news.section != null ? news.section.name : null);
							break;
							
						case 1: // EditoType
							row.add(news.editoType);
							break;
						
						case 2: // EditoName
							row.add(API.getEditoLabel(getContext(), news.editoType));
							break;
							
						case 17: // Score
							// The score becomes a truncated percentage, e.g. 0.876 gives 87.
							row.add((int)(100.0 * news.score));
							break;
						
						default:
							throw new IllegalArgumentException("Unknown column type: " + columnTypes[i]);
					}
			}
		
		return cursor;
	}
	
	/**
	 * Columns are read by index into ARTICLES_COLUMN_NAMES; EditoName, ProviderIconUrl, SectionId,
	 * SectionName, DeepLink and Score are never read. A missing EditoType becomes 0.
	 */
	private News makeNews(final ContentValues values) {
		final News news = News.makeNews(
			values.getAsInteger(ARTICLES_COLUMN_NAMES[3]),
			values.getAsString(ARTICLES_COLUMN_NAMES[4]),
			values.getAsString(ARTICLES_COLUMN_NAMES[6]),
			values.getAsString(ARTICLES_COLUMN_NAMES[8]),
			null,
			values.getAsString(ARTICLES_COLUMN_NAMES[15])
		);
		news.id = values.getAsInteger(ARTICLES_COLUMN_NAMES[0]);
		news.editoType = getAsOptionalInteger(values, ARTICLES_COLUMN_NAMES[1], 0);
		news.pubDate = values.getAsLong(ARTICLES_COLUMN_NAMES[7]);
		addMedias(news, values.getAsString(ARTICLES_COLUMN_NAMES[9]));
		addTags(news, values.getAsString(ARTICLES_COLUMN_NAMES[10]),
				values.getAsString(ARTICLES_COLUMN_NAMES[11]));
		news.shareLink = values.getAsString(ARTICLES_COLUMN_NAMES[16]);
		return news;
	}
	
	/**
	 * Appends each item that savedNews does not already contain, then sorts by date and writes the
	 * list only if something was added.
	 */
	private static void saveNews(final Context context, final ArrayList<News> flow) {
		final ArrayList<News> savedNews = Database.loadNews(context);
		boolean saved = false;
		
		for (final News news: flow)
			if (!savedNews.contains(news)) {
				savedNews.add(news);
				saved = true;
			}
		
		if (saved) {
			Collections.sort(savedNews, News.ORDER_BY_DATE);
			Database.saveNews(context, savedNews);
			BaseActivity.clearSavedNews(context);
		}
	}
	
	/**
	 * Each id removes the first saved item with that id, with the same break-after-remove rule as
	 * removeFavorites; storage and the cache are touched only when something was removed.
	 */
	private static void deleteNews(final Context context, final int[] newsIds) {
		final ArrayList<News> savedNews = Database.loadNews(context);
		
		boolean removed = false;
		for (final int newsId: newsIds) {
			int i = 0;
			for (final News news: savedNews)
				if (news.id == newsId) {
					savedNews.remove(i);
					removed = true;
					break;
				}
				else
					++ i;
		}
		
		if (removed) {
			Database.saveNews(context, savedNews);
			BaseActivity.clearSavedNews(context);
		}
	}
}
