/*
 * Opens the tag that matches an RSS feed URL given as the intent's data. If there is no data, it
 * finishes at once. Otherwise, after the disclaimer, it searches for the feed in the background
 * and shows a progress view. It then opens the first matching tag through DeepLinkActivity and
 * finishes.
 */
package com.solvarex.appygeekchina.social;

import android.content.Intent;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.widget.Disclaimer;

import java.util.ArrayList;

public class RSSReader extends Activity
{
	/*
	 * RSSフィードのURLを受け取り、対応するタグを開くアクティビティです。
	 */
  	@Override
  	protected void onCreate(Bundle savedInstanceState, Object[] params)
  	{
		// Initialize
		setContentView(R.layout.deeplink);
		
		// Exception
		if (getIntent().getData() == null)
			finish();
		
		// Normal
		else
			Disclaimer.show(this, new Runnable(){
				@Override
				public void run()
				{
					startActivityFor(getIntent().getData().toString());
				}
			});
  	}	

	private void startActivityFor(final String feedUrl)
	{
		new AsyncTask<Tag>(this){
			@Override
			protected void onPreExecute()
			{
				RSSReader.this.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			}

			@Override
			protected void doInBackground() throws Exception
			{
				ArrayList<Tag> tags = API.searchTags(RSSReader.this, feedUrl, 1, 0, false, true);
				// An empty result becomes an exception, so no tag is published and nothing is
				// opened for a URL that is not a feed.
				if (tags.size() == 0)
					throw new Exception(feedUrl + " is not a valid RSS feed");
				// Only the first tag found is used.
				publishProgress(tags.get(0));
			}

			@Override
			protected void onProgressUpdate(Tag tag)
			{
				Intent intent = DeepLinkActivity.makeIntent(RSSReader.this, tag, null, -1);
				// NO_HISTORY keeps the opened screen off the back stack once the user leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				DeepLinkActivity.startActivity(RSSReader.this, intent, "rss");
			}

			@Override
			protected void onPostExecute()
			{
				// The reader closes after the search, because it only exists to redirect.
				RSSReader.this.finish();
			}
		}.execute();
	}
}
