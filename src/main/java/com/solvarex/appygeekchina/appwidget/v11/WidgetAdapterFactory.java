/*
 * Supplies the rows of a widget's list or stack view. The constructor reads the widget's tag and
 * picks the item size, default cell counts and layouts by mode. onDataSetChanged fetches the tag's
 * news flow, falls back to the flow saved in WidgetDatabase on failure, appends a null placeholder
 * and saves a copy. getViewAt refreshes sizes from WidgetConfig and fills the layout chosen by
 * getItemViewType, while errors kept in m_error are shown by the empty placeholder.
 */
package com.solvarex.appygeekchina.appwidget.v11;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.ext.text.format.DateUtils;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.appwidget.NoSuchWidgetException;
import com.solvarex.appygeekchina.appwidget.WidgetConfig;
import com.solvarex.appygeekchina.appwidget.WidgetDatabase;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.ArrayList;

class WidgetAdapterFactory implements RemoteViewsService.RemoteViewsFactory {
	
	private Context m_context;
	private int m_appWidgetId;
	
	private Tag m_tag;
	private int m_width, m_height;
	private int m_xcells, m_ycells;
	/**
	 * Last error from reading the tag or fetching the flow; it is cleared before each new attempt
	 * and shown by the empty view.
	 */
	private Exception m_error;
	
	private ArrayList<News> m_items;
	private int m_mode;
	/**
	 * Layout ids indexed by view type: 0 empty, 1 item and 2 "more", the last only in list mode.
	 */
	private int[] m_resources;
	
	public WidgetAdapterFactory(Context context, int appWidgetId, int mode) {
		m_context = context;
		m_appWidgetId = appWidgetId;
		
		try {
			m_tag = WidgetConfig.getTag(context, appWidgetId);
		} catch (Exception ex) {
			Log.e(ex);
			m_error = ex;
		}
		
		m_items = new ArrayList<News>();
		
		if (mode == 0) { // list
			m_width  = context.getResources().getDimensionPixelSize(R.dimen.widget_list_item_width);
			m_height = context.getResources().getDimensionPixelSize(R.dimen.widget_list_item_height);
			m_xcells = WidgetConfig.getInt(context, appWidgetId, "xcells", 4);
			m_ycells = WidgetConfig.getInt(context, appWidgetId, "ycells", 2);
			
			m_mode = 0;
			m_resources = new int[] {
				R.layout.widget_list_empty,
				R.layout.widget_list_item,
				R.layout.widget_list_more
			};
		}
		else { // stack
			m_width  = context.getResources().getDimensionPixelSize(R.dimen.widget_stack_item_width);
			m_height = context.getResources().getDimensionPixelSize(R.dimen.widget_stack_item_height);
			m_xcells = WidgetConfig.getInt(context, appWidgetId, "xcells", 4);
			m_ycells = WidgetConfig.getInt(context, appWidgetId, "ycells", 1);
			
			m_mode = 1;
			m_resources = new int[] {
				R.layout.widget_stack_empty,
				R.layout.widget_stack_item
			};
		}
	}
	
	@Override
	public void onCreate() {}
	
	@Override
	public void onDestroy() {}
	
	public Context getContext() {
		return m_context;
	}
	
	public Resources getResources() {
		return m_context.getResources();
	}
	
	@Override
	public int getCount() {
		return m_items.size();
	}
	
	public News getItem(int position) {
		boolean oob = (position < 0) || (position >= getCount());
		
		News item = oob ? null : m_items.get(position);
		return item;
	}
	
	@Override
	public int getViewTypeCount() {
		return m_resources.length;
	}
	
	public int getItemViewType(int position) {
		News item = getItem(position);
		// A real item is type 1, a null at position 0 is the empty view, and a null further on is
		// the "more" row. In list mode [n1, n2, null] gives types 1, 1, 2, and [null] gives 0.
		return (item != null) ? 1 : (position == 0) ? 0 : 2;
	}
	
