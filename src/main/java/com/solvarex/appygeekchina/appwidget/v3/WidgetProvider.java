/*
 * Forwards the update, resize and delete callbacks to WidgetService as intents carrying the
 * affected widget ids, with no mode extra.
 */
package com.solvarex.appygeekchina.appwidget.v3;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class WidgetProvider extends com.solvarex.appygeekchina.appwidget.WidgetProvider
{
	@ Override
	protected void onUpdate(Context context, int[] appWidgetIds)
	{
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction("widget.intent.action.UPDATE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	@ Override
	protected void onResize(Context context, int appWidgetId)
	{
		Intent intent = new Intent(context, WidgetService.class);
		// Resize passes a single id under EXTRA_APPWIDGET_ID, rather than the id array that the
		// other two actions use.
		intent.setAction("widget.intent.action.RESIZE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
	}

	@ Override
	protected void onDelete(Context context, int[] appWidgetIds)
	{
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction("widget.intent.action.DELETE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}
}
