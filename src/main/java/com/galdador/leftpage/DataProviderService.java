/*
 * Serves a binder whose fetch call refreshes the news stored in the device's left-page content
 * storage. updateStorageContent reads the last saved publish-time watermark from shared
 * preferences. It then pulls news for two tags, keeps only items newer than the watermark,
 * converts each to a CommonData record, and bulk-inserts them through DataStorageManager. On a
 * first run, when the watermark is 0, stored records for this provider are deleted first. The
 * newest publish time is saved only after a successful insert, so a failed run refetches the same
 * items next time.
 */
package com.galdador.leftpage;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.text.Html;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galdador.android.leftpage.common.CommonData;
import com.galdador.android.leftpage.common.DataStorageManager;
import com.galdador.android.leftpage.common.IDataProviderFetch;
import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;

import java.util.ArrayList;

/**
 * Fetches news content and caches it in the
 * left-page content storage of the device.
 */
public class DataProviderService extends Service
{
	/**
	 * Created once per service instance; it keeps a reference to this service so fetch calls can
	 * reach updateStorageContent and getComponentName.
	 */
	private IDataProviderFetch.Stub m_binder = new DataProviderServiceClosure(this);

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_binder;
	}

	/**
	 * Passed back to the fetch caller in completeDataFetch so it can tell which provider answered.
	 */
	final ComponentName getComponentName()
	{
		return new ComponentName(this, getClass());
	}

	/**
	 * Writes to the same preferences file and key that getTimestamp reads; apply() persists
	 * asynchronously.
	 */
	private static void setTimestamp(Context context, long timestamp)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(context, "acer");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("timestamp", timestamp);
		editor.apply();
	}

	/**
	 * Returns 0 when nothing has been saved yet, which updateStorageContent treats as a first run.
	 */
	private static long getTimestamp(Context context)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(context, "acer");
		return prefs.getLong("timestamp", 0);
	}

	/**
	 * Returns the number of records inserted, or -1 when the bulk insert reports failure;
	 * exceptions from fetching propagate to the caller.
	 */
	final int updateStorageContent() throws Exception
	{
		DataStorageManager storageMgr = DataStorageManager.getInstance();

		long timestamp = getTimestamp(this);
		// First run: clear this provider's old records so storage holds only what this fetch
		// inserts.
		if (timestamp == 0) {
			Log.d("Acer-Leftpage", "Clearing content storage");
			String whereStr = DataStorageManager.StorageField.Provider + "=?";
			String[] whereArgs = new String[]{""+CommonData.Provider.NewsRepublic};
			storageMgr.deleteStorageContent(this, whereStr, whereArgs);
		}

		ArrayList<CommonData> dataList = new ArrayList<CommonData>();
		// Both tags feed one list, so all their items go into a single bulk insert.
		addData(dataList, -1005, timestamp);
		addData(dataList, -1001, timestamp);

		// Advances the watermark to the newest pubDate, e.g. stored 1000 with items at 1200 and
		// 1500 gives 1500; an empty list keeps the old value.
		for (CommonData data : dataList) {
			if (data.getMajorTime() > timestamp)
				timestamp = data.getMajorTime();
		}
		Log.d("Acer-Leftpage", "Updating content storage");
		boolean success =
			storageMgr.bulkInsertStorageContent(this, dataList);
		// A failed insert leaves the watermark unchanged, so the same items qualify again on the
		// next fetch.
		if (success)
			setTimestamp(this, timestamp);

		return success ? dataList.size() : -1;
	}

	/**
	 * Only items with pubDate strictly greater than timestamp are kept, so an item at exactly the
	 * watermark is skipped; favorites are loaded once per call and shared by all items.
	 */
	private void addData(ArrayList<CommonData> dataList, int tagId, long timestamp) throws Exception
	{
		Tag mainTag = Tag.makeTag(this, tagId, null, 0, null);
		ArrayList<News> newsList =
			API.getFlow(this, mainTag, 1, 0, 50, false, "acer");
		ArrayList<Tag> favList = Database.loadFavorites(this);
		for (News news : newsList) {
			if (news.pubDate > timestamp) {
				Tag masterTag = mainTag;
				if (masterTag.id != -1005)
					masterTag = getMasterTag(mainTag, news, favList);
				CommonData data = convertToCommonData(masterTag, news);
				dataList.add(data);
			}
		}
	}

	private CommonData convertToCommonData(Tag masterTag, News news)
	{
		CommonData data = new CommonData();
		data.setCategory(CommonData.Category.NEWS.getName());
		data.setProvider(CommonData.Provider.NewsRepublic.getName());
		data.setTitleID(""+news.id);
		data.setTitle(news.title);
		data.setContent(Html.stripHtml(news.desc)+(news.copyright != null ? "\n\n"+news.copyright : ""));
		// The first media URL is resized to half the screen size; with no media the image stays
		// null.
		String mediaURL = news.medias.size() > 0 ? news.medias.get(0).url : null;
		mediaURL = news.medias.size() > 0 ? API.getImageUrl(this, mediaURL, getPreferredWidth(), getPreferredHeight(), 8) : null;
		data.setMajorImage(mediaURL);
		data.setProviderIcon(API.getProviderIconUrl(this, 99, 40));
		data.setAuthorIcon(API.getProviderIconUrl(this, news, 40));
		data.setAuthorID(""+news.provId);
		data.setAuthor(news.provName);
		data.setMajorTime(news.pubDate);
		data.setActionURI(DeepLinkActivity.getUri(this, masterTag, news, "acer"));
		data.setClassificationID(""+masterTag.id);
		data.setClassification(masterTag.name);
		data.setRating((int)(100.0*news.score));
		data.setOriginalSource(news.link);
		data.setSocialShareData(
			DeepLinkActivity.withSource(this, news.shareLink, "acer"));
		data.setRelatedClassificationIDs(getTagIds(news));
		data.setRelatedClassifications(getTagNames(news));
		data.setKeywords(getKeywords(news, 5));
		return data;
	}

	/**
	 * Falls back to a tag built from id -1000 when the news yields no master tag.
	 */
	private Tag getMasterTag(Tag parentTag, News news, ArrayList<Tag> favList)
	{
		Tag masterTag = news.getMasterTag(parentTag, favList);
		if (masterTag == null)
			masterTag = Tag.makeTag(this, -1000, null, 0, null);
		return masterTag;
	}

	/**
	 * Half the display width in pixels, e.g. 1080 gives 540; the height helper halves the height
	 * the same way.
	 */
	private int getPreferredWidth()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels/2;
	}

	private int getPreferredHeight()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.heightPixels/2;
	}

	/**
	 * Comma-joined tag ids, or null when the news has no tags.
	 */
	private String getTagIds(News news)
	{
		StringBuffer buf = new StringBuffer();
		for (Tag tag : news.tags) {
			if (buf.length() > 0)
				buf.append(",");
			buf.append(""+tag.id);
		}
		return (buf.length() > 0 ? buf.toString() : null);
	}

	/**
	 * Commas inside names become spaces so the list still splits on commas, e.g. "Art, Design"
	 * becomes "Art  Design".
	 */
	private String getTagNames(News news)
	{
		StringBuffer buf = new StringBuffer();
		for (Tag tag : news.tags) {
			if (buf.length() > 0)
				buf.append(",");
			buf.append(tag.name.replace(",", " "));
		}
		return (buf.length() > 0 ? buf.toString() : null);
	}

	/**
	 * Indices stop below min(tag count, count); with count 5 and five or more tags, indices 0, 2
	 * and 4 give three quoted keywords.
	 */
	private String getKeywords(News news, int count)
	{
		StringBuffer buf = new StringBuffer();
		int size = Math.min(news.tags.size(), count);
		// takes every second tag
		for (int i = 0; i < size; i += 2) {
			if (buf.length() > 0)
				buf.append(" ");
			buf.append("\""+news.tags.get(i).name+"\"");
		}
		return (buf.length() > 0 ? buf.toString() : null);
	}
}
