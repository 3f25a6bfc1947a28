/*
 * Handles widget commands sent as start intents: onStart dispatches on the action string to the
 * update, resize, item-click or delete handlers, treats a missing action as update and stops at
 * once for unknown ones. Updates build RemoteViews whose collection is fed by WidgetAdapter and
 * whose buttons and item template send intents back here or to SplashActivity. Per-widget state
 * lives in WidgetConfig and WidgetDatabase, read by item clicks and cleared on delete. Most paths
 * end with stopSelf(startId), which stops the service only if startId is the latest start it
 * received.
 */
package com.solvarex.appygeekchina.appwidget.v11;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.content.IntentUtils;
import android.ext.util.Log;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.SplashActivity;
import com.solvarex.appygeekchina.appwidget.WidgetConfig;
import com.solvarex.appygeekchina.appwidget.WidgetDatabase;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.ArrayList;

public class WidgetService extends Service
{
	@Override
	public void onCreate()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if (action == null)
			action = "widget.intent.action.UPDATE";

		if (action.equals("widget.intent.action.UPDATE"))
		{
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			int mode = intent.getIntExtra("widget.intent.extra.MODE", 0);
			onUpdate(appWidgetIds, mode, startId);
		}
		else if (action.equals("widget.intent.action.RESIZE"))
		{
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			int mode = intent.getIntExtra("widget.intent.extra.MODE", 0);
			onResize(appWidgetId, mode, startId);
		}
		else if (action.equals("widget.intent.action.ITEM_CLICK"))
		{
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			int mode = intent.getIntExtra("widget.intent.extra.MODE", 0);
			int type = intent.getIntExtra("widget.intent.extra.ITEM_TYPE", 0);
			int position = intent.getIntExtra("widget.intent.extra.ITEM_POSITION", 0);
			long id = intent.getLongExtra("widget.intent.extra.ITEM_ID", 0);
			onItemClick(appWidgetId, mode, type, position, id, startId);
		}
		else if (action.equals("widget.intent.action.DELETE"))
		{
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			onDeleted(appWidgetIds, startId);
		}
		else
		{
			stopSelf(startId);
		}
	}

	/**
	 * Delegates to onStart; START_NOT_STICKY keeps the system from recreating the service after it
	 * is killed unless new intents are pending.
	 */
	@ Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		onStart(intent, startId);
		return START_NOT_STICKY;
	}

	@ Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * An exception for one widget id is logged and the remaining ids are still updated.
	 */
	private void onUpdate(int[] appWidgetIds, int mode, int startId)
	{
		for (int appWidgetId : appWidgetIds)
		{
			try
			{
				doUpdate(appWidgetId, mode, false);
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}
		stopSelf(startId);
	}

	/**
	 * With withCache false the whole RemoteViews is rebuilt and pushed first; with true, as on
	 * resize, only the collection is told its data changed, so the adapter reloads into the
	 * existing views.
	 */
	private void doUpdate(int appWidgetId, int mode, boolean withCache)
	{
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		if (!withCache)
			widgetManager.updateAppWidget(appWidgetId, getRemoteViews(appWidgetId, mode));
		int viewId = (mode == 0) ? (R.id.list) : (R.id.stack);
		widgetManager.notifyAppWidgetViewDataChanged(new int[] { appWidgetId }, viewId);
	}

	private RemoteViews getRemoteViews(int appWidgetId, int mode)
	{
		// Mode 0 picks the list layout and list view, any other mode the stack ones; this choice
		// must match the one in doUpdate.
		RemoteViews views = new RemoteViews(getPackageName(), (mode == 0) ? (R.layout.widget_list) : (R.layout.widget_stack));
		int viewId = (mode == 0) ? (R.id.list) : (R.id.stack);

		try
		{
			// If the tag can't be read, the header shows the error dialog title rather than
			// failing the update.
			Tag tag = WidgetConfig.getTag(this, appWidgetId);
			views.setTextViewText(R.id.title, tag.name);
		}
		catch (Exception e)
		{
			Log.e(e);
			views.setTextViewText(R.id.title, getString(R.string.dialog_error_title));
		}

		Intent launch = new Intent(this, SplashActivity.class);
		launch.setAction(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.putExtra("source", "widget");
		PendingIntent goHome = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.home_as_up, goHome);

		Intent update = new Intent(this, WidgetService.class);
		update.setAction("widget.intent.action.UPDATE");
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		update.putExtra("widget.intent.extra.MODE", mode);
		// Using the intent's own URI as its data makes intents for different widgets and modes
		// differ under Intent.filterEquals, so PendingIntents and remote adapter bindings are not
		// merged and their extras are not overwritten.
		update.setData(Uri.parse(IntentUtils.toUri(update)));
		PendingIntent pendingUpate = PendingIntent.getService(this, appWidgetId, update, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.refresh, pendingUpate);

		Intent adapter = new Intent(this, WidgetAdapter.class);
		adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		adapter.putExtra("widget.intent.extra.MODE", mode);
		adapter.setData(Uri.parse(IntentUtils.toUri(adapter)));
		views.setRemoteAdapter(appWidgetId, viewId, adapter);
		views.setEmptyView(viewId, R.id.progress);

		Intent onClick = new Intent(this, WidgetService.class);
		onClick.setAction("widget.intent.action.ITEM_CLICK");
		onClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		onClick.putExtra("widget.intent.extra.MODE", mode);
		onClick.setData(Uri.parse(IntentUtils.toUri(onClick)));
		PendingIntent onClickPending = PendingIntent.getService(this, appWidgetId, onClick, PendingIntent.FLAG_UPDATE_CURRENT);
		// Item clicks fire this template merged with the clicked item's fill-in intent; onStart
		// then reads the type, position and id from it.
		views.setPendingIntentTemplate(viewId, onClickPending);

		return views;
	}

	private void onResize(int appWidgetId, int mode, int startId)
	{
		try
		{
			doUpdate(appWidgetId, mode, true);
		}
		catch (Exception e)
		{
			Log.e(e);
		}
		stopSelf(startId);
	}

	private void onItemClick(int appWidgetId, int mode, int type, int position, long id, int startId)
	{
		// Type 0 with no tag configured (tagId 0) opens the configurator; type 0 with a tag
		// refreshes the widget.
		if (type == 0)
		{
			int tagId = WidgetConfig.getInt(this, appWidgetId, "tagId", 0);
			if (tagId == 0)
				doConfig(appWidgetId, mode);
			else
				onUpdate(new int[] { appWidgetId }, mode, startId);
		}
		else
		{
			try
			{
				// Other types open the news through DeepLinkActivity; any failure is logged and
				// its text shown as a toast.
				Intent intent = makeIntent(appWidgetId, type, position, id);
				DeepLinkActivity.startActivity(this, intent, "widget");
			}
			catch (Exception e)
			{
				Log.e(e);
				Activity.makeToast(this, Log.getThrowableString(e));
			}
			stopSelf(startId);
		}
	}

	private void doConfig(int appWidgetId, int mode)
	{
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
		Intent config = new Intent(this, (mode == 0) ? (WidgetListConfigurator.class) : (WidgetStackConfigurator.class));
		config.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		config.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivity(config);
	}

	/**
	 * Converts the clicked widget item to an intent that
	 * DeepLinkActivity will use to display the news.
	 * @return What to do when the user clicks on the news list item.
	 */
	private Intent makeIntent(int appWidgetId, int type, int position, long id) throws Exception
	{
		Intent intent;
		// Type 1 opens the stored flow at the clicked news, with the long id narrowed to int for
		// the search; other types pass no list and position -1.
		if (type == 1)
		{
			Tag tag = WidgetConfig.getTag(this, appWidgetId);
			ArrayList<News> items = WidgetDatabase.loadFlow(this, appWidgetId);
			int newsPosition = getPosition(items, (int) id);
			intent = DeepLinkActivity.makeIntent(this, tag, items, newsPosition);
		}
		else
		{
			Tag tag = WidgetConfig.getTag(this, appWidgetId);
			intent = DeepLinkActivity.makeIntent(this, tag, null, -1);
		}
		return intent;
	}

	/**
	 * Searchs the specified list for a news item that matches the
	 * specified id and returns its position.
	 * @return the index of the matching item, or 0 if none matches
	 */
	private static int getPosition(ArrayList<News> items, int itemId)
	{
		// Linear search that skips null entries; e.g. ids [5, 9, 12] with itemId 9 give 1, while
		// itemId 7 gives 0, the first item.
		for (int position = 0, l = items.size(); position < l; position++)
		{
			News item = items.get(position);
			if (item != null && item.id == itemId)
				return position;
		}
		return 0;
	}

	private void onDeleted(int[] appWidgetIds, int startId)
	{
		// Each widget's config and stored flow are removed separately; a failure on one id is
		// logged and the loop goes on.
		for (int appWidgetId : appWidgetIds)
		{
			try
			{
				WidgetConfig.clear(this, appWidgetId);
				WidgetDatabase.removeFlow(this, appWidgetId);
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}
		stopSelf(startId);
	}
}
