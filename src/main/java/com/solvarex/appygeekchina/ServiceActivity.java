/*
 * Carries out one action named by args[0], then closes. With no args it finishes at once. "save"
 * stores the News in args[1]. "favorite" builds a Tag from args[1] parsed as an integer and from
 * args[2], then adds it. "notifs" builds the same Tag and turns on its notifications only after
 * the user confirms. Each completed action records a stat, shows a toast and finishes, and
 * cancelling the confirmation also finishes.
 */
package com.solvarex.appygeekchina;

import android.ext.widget.AlertUtils;
import android.os.Bundle;

import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;

public class ServiceActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle state, final Object[] args)
	{
		if (args.length==0)
		{
			finish();
			return;
		}
		
		switch ((String)args[0])
		{
		case "save":
			News news = (News)args[1];
			
			saveNews(news);
			
			Stats.onSaveNews(news);	// Stats
			
			makeToast(getString(R.string.news_saved));
			
			finish();
			break;
		
		case "favorite":
			Tag tag = Tag.makeTag(ServiceActivity.this, Integer.parseInt((String)args[1]), (String)args[2], 0, null);
			
			addFavorite(tag);
			
			Stats.onAddFavorite(tag);	// Stats
			
			makeToast(getString(R.string.favorite_added)); 
			
			finish();
			break;
		
		case "notifs":
			showConfirmationMessage(getString(R.string.tuto_notifs, getAppName()), new Runnable()
			{
				public void run()
				{
					Tag tag = Tag.makeTag(ServiceActivity.this, Integer.parseInt((String)args[1]), (String)args[2], 0, null);
					
					setNotifications(tag, true);
					
					Stats.onActivateNotification(tag);	// Stats
					
					makeToast(getString(R.string.notif_added));
					
					finish();
				}
			});
			break;
		}
	}
	
	public void showConfirmationMessage(String message, final Runnable next)
	{
		String title = null;
		String ok = getString(android.R.string.ok);
		String cancel = getString(android.R.string.cancel);
		// The "@s" placeholder becomes the OK label, so the text names the button to press.
		message = message.replace("@s", ok);
		
		showDialog(AlertUtils.createDialog(this, title, message, ok, cancel, new AlertUtils.AlertListener()
		{
			public void onOk()
			{
				next.run();
			}
			
			public void onCancel()
			{
				finish();
			}
		}));
	}
}
