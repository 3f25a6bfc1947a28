/*
 * Opens an RSS address with a view intent and lands on that feed's FlowActivity. The test then
 * takes the first article found in the screen's lists and hands it to SaveActivity as extra arg0.
 * Selecting the save menu item and following on shows the saved-articles list, which must contain
 * that article's title.
 */
package com.solvarex.appygeekchina;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.ext.content.IntentUtils;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.solvarex.appygeekchina.cms.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An RSS feed link opens its topic; SaveActivity saves an article into the saved list. */
@RunWith(RobolectricTestRunner.class)
public class RssSaveTest {
	@Test
	public void feedLinkOpensTopicAndArticleIsSaved() throws Exception {
		AppStart run = AppStart.home();
		run.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://feeds.example.com/internet.rss"), "application/rss+xml"));
		assertTrue(run.activity instanceof FlowActivity);
		assertTrue(run.texts().toString(), run.texts().contains("Video sites agree on a common standard for subtitles"));

		// The search starts from the window's decor view, so lists anywhere on the screen are
		// reached.
		News news = first(run.activity.getWindow().getDecorView());
		Intent save = new Intent(run.app, SaveActivity.class);
		IntentUtils.putExtra(save, "arg0", news);
		run.launch(save);
		((BaseActivity) run.activity).onItemSelected(R.id.save);
		run.follow();
		assertTrue(run.texts().toString(), run.texts().containsAll(java.util.Arrays.asList("Saved articles", news.title)));
		run.close();
	}

	/** The first article that a list of the screen holds. */
	private static News first(View view) {
		// Depth-first: an AdapterView's items are checked in order before its children, the first
		// News wins, and null comes back when no list holds one.
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			// A null adapter ends the loop at once, so that view falls through to its children.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				if (adapter.getItem(i) instanceof News) {
					return (News) adapter.getItem(i);
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				News news = first(((ViewGroup) view).getChildAt(i));
				if (news != null) {
					return news;
				}
			}
		}
		return null;
	}
}
