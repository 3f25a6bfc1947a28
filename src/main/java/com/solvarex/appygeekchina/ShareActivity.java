/*
 * Shows a grid bottom sheet of the apps ShareProvider finds. The optional args are a News, a page
 * index and a fullscreen flag, each defaulting when absent. Picking an app starts the share
 * through the provider, and the activity stays open when the sheet is dismissed. Any other
 * dismissal finishes the activity.
 */
package com.solvarex.appygeekchina;

import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.cocosw.bottomsheet.BottomSheet;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.social.ShareProvider;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;

public class ShareActivity extends BaseActivity
{
	private boolean m_finish = true;
	
	@Override
	protected void onCreate(Bundle state, final Object[] args)
	{
		// A missing argument means not fullscreen.
		boolean fullscreen = args.length>2?(Boolean)args[2]:false;
		
		if (fullscreen)
			setWindowFullscreen(true);
		
		final News news = args.length>0?(News)args[0]:null;
		final int page = args.length>1?(Integer)args[1]:0;
		
		final ShareProvider provider = new ShareProvider(this, news==null?1:0);
		
		createChooser(provider, news, page);
	}
	
	@Override
	protected void onResume(boolean pause)
	{
		super.onResume(pause);
		
		Stats.onOpenDialog("share", true);
	}
	
	private void createChooser(final ShareProvider provider, final News news, final int page)
	{
		final ArrayList<ResolveInfo> results = provider.queryIntentActivities();
		
		if (results.size()==0)
		{
			// With no matching app there is nothing to show, so it toasts and closes at once.
			makeToast("No application found for this action.");
			
			finish();
			return; 
		}

		BottomSheet.Builder bs = new BottomSheet.Builder(this).title(R.string.dialog_share_title).grid().limit(2);

		int i = 0;
		for (ResolveInfo resolve : results)
		{
			Drawable icon = resolve.loadIcon(getPackageManager());
			CharSequence label = resolve.loadLabel(getPackageManager());
			// Each sheet id is the item's index in results, so the click listener maps it back
			// with results.get(id).
			bs.sheet(i++, icon, label);
		}

		bs.listener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				ResolveInfo resolve = results.get(id);

				provider.startActivity(ShareActivity.this, resolve, news, page, true);
				
				// Cleared after a pick so the dismiss listener does not finish the activity.
				m_finish = false;
			}
		
		}).setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				if (m_finish)
					finish();
			}
		
		}).show();
	}
}
