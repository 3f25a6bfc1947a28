package com.solvarex.appygeekchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Article jobs from a deep link: moods, surveys, comments, saved articles, gallery and video; an event topic's flow. */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobsTest {
	private final AppStart run;

	public ArticleJobsTest() throws Exception {
		run = new AppStart();
	}

	@After
	public void close() {
		run.close();
	}

	/** Follows the app until it shows the given screen (the start's background work may take several rounds). */
	static Activity reach(AppStart run, Class<?> screen) {
		for (int i = 0; i < 10 && !screen.isInstance(run.activity); i++) {
			run.follow();
		}
		assertTrue(run.activity + " is no " + screen.getSimpleName(), screen.isInstance(run.activity));
		return run.activity;
	}

	static Activity open(AppStart run, String link, Class<?> screen) {
		run.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		return reach(run, screen);
	}

	static View find(View view, int id) {
		if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void click(AppStart run, int id) {
		find(run.activity.getWindow().getDecorView(), id).performClick();
		run.follow();
	}

	@Test
	public void moodsRateAnArticle() {
		open(run, "appygeekchina://flow?regionid=1&tagid=2022&tagname=Food&source=test", FlowActivity.class);
		click(run, R.id.rate);
		reach(run, MoodsActivity.class);
		assertTrue(run.texts().toString(), run.texts().contains("5 "));
		AlertDialog dlg = (AlertDialog) run.dialog();
		dlg.getListView().performItemClick(dlg.getListView().getChildAt(0), 0, 0);
		run.follow();
		assertTrue(run.activity.isFinishing());
		// the flow, read again from the server, shows its new count
		open(run, "appygeekchina://flow?regionid=1&tagid=2022&tagname=Food&source=test", FlowActivity.class);
		click(run, R.id.rate);
		reach(run, MoodsActivity.class);
		assertTrue(run.texts().toString(), run.texts().contains("6 "));
	}

	private static final String GAMES = "appygeekchina://flow?regionid=1&tagid=2013&tagname=Games&source=test";

	@Test
	public void surveyAnswerIsCounted() {
		open(run, GAMES, FlowActivity.class);
		assertTrue(run.texts().toString(), run.texts().contains("6 answers"));
		click(run, R.id.answer);
		reach(run, NewsActivity.class);
		run.click("Puzzles");
		assertTrue(run.server.getLog().toString().contains("ArticleId=7&Mood=1"));
		// the flow, read again from the server, counts the answer
		open(run, GAMES, FlowActivity.class);
		assertTrue(run.texts().toString(), run.texts().contains("7 answers"));
	}

	@Test
	public void commentsBoxShowsNoCommentsAndCloses() {
		open(run, "appygeekchina://news?regionid=1&articleid=14&tagid=2012&tagname=Internet&source=test", NewsActivity.class);
		assertTrue(run.texts().contains("No comments yet"));
		click(run, R.id.comment);
		assertTrue(run.texts().contains("Comments"));
		WebView box = (WebView) findClass(run.dialog().getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(box).getLastLoadedUrl(), shadowOf(box).getLastLoadedUrl().startsWith(run.server.getUrl() + "/comments?"));
		((AlertDialog) run.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run.follow();
		assertNull(run.dialog());
		assertTrue(run.texts().contains("No comments yet"));
	}

	@Test
	public void eventTopicShowsItsHeaderAndGroup() {
		open(run, GAMES, FlowActivity.class);
		assertTrue(run.server.getLog().toString().contains("event-2013-header"));
		List<String> group = AppStart.texts(find(run.activity.getWindow().getDecorView(), R.id.carousel));
		assertTrue(group.toString(), group.contains("Video sites agree on a common standard for subtitles"));
	}

	@Test
	public void saveAnArticleSeeItRemoveIt() {
		open(run, "appygeekchina://news?regionid=1&articleid=15&tagid=2022&tagname=Food&source=test", NewsActivity.class);
		shadowOf(run.activity).clickMenuItem(R.id.save);
		assertEquals("Article saved", ShadowToast.getTextOfLatestToast());
		// the drawer's saved articles
		((BaseActivity) run.activity).onItemSelected(R.id.save);
		reach(run, FlowActivity.class);
		assertTrue(run.texts().containsAll(Arrays.asList("Saved articles", "Street food of Chengdu, from morning to night")));
		click(run, R.id.delete);
		run.accept();
		assertFalse(run.texts().contains("Street food of Chengdu, from morning to night"));
	}

	@Test
	public void gallerySlideshowAndVideo() {
		open(run, "appygeekchina://news?regionid=1&articleid=15&tagid=2022&tagname=Food&source=test", NewsActivity.class);
		click(run, R.id.image);
		reach(run, GalleryActivity.class);
		assertNotNull(((ImageView) find(run.activity.getWindow().getDecorView(), R.id.img)).getDrawable());
		assertTrue(run.server.getLog().toString().contains("a15-1"));
		// the slideshow of a topic: its pictures with their titles (the flipper's animations don't run on this host)
		open(run, "appygeekchina://flow?regionid=1&tagid=2021&tagname=Travel&source=test", FlowActivity.class);
		shadowOf(run.activity).clickMenuItem(R.id.slideshow);
		reach(run, SlideShowActivity.class);
		assertTrue(run.server.getLog().toString().contains("Source=slideshow"));
		assertNotNull(findText(run.activity.findViewById(R.id.flipper), "Yellow Mountain after the rain"));
		// the video of an article
		open(run, "appygeekchina://flow?regionid=1&tagid=2023&tagname=Sport&source=test", FlowActivity.class);
		View row = findText(run.activity.getWindow().getDecorView(), "Dragon boat race: the highlights");
		while (find(row, R.id.preview) == null) {
			row = (View) row.getParent();
		}
		find(row, R.id.preview).performClick();
		run.follow();
		reach(run, VideoActivity.class);
		VideoView video = (VideoView) findClass(run.activity.getWindow().getDecorView(), VideoView.class);
		assertEquals(run.server.getUrl() + "/v/12.mp4", shadowOf(video).getVideoPath());
	}
	static View findText(View view, String text) {
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static View findClass(View view, Class<?> cls) {
		if (cls.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findClass(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
