/*
 * Background service that drives the news home-screen widget. The action of each incoming intent
 * picks a handler, which fetches a news flow or reads a cached one, renders one item through a
 * WidgetAdapter as RemoteViews, and pushes it to AppWidgetManager. Per-widget state lives in
 * WidgetConfig (the tag, the current "index" and "tagId"), and the fetched flow lives in
 * WidgetDatabase. Refreshes go to the network, while arrow navigation, resizes and image downloads
 * redraw from the cache. Handlers call stopSelf(startId) once their work ends, after any
 * background task finishes, so the service stops only when its latest command is done.
 */
package com.solvarex.appygeekchina.appwidget.v3;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.graphics.BitmapFactory;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.appwidget.WidgetConfig;
import com.solvarex.appygeekchina.appwidget.WidgetDatabase;
import com.solvarex.appygeekchina.cms.API;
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
		String action = intent != null ? intent.getAction() : null;
		// A missing intent or action is treated as a full update request.
		if (action == null)
			action = "widget.intent.action.UPDATE";
		if (action.equals("widget.intent.action.UPDATE"))
		{
			final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			onUpdate(appWidgetIds, startId);
		}
		else if (action.equals("widget.intent.action.RESIZE"))
		{
			final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			onResize(appWidgetId, startId);
		}
		else if (action.equals("widget.intent.action.CLICK"))
		{
			final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			final int viewId = intent.getIntExtra("widget.intent.extra.VIEW_ID", 0);
			onClick(appWidgetId, viewId, startId);
		}
		else if (action.equals("widget.intent.action.DOWNLOAD"))
		{
			final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			final String url = intent.getStringExtra("widget.intent.extra.URL");
			onDownload(appWidgetId, url, startId);
		}
		else if (action.equals("widget.intent.action.DELETE"))
		{
			final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			onDeleted(appWidgetIds, startId);
		}
		else
			stopSelf(startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		onStart(intent, startId);
		// START_NOT_STICKY keeps the system from restarting the service after it is killed unless
		// new intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound.
		return null;
	}

	private void onUpdate(final int[] appWidgetIds, final int startId)
	{
		new AsyncTask<Void>(this)
		{
			@Override
			protected void doInBackground() throws Exception
			{
				for (int appWidgetId : appWidgetIds)
					doUpdate(appWidgetId, false);
			}

			@Override
			protected void onProgressUpdate(Void arg)
			{
			}

			@Override
			protected void onPostExecute()
			{
				// The service is stopped only after every widget has been refreshed, so work is
				// not cut off midway.
				stopSelf(startId);
			}
		}.execute();
	}

	private void doUpdate(int appWidgetId, boolean withCache)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// A network refresh can be slow, so a loading view is shown first; cached redraws skip it
		// to avoid a flicker.
		if (!withCache)
			manager.updateAppWidget(appWidgetId, getLoadingView());
		try
		{
			manager.updateAppWidget(appWidgetId, getRemoteViews(appWidgetId, withCache));
		}
		catch (Exception e)
		{
			Log.e(e);
			// Any failure in fetching or rendering leaves the widget showing an error view instead
			// of stale or blank content.
			manager.updateAppWidget(appWidgetId, getErrorView(appWidgetId, e));
		}
	}

	private RemoteViews getLoadingView()
	{
		WidgetAdapter adapter = new WidgetAdapter(this, AppWidgetManager.INVALID_APPWIDGET_ID, null);
		return adapter.getLoadingView();
	}

	private RemoteViews getRemoteViews(int appWidgetId, boolean withCache) throws Exception
	{
		Tag tag = WidgetConfig.getTag(this, appWidgetId);
		// Without cache, getFlow resets "index" to 0, so reading the index first would return a
		// stale position.
		ArrayList<News> flow = getFlow(appWidgetId, withCache); // flow MUST be
		                                                        // loaded before
		                                                        // index
		int index = WidgetConfig.getInt(this, appWidgetId, "index", 0);

		WidgetAdapter adapter = new WidgetAdapter(this, appWidgetId, tag);
		adapter.onDataSetChanged(flow);
		// An empty flow is rendered at INVALID_POSITION, so the adapter draws its no-item state
		// instead of indexing into an empty list.
		return adapter.getViewAt(flow.size() <= 0 ? AdapterView.INVALID_POSITION : index);
	}

	private RemoteViews getErrorView(int appWidgetId, Exception e)
	{
		Tag tag = null;
		try
		{
			// A failed tag lookup is ignored so that the error view can still be drawn with a null
			// tag.
			tag = WidgetConfig.getTag(this, appWidgetId);
		}
		catch (Exception ee)
		{
		}

		WidgetAdapter adapter = new WidgetAdapter(this, appWidgetId, tag);
		adapter.onError(e);
		return adapter.getViewAt(AdapterView.INVALID_POSITION);
	}

	private ArrayList<News> getFlow(int appWidgetId, boolean withCache) throws Exception
	{
		ArrayList<News> flow;

		if (withCache)
			flow = WidgetDatabase.loadFlow(this, appWidgetId);
		else
		{
			Tag tag = WidgetConfig.getTag(this, appWidgetId);

			try
			{
				// Provider icons are fetched at size 16 for every item and the flow is saved
				// before returning, so later cached redraws have both available.
				flow = API_getFlow(tag);

				for (News news : flow)
					API.getProviderIcon(this, news, 16);

				WidgetDatabase.saveFlow(this, appWidgetId, flow);
			}
			catch (Exception e)
			{
				try
				{
					// If the network fetch fails, the last saved flow is used and the error is
					// only logged; if that load also fails, the original network error is
					// rethrown.
					flow = WidgetDatabase.loadFlow(this, appWidgetId); // Use
					                                                   // local
					                                                   // cache
					Log.e(e);
				}
				catch (Exception ee)
				{
					throw e;
				}
			}

			// A fresh or fallback flow always starts from its first item, even when the cached
			// flow was the one reused.
			WidgetConfig.putInt(this, appWidgetId, "index", 0);
		}

		return flow;
	}

	private ArrayList<News> API_getFlow(Tag tag) throws Exception
	{
		// The number of items requested comes from the widget_size integer resource.
		final int WIDGET_SIZE = getResources().getInteger(R.integer.widget_size);
		return API.getFlow(this, tag, 1, 0, WIDGET_SIZE, false, "widget");
	}

	private void onResize(int appWidgetId, int startId)
	{
		// A resize only re-lays out the current item, so it redraws from the cache with no network
		// call.
		doUpdate(appWidgetId, true);
		stopSelf(startId);
	}

	private void onClick(int appWidgetId, int viewId, int startId)
	{
		switch (viewId)
		{
		case R.id.left:
		case R.id.right:
		{
			int index = WidgetConfig.getInt(this, appWidgetId, "index", 0);

			int count = 0;
			try
			{
				// If the cached flow can't be loaded, count stays 0, so the right arrow never
				// advances.
				count = getFlow(appWidgetId, true).size();
			}
			catch (Exception e)
			{
			}

			boolean doUpdate = true;
			if (viewId == R.id.left)
			{
				// The left arrow stops at 0 and the right arrow stops at count - 1; with index 2
				// and count 3, a right tap finds 2 < 2 false and skips the redraw.
				if (index > 0)
					index--;
				else
					doUpdate = false;
			}
			else
			// R.id.right
			{
				if (index < count - 1)
					index++;
				else
					doUpdate = false;
			}

			if (!doUpdate)
				stopSelf(startId);
			else
			{
				// The new index is stored before the redraw, because getRemoteViews reads it back
				// from WidgetConfig.
				WidgetConfig.putInt(this, appWidgetId, "index", index);
				doUpdate(appWidgetId, true);
				stopSelf(startId);
			}
		}
			break;
		case R.id.content:
		{
			try
			{
				Intent intent = makeIntent(appWidgetId);
				// Errors while building or starting the deep link are shown to the user as a toast
				// as well as logged.
				DeepLinkActivity.startActivity(this, intent, "widget");
			}
			catch (Exception e)
			{
				Log.e(e);
				android.ext.app.Activity.makeToast(this, Log.getThrowableString(e));
			}
			stopSelf(startId);
		}
			break;
		case R.id.no_news:
		{
			// A tagId of 0 marks a widget with no configured tag, so the tap opens the
			// configurator; otherwise it retries the refresh, which calls stopSelf itself.
			if (WidgetConfig.getInt(this, appWidgetId, "tagId", 0) == 0)
			{
				doConfig(appWidgetId);
			}
			else
			{
				onUpdate(new int[] { appWidgetId }, startId);
			}
		}
			break;
		default:
			stopSelf(startId);
		}
	}

	private void doConfig(int appWidgetId)
	{
		Intent i = new Intent(this, WidgetConfigurator.class);
		i.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		// The service has no activity task of its own, so the configurator needs NEW_TASK to
		// start.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivity(i);
	}

	private Intent makeIntent(int appWidgetId) throws Exception
	{
		Tag tag = WidgetConfig.getTag(this, appWidgetId);
		// The cached flow and stored index are passed on so the opened screen shows the item that
		// the widget displays.
		ArrayList<News> flow = getFlow(appWidgetId, true);
		int index = WidgetConfig.getInt(this, appWidgetId, "index", 0);
		return DeepLinkActivity.makeIntent(this, tag, flow, index);
	}
	
	private void onDownload(final int appWidgetId, final String url, final int startId)
	{
		new AsyncTask<Void>(this, BitmapFactory.DEFAULT_EXECUTOR)
		{
			@Override
			protected void doInBackground() throws Exception
			{
				// A decoded, non-null bitmap triggers a cached redraw through publishProgress; a
				// null result leaves the widget unchanged.
				Bitmap bmp = BitmapFactory.decodeUrl(WidgetService.this, url, true);
				if (bmp != null)
					publishProgress(null);
			}

			@Override
			protected void onProgressUpdate(Void arg)
			{
				doUpdate(appWidgetId, true);
			}

			@Override
			protected void onPostExecute()
			{
				stopSelf(startId);
			}
		}.execute();		
	}

	private void onDeleted(int[] appWidgetIds, int startId)
	{
		for (int appWidgetId : appWidgetIds)
		{
			try
			{
				// Each widget is cleared inside its own try, so a failure on one id doesn't stop
				// cleanup of the others.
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
