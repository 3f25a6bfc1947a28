/*
 * Opens the Food topic through a DeepLinkActivity intent and sees the Chengdu street-food article.
 * It then goes through Settings to the providers screen and clicks the source "Travel & Taste".
 * After that screen is closed, the same topic is opened again and the article must be gone.
 */
package com.solvarex.appygeekchina;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvarex.appygeekchina.cms.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Excluding a news source takes its articles out of the flows (alone in its class: the filter stays in the app). */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	@Test
	public void excludedSourceLeavesTheFlows() throws Exception {
		AppStart run = AppStart.home();
		run.launch(DeepLinkActivity.makeIntent(run.app, Tag.makeTag(2022, "Food", 1, null), null, 0));
		assertTrue(run.texts().toString(), run.texts().contains("Street food of Chengdu, from morning to night"));

		((BaseActivity) run.activity).onItemSelected(R.id.settings);
		run.follow();
		Screens.click(run, "providers");
		run.follow();
		assertTrue(run.activity instanceof ProvidersActivity);
		run.click("Travel & Taste");
		// finish() then follow() leaves the providers screen before the topic is reopened.
		run.activity.finish();
		run.follow();

		run.launch(DeepLinkActivity.makeIntent(run.app, Tag.makeTag(2022, "Food", 1, null), null, 0));
		assertFalse(run.texts().toString(), run.texts().contains("Street food of Chengdu, from morning to night"));
		run.close();
	}
}