	@Override
	public long getItemId(int position) {
		News item = getItem(position);
		return (item != null) ? item.id : Long.MIN_VALUE;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public RemoteViews getLoadingView() {
		RemoteViews views = new RemoteViews(getContext().getPackageName(), (m_mode == 0) ? R.layout.widget_list_loading : R.layout.widget_stack_loading);
		return views;
	}
	
	private void updateSize() {
		if (m_mode == 0) {
			int width = WidgetConfig.getInt(getContext(), m_appWidgetId, "width", 0);
			if (width != 0)
				m_width = width;
		}
		else {
			final int padding = (int)(4 * getResources().getDisplayMetrics().density);
			
			int width = WidgetConfig.getInt(getContext(), m_appWidgetId, "width", 0);
			// Stack items take 90% of the stored pixel size less the padding on both sides; 500 px
			// at density 2 gives 450 - 16 = 434.
			if (width != 0)
				m_width = Math.round(width * 0.9f) - padding * 2;
			
			int height = WidgetConfig.getInt(getContext(), m_appWidgetId, "height", 0);
			if (height != 0)
				m_height = Math.round(height * 0.9f) - padding * 2;
		}
		
		// A stored 0 means nothing was saved yet, so the constructor defaults stay.
		int xcells = WidgetConfig.getInt(getContext(), m_appWidgetId, "xcells", 0);
		if (xcells != 0)
			m_xcells = xcells;
		
		int ycells = WidgetConfig.getInt(getContext(), m_appWidgetId, "ycells", 0);
		if (ycells != 0)
			m_ycells = ycells;
	}
	
	private ArrayList<News> API_getFlow(Tag tag) throws Exception {
		int size = getResources().getInteger(R.integer.widget_size);
		return API.getFlow(getContext(), tag, 1, 0, size, false, "widget");
	}
	
	@Override
	public void onDataSetChanged() {
		m_items.clear();
		
		// A tag that failed to load in the constructor is retried here.
		if (m_tag == null)
			try {
				m_error = null;
				m_tag = WidgetConfig.getTag(m_context, m_appWidgetId);
			} catch (Exception ex) {
				Log.e(ex);
				m_error = ex;
			}
		
		if (m_tag != null)
			try {
				m_error = null;
				m_items = API_getFlow(m_tag);
			} catch (Exception ex) {
				Log.e(ex);
				
				try {
					// Falls back to the last saved flow; remove(null) drops its first null, the
					// "more" placeholder saved by an earlier pass, before a new one is added
					// below.
					m_items = WidgetDatabase.loadFlow(getContext(), m_appWidgetId);
					m_items.remove(null);
				} catch (Exception ex2) {
					Log.e(ex2);
					// The fetch error is kept rather than the fallback error, so the empty view
					// reports why the fetch failed; m_items then stays the list cleared above.
					m_error = ex;
				}
			}
		
		// In stack mode the null is added only to an empty list, which keeps it at position 0 so
		// it maps to type 0.
		if ((m_items.size() == 0) || (m_mode == 0)) // in list there should be service "more" item at end
			m_items.add(null);
		
		try {
			// Saved as a copy because the cache keeps the very list it is given, and the next pass
			// clears m_items.
			ArrayList<News> items = new ArrayList<News>(m_items);
			WidgetDatabase.saveFlow(getContext(), m_appWidgetId, items);
		} catch (Exception ex) {
			Log.e(ex);
		}
	}
	
	private void populateViews(int type, RemoteViews views, int position, News news) {
		if (type == 0) { // "empty"
			if (m_error != null)
				views.setTextViewText(R.id.no_news, getErrorMessage(m_error));
			else
				views.setTextViewText(R.id.no_news, getResources().getString(R.string.no_news));
		}
		
		if (type == 1) { // "item"
			views.setImageViewBitmap(R.id.icon, API.getProviderIcon(getContext(), news, 16));
			views.setTextViewText(R.id.provider, news.provName);
			views.setTextViewText(R.id.title, news.title);
			views.setTextViewText(R.id.date, DateUtils.formatDateTime(getContext(), news.pubDate));
			
			if (m_mode == 1) {
				// In stack mode taller widgets get larger titles and more lines: 3 cells give 24
				// sp text and (3 - 1) * 2 + 1 = 5 lines, while 1 cell gives 16 sp and 2 lines.
				views.setFloat(R.id.title, "setTextSize", (m_ycells > 1) ? 24 : 16);
				views.setInt(R.id.title, "setMaxLines", (m_ycells > 1) ? (m_ycells - 1) * 2 + 1 : 2);
			}
			
			if ((news != null) && (news.medias.size() > 0)) {
				// The first media image is requested at the current item size set by updateSize.
				Bitmap bmp = API.getImage(getContext(), news.medias.get(0).url, m_width, m_height, 2);
				views.setImageViewBitmap(R.id.img, bmp);
			}
			else
				views.setImageViewResource(R.id.img, R.drawable.default_image_big);
			
			views.setViewVisibility(R.id.play, news.isVideo() ? View.VISIBLE : View.GONE);
		}
		
		// Every view type, placeholders included, gets a fill-in intent carrying its type,
		// position and id.
		Intent onClick = new Intent();
		onClick.putExtra("widget.intent.extra.ITEM_TYPE", type);
		onClick.putExtra("widget.intent.extra.ITEM_POSITION", position);
		onClick.putExtra("widget.intent.extra.ITEM_ID", getItemId(position));
		views.setOnClickFillInIntent(R.id.item, onClick);
	}
	
	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews views;
		if (position >= getCount())
			views = null;
		else {
			// Runs on every call, so a resize takes effect without building a new factory.
			updateSize();
			
			int type = getItemViewType(position);
			views = new RemoteViews(getContext().getPackageName(), m_resources[type]);
			populateViews(type, views, position, getItem(position));
		}
		return views;
	}
	
	private String getErrorMessage(Exception ex) {
		String errorMessage = Log.getThrowableString(ex);
		// When the recorded error is a NoSuchWidgetException, the retry hint is left off.
		if (!(m_error instanceof NoSuchWidgetException))
			errorMessage += ".\n" + getResources().getString(R.string.widget_retry);
		return errorMessage;
	}
	
}
