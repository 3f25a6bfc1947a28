/*
 * Creates a view factory for each collection request, taking the widget id (INVALID_APPWIDGET_ID
 * if absent) and the mode extra, which defaults to 0, the list layout.
 */
package com.solvarex.appygeekchina.appwidget.v11;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetAdapter extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		int mode = intent.getIntExtra("widget.intent.extra.MODE", 0);
		return new WidgetAdapterFactory(this, appWidgetId, mode);
	}
	
}
