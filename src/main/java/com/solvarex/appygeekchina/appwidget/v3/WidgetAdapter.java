/*
 * Builds a RemoteViews for each position of a news list handed in through onDataSetChanged, with
 * the tag name as header. Item size in pixels and the cell counts come from WidgetConfig, falling
 * back to resource and fixed defaults. An error passed to onError replaces the no-news text on the
 * empty item. Uncached images show a placeholder and ask WidgetService to download them, and taps
 * on the arrows, the content and the empty text all reach WidgetService as CLICK intents carrying
 * the view id.
 */
package com.solvarex.appygeekchina.appwidget.v3;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.ext.content.IntentUtils;
import android.ext.graphics.BitmapFactory;
import android.ext.text.format.DateUtils;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.appwidget.NoSuchWidgetException;
import com.solvarex.appygeekchina.appwidget.WidgetConfig;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.ArrayList;

/**
 * Builds the RemoteViews shown by a widget for a list of news.
 * Item view type 0 is a news item, 1 is the empty item.
 */
public class WidgetAdapter
{
	private Context m_context;
	private int m_appWidgetId;
	/**
	 * Target image size in pixels for API.getImageUrl; a stored 0 keeps the resource default.
	 */
	private int m_width, m_height;
	/**
	 * Widget size in cells, defaulting to 4 by 1; m_ycells sets the title size and line count in
	 * populateViews.
	 */
	private int m_xcells, m_ycells;
	/**
	 * Last error passed to onError; onDataSetChanged does not reset it, so it stays until
	 * replaced.
	 */
	private Exception m_error;
	private Tag m_tag;
	private ArrayList<News> m_items;

	public WidgetAdapter(Context context, int appWidgetId, Tag tag)
	{
		m_context = context;
		m_appWidgetId = appWidgetId;
		m_tag = tag;
		m_items = new ArrayList<News>();

		// default item size, overridden by the configured one if any
		m_width = context.getResources().getDimensionPixelSize(R.dimen.widget_item_width);
		m_height = context.getResources().getDimensionPixelSize(R.dimen.widget_item_height);
		int width = WidgetConfig.getInt(context, appWidgetId, "width", 0);
		if (width != 0)
			m_width = width;
		int height = WidgetConfig.getInt(context, appWidgetId, "height", 0);
		if (height != 0)
			m_height = height;
		m_xcells = WidgetConfig.getInt(context, appWidgetId, "xcells", 4);
		m_ycells = WidgetConfig.getInt(context, appWidgetId, "ycells", 1);
	}

	public Context getContext()
	{
		return m_context;
	}

	public Resources getResources()
	{
		return m_context.getResources();
	}

	public int getCount()
	{
		return m_items.size();
	}

	public News getItem(int position)
	{
		// Out-of-range positions yield null, which getItemViewType maps to the empty item; e.g.
		// with no items, position 0 gives the no-news view.
		boolean outside = (position < 0 || position >= getCount());
		return (!outside) ? m_items.get(position) : null;
	}

	public int getItemViewType(int position)
	{
		News item = getItem(position);
		return (item != null) ? 0 : 1;
	}

	public RemoteViews getLoadingView()
	{
		return new RemoteViews(getContext().getPackageName(), R.layout.widget_loading);
	}

	public void onDataSetChanged(ArrayList<News> items)
	{
		m_items = items;
	}

	public void onError(Exception e)
	{
		m_error = e;
	}

	/**
	 * Shows the image at the given url in the given view, or a placeholder
	 * while the image is not yet cached.
	 */
	private void setImageBitmap(RemoteViews views, int viewId, String url)
	{
		if (url == null)
		{
			views.setImageViewResource(viewId, R.drawable.default_image_big);
		}
		else
		{
			// On a null result the dim placeholder is shown and a DOWNLOAD intent carrying the URL
			// and the widget id is sent to WidgetService.
			Bitmap bmp = BitmapFactory.decodeUrl(getContext(), url, false);
			if (bmp != null)
			{
				views.setImageViewBitmap(viewId, bmp);
			}
			else
			{
				views.setImageViewResource(viewId, R.drawable.dim_background_inverse);
				// ask the service to download the image
				Intent download = new Intent(getContext(), WidgetService.class);
				download.setAction("widget.intent.action.DOWNLOAD");
				download.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
				download.putExtra("widget.intent.extra.URL", url);
				getContext().startService(download);
			}
		}
	}

