/*
 * Base home-screen widget provider that turns platform size information into per-widget settings
 * in WidgetConfig, then hands control to the subclass hooks onUpdate, onResize and onDelete. Sizes
 * come either from the app widget options bundle or from a vendor resize broadcast carrying cell
 * spans. The options path stores both cell counts and pixel sizes; the broadcast path stores only
 * cell counts. Settings are written before each hook runs, so the subclass reads current values.
 */
package com.solvarex.appygeekchina.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.ext.util.Config;
import android.os.Bundle;

public abstract class WidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// The else belongs to the inner if, so an intent with no action is dropped without
		// reaching super.onReceive.
		if (action != null)
			if (action.equals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
				int appWidgetId = intent.getIntExtra("widgetId", 0);
				int xcells = intent.getIntExtra("widgetspanx", 1);
				int ycells = intent.getIntExtra("widgetspany", 1);
				onAppWidgetSizeChanged(context, appWidgetId, xcells, ycells);
			}
			else
				super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Bundle options = getAppWidgetOptions(appWidgetManager, appWidgetId);
			if (options != null)
				setAppWidgetOptions(context, appWidgetId, options);
		}
		
		onUpdate(context, appWidgetIds);
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		setAppWidgetOptions(context, appWidgetId, newOptions);
		
		onResize(context, appWidgetId);
	}
	
	public void onAppWidgetSizeChanged(Context context, int appWidgetId, int xcells, int ycells) {
		setAppWidgetSize(context, appWidgetId, xcells, ycells);
		
		onResize(context, appWidgetId);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		onDelete(context, appWidgetIds);
	}
	
	static private int cells(int size) {
		// For example, 250 dp gives (250 + 2) / 74 = 3 cells, and anything below 72 dp gives 0.
		return (size + 2) / 74; // converts a size in dp to a number of home screen cells
	}
	
	static private Bundle getAppWidgetOptions(AppWidgetManager appWidgetManager, int appWidgetId) {
		Bundle options;
		try {
			options = appWidgetManager.getAppWidgetOptions(appWidgetId);
		} catch (Error err) {
			options = null;
		}
		return options;
	}
	
	private void setAppWidgetOptions(Context context, int appWidgetId, Bundle options) {
		float density = context.getResources().getDisplayMetrics().density;
		
		final int width, height;
		// Landscape pairs the maximum width with the minimum height, and portrait does the
		// reverse. The bundle values are in dp and are turned into pixels below, so a width of 250
		// dp at density 2 stores 3 cells and 500 px.
		if (Config.isLandscape(context)) {
			width  = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		}
		else {
			width  = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		}
		
		WidgetConfig.putInt(context, appWidgetId, "xcells", cells(width));
		WidgetConfig.putInt(context, appWidgetId, "ycells", cells(height));
		
		WidgetConfig.putInt(context, appWidgetId, "width" , (int)(width * density));
		WidgetConfig.putInt(context, appWidgetId, "height", (int)(height * density));
	}
	
	private void setAppWidgetSize(Context context, int appWidgetId, int xcells, int ycells) {
		WidgetConfig.putInt(context, appWidgetId, "xcells", xcells);
		WidgetConfig.putInt(context, appWidgetId, "ycells", ycells);
	}
	
	protected abstract void onDelete(Context context, int[] appWidgetIds);
	protected abstract void onResize(Context context, int appWidgetId);
	protected abstract void onUpdate(Context context, int[] appWidgetIds);
	
}
