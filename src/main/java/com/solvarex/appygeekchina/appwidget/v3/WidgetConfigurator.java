/*
 * Lets the user pick which favorite tag a widget shows: once the disclaimer runs its callback,
 * favorites and unsorted fake favorites are loaded through an AsyncTask and offered in a dialog.
 * Picking an entry stores the tag for each target widget id, asks WidgetService to update them and
 * finishes with RESULT_OK; cancelling finishes with RESULT_CANCELED.
 */
package com.solvarex.appygeekchina.appwidget.v3;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.os.Bundle;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.appwidget.WidgetConfig;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;
import com.solvarex.appygeekchina.widget.Disclaimer;

import java.util.ArrayList;
import java.util.Collections;

public class WidgetConfigurator extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener
{
	/**
	 * Tags in dialog order; set before the dialog appears so that onClick's index selects the same
	 * tag.
	 */
	private ArrayList<Tag> m_tags;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] savedProxy)
	{
		Disclaimer.show(WidgetConfigurator.this, new Runnable()
		{
			public void run()
			{
				showTagChooser();
			}
		});
	}

	private void showTagChooser()
	{
		new AsyncTask<ArrayList<Tag>>(this)
		{
			@ Override
			protected void doInBackground() throws Exception
			{
				// favorites sorted by name
				ArrayList<Tag> tags = Database.loadFavorites(WidgetConfigurator.this);
				Collections.sort(tags, Tag.ORDER_BY_NAME);
				// unsorted fake favorites go first
				int i = 0;
				for (Tag tag : Database.loadFakeFavorites(WidgetConfigurator.this))
				{
					if (!tag.isSorted())
						tags.add(i++, tag);
				}
				publishProgress(tags);
			}

			@ Override
			protected void onProgressUpdate(ArrayList<Tag> tags)
			{
				// No dialog is built if the activity was destroyed while loading.
				if (!WidgetConfigurator.this.isDestroyed())
				{
					String[] ITEMS = new String[tags.size()];
					int i = 0;
					for (Tag tag : tags)
						ITEMS[i++] = API.getTagInternationalName(tag);
					m_tags = tags;
					new AlertDialog.Builder(WidgetConfigurator.this).setTitle(WidgetConfigurator.this.getString(R.string.dialog_widget_config_title)).setItems(ITEMS, WidgetConfigurator.this).setOnCancelListener(WidgetConfigurator.this).create().show();
				}
			}
		}.execute();
	}

	public void onClick(DialogInterface dialog, int which)
	{
		int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		int[] appWidgetIds = getIntent().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		// Without an id array the single EXTRA_APPWIDGET_ID is the only target; if it is missing,
		// 0 is used.
		if (appWidgetIds == null)
			appWidgetIds = new int[] { appWidgetId };

		Tag tag = m_tags.get(which);
		for (int _appWidgetId : appWidgetIds)
			WidgetConfig.setTag(this, _appWidgetId, tag);

		Intent update = new Intent(this, WidgetService.class);
		update.setAction("widget.intent.action.UPDATE");
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		startService(update);

		// The widget host treats RESULT_OK with the widget id as a completed configuration and
		// RESULT_CANCELED as an abandoned one.
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, result);
		finish();
	}

	public void onCancel(DialogInterface dialog)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
}