	private void setOnClickListener(RemoteViews views, int viewId)
	{
		Intent click = new Intent(getContext(), WidgetService.class);
		click.setAction("widget.intent.action.CLICK");
		click.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
		click.putExtra("widget.intent.extra.VIEW_ID", viewId);
		// The data URI built from the intent itself makes each view's intent distinct, so the
		// left, content and right views keep separate PendingIntents rather than
		// FLAG_UPDATE_CURRENT overwriting one shared VIEW_ID extra.
		click.setData(Uri.parse(IntentUtils.toUri(click)));
		PendingIntent action = PendingIntent.getService(getContext(), m_appWidgetId, click, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(viewId, action);
	}

	// Called only from getViewAt(int)
	private void populateViews(int type, RemoteViews views, int position, News item)
	{
		// a single layout is used for both item types;
		// the views of the other type are hidden

		if (m_tag != null)
			views.setTextViewText(R.id.tag, m_tag.name);
		else
			views.setTextViewText(R.id.tag, getResources().getString(R.string.dialog_error_title));

		views.setViewVisibility(R.id.content, (type == 0) ? (View.VISIBLE) : (View.GONE));
		views.setViewVisibility(R.id.no_news, (type == 1) ? (View.VISIBLE) : (View.GONE));

		if (type != 0)
		{
			if (m_error != null)
				views.setTextViewText(R.id.no_news, getErrorMessage(m_error));
			else
				views.setTextViewText(R.id.no_news, getResources().getString(R.string.no_news));

			setOnClickListener(views, R.id.no_news);
		}
		else
		{
			views.setImageViewBitmap(R.id.icon, API.getProviderIcon(getContext(), item, 16));
			views.setTextViewText(R.id.provider, item.provName);
			views.setTextViewText(R.id.title, item.title);
			views.setTextViewText(R.id.date, DateUtils.formatDateTime(getContext(), item.pubDate));

			// Taller widgets get larger text and more lines: ycells 1 gives size 16 and one line,
			// while ycells 3 gives size 24 and (3-1)*2+1 = 5 lines.
			views.setFloat(R.id.title, "setTextSize", (m_ycells > 1) ? (24) : (16));
			views.setInt(R.id.title, "setMaxLines", (m_ycells > 1) ? ((m_ycells - 1) * 2 + 1) : (1));

			if (item.medias.size() > 0)
			{
				// Only the first media is shown, requested at the configured item size.
				String url = API.getImageUrl(getContext(), item.medias.get(0).url, m_width, m_height, 2);
				setImageBitmap(views, R.id.img, url);
			}
			else
			{
				setImageBitmap(views, R.id.img, null);
			}

			boolean video = item.isVideo();
			views.setViewVisibility(R.id.play, (video) ? (View.VISIBLE) : (View.GONE));

			views.setViewVisibility(R.id.left, View.VISIBLE);
			// The arrows are disabled at the ends; e.g. with 3 items, position 0 disables left and
			// position 2 disables right, since 2 < 3 - 1 is false.
			views.setBoolean(R.id.left, "setEnabled", position > 0);
			views.setViewVisibility(R.id.right, View.VISIBLE);
			views.setBoolean(R.id.right, "setEnabled", position < getCount() - 1);

			setOnClickListener(views, R.id.left);
			setOnClickListener(views, R.id.content);
			setOnClickListener(views, R.id.right);
		}
	}

	public RemoteViews getViewAt(int position)
	{
		int type = getItemViewType(position);
		RemoteViews views = new RemoteViews(getContext().getPackageName(), R.layout.widget);
		populateViews(type, views, position, getItem(position));
		return views;
	}

	private String getErrorMessage(Exception e)
	{
		String msg = Log.getThrowableString(e);
		// A stored NoSuchWidgetException gets no retry hint; any other error has the widget_retry
		// text appended after a period and a newline.
		if (!(m_error instanceof NoSuchWidgetException))
			msg += ".\n" + getResources().getString(R.string.widget_retry);
		return msg;
	}
}
