/*
 * Forwards the widget framework's update, resize and delete callbacks to WidgetService as start
 * intents, one action string per callback. Each intent carries the affected widget ids and the
 * mode given to the constructor, so the service picks the list layout (0) or the stack layout (any
 * other value); WidgetStackProvider passes 1.
 */
package com.solvarex.appygeekchina.appwidget.v11;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class WidgetProvider extends com.solvarex.appygeekchina.appwidget.WidgetProvider
{
	/**
	 * Copied into every forwarded intent; 0 selects the list views in the service, any other value
	 * the stack views.
	 */
	private int m_mode;

	public WidgetProvider(int mode)
	{
		m_mode = mode;
	}

	@ Override
	protected void onUpdate(Context context, int[] appWidgetIds)
	{
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction("widget.intent.action.UPDATE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		intent.putExtra("widget.intent.extra.MODE", m_mode);
		context.startService(intent);
	}

	@ Override
	protected void onResize(Context context, int appWidgetId)
	{
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction("widget.intent.action.RESIZE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("widget.intent.extra.MODE", m_mode);
		context.startService(intent);
	}

	@ Override
	protected void onDelete(Context context, int[] appWidgetIds)
	{
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction("widget.intent.action.DELETE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		intent.putExtra("widget.intent.extra.MODE", m_mode);
		context.startService(intent);
	}
}
