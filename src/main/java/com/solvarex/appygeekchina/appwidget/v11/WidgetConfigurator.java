/*
 * Configuration activity for a widget. After the disclaimer it loads the favorite tags in the
 * background and shows them in a chooser dialog. On a pick it stores the tag for every target
 * widget id and starts WidgetService with an update action, the ids and this configurator's mode.
 * It then returns RESULT_OK with the widget id, and cancelling the dialog returns RESULT_CANCELED.
 */
package com.solvarex.appygeekchina.appwidget.v11;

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

public class WidgetConfigurator extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	
	private int m_mode;
	private ArrayList<Tag> m_tags;
	
	public WidgetConfigurator(int mode) {
		m_mode = mode;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		Runnable todo = new Runnable() {
			public void run() {
				showTagChooser();
			}
		};
		
		Disclaimer.show(this, todo);
	}
	
	private void showTagChooser() {
		new AsyncTask<ArrayList<Tag>>(this) {
			
			@Override
			protected void doInBackground() throws Exception {
				ArrayList<Tag> tags = Database.loadFavorites(WidgetConfigurator.this);
				Collections.sort(tags, Tag.ORDER_BY_NAME);
				
				// Unsorted fake favorites go to the front, in their own order, ahead of the
				// name-sorted favorites; fakes A, B, C with only B sorted give A, C, then the
				// favorites, and B is left out.
				int i = 0;
				for (Tag tag : Database.loadFakeFavorites(WidgetConfigurator.this))
					if (!tag.isSorted())
						tags.add(i++, tag);
				
				publishProgress(tags);
			}
			
			@Override
			protected void onProgressUpdate(ArrayList<Tag> tags) {
				// The task can finish after the activity is gone, and in that case no dialog is
				// shown.
				if (WidgetConfigurator.this.isDestroyed())
					return;
				
				String[] TAG_NAMES = new String[tags.size()];
				int i = 0;
				for (Tag tag : tags)
					TAG_NAMES[i++] = API.getTagInternationalName(tag);
				// m_tags is set together with the dialog items, so the index passed to onClick
				// selects the same tag.
				m_tags = tags;
				
				AlertDialog dialog = new AlertDialog.Builder(WidgetConfigurator.this)
					.setTitle(getString(R.string.dialog_widget_config_title))
					.setItems(TAG_NAMES, WidgetConfigurator.this)
					.setOnCancelListener(WidgetConfigurator.this)
					.create();
				
				dialog.show();
			}
			
		}.execute();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		int[] appWidgetIds = getIntent().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		// Without an id array the single widget id is used, which is INVALID_APPWIDGET_ID when
		// that extra is also missing.
		if (appWidgetIds == null)
			appWidgetIds = new int[] { appWidgetId };
		
		Tag tag = m_tags.get(which);
		for (int _appWidgetId : appWidgetIds)
			WidgetConfig.setTag(this, _appWidgetId, tag);
		
		Intent update = new Intent(this, WidgetService.class);
		update.setAction("widget.intent.action.UPDATE");
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		update.putExtra("widget.intent.extra.MODE", m_mode);
		startService(update);
		
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, result);
		finish();
	}
	
}
