package com.solvarex.appygeekchina;

import static com.solvarex.appygeekchina.AppStart.click;
import static com.solvarex.appygeekchina.AppStart.find;
import static com.solvarex.appygeekchina.AppStart.findClass;
import static com.solvarex.appygeekchina.AppStart.open;
import static com.solvarex.appygeekchina.AppStart.reach;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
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

	@Test
	public void moodsRateAnArticle() {
		open(run, "appygeekchina://flow?regionid=1&tagid=2022&tagname=Food&source=test", FlowActivity.class);
		click(run, R.id.rate);
		reach(run, MoodsActivity.class);
		// "5 " with its trailing space must equal a shown text exactly: the count of the mood
		// before voting.
		assertTrue(run.texts().toString(), run.texts().contains("5 "));
		AlertDialog dlg = (AlertDialog) run.dialog();
		// Picks the dialog's first mood; its child view is passed with position 0 and id 0.
		dlg.getListView().performItemClick(dlg.getListView().getChildAt(0), 0, 0);
		run.follow();
		// The moods screen finishes once the vote is made.
		assertTrue(run.activity.isFinishing());
		// the flow, read again from the server, shows its new count
		open(run, "appygeekchina://flow?regionid=1&tagid=2022&tagname=Food&source=test", FlowActivity.class);
		click(run, R.id.rate);
		reach(run, MoodsActivity.class);
		// The second open reads the flow again, so the count is one higher: from 5 to 6.
		assertTrue(run.texts().toString(), run.texts().contains("6 "));
	}

	/**
	 * The Games topic's flow, shared by the survey and event-topic tests.
	 */
	private static final String GAMES = "appygeekchina://flow?regionid=1&tagid=2013&tagname=Games&source=test";

	@Test
	public void surveyAnswerIsCounted() {
		open(run, GAMES, FlowActivity.class);
		assertTrue(run.texts().toString(), run.texts().contains("6 answers"));
		click(run, R.id.answer);
		reach(run, NewsActivity.class);
		run.click("Puzzles");
		// The answer reaches the server as a request whose log line holds the article id and the
		// chosen mood.
		assertTrue(run.server.getLog().toString().contains("ArticleId=7&Mood=1"));
		// the flow, read again from the server, counts the answer
		open(run, GAMES, FlowActivity.class);
		// One answer added: 6 becomes 7.
		assertTrue(run.texts().toString(), run.texts().contains("7 answers"));
	}

	@Test
	public void commentsBoxShowsNoCommentsAndCloses() {
		open(run, "appygeekchina://news?regionid=1&articleid=14&tagid=2012&tagname=Internet&source=test", NewsActivity.class);
		assertTrue(run.texts().contains("No comments yet"));
		click(run, R.id.comment);
		assertTrue(run.texts().contains("Comments"));
		// The comment box is a WebView inside the dialog; it must load the server's comments page.
		WebView box = (WebView) findClass(run.dialog().getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(box).getLastLoadedUrl(), shadowOf(box).getLastLoadedUrl().startsWith(run.server.getUrl() + "/comments?"));
		((AlertDialog) run.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run.follow();
		// dialog() returns null once the latest dialog is no longer showing, so this checks that
		// the box closed.
		assertNull(run.dialog());
		assertTrue(run.texts().contains("No comments yet"));
	}

	@Test
	public void eventTopicShowsItsHeaderAndGroup() {
		open(run, GAMES, FlowActivity.class);
		assertTrue(run.server.getLog().toString().contains("event-2013-header"));
		// Only the texts inside the carousel are checked, so the group's article must appear
		// within it and not elsewhere on the screen.
		List<String> group = AppStart.texts(find(run.activity.getWindow().getDecorView(), R.id.carousel));
		assertTrue(group.toString(), group.contains("Video sites agree on a common standard for subtitles"));
	}

	@Test
	public void saveAnArticleSeeItRemoveIt() {
		open(run, "appygeekchina://news?regionid=1&articleid=15&tagid=2022&tagname=Food&source=test", NewsActivity.class);
		// Fires the options item as a tap on it would; saving is confirmed by a toast.
		shadowOf(run.activity).clickMenuItem(R.id.save);
		assertEquals("Article saved", ShadowToast.getTextOfLatestToast());
		// the drawer's saved articles
		((BaseActivity) run.activity).onItemSelected(R.id.save);
		reach(run, FlowActivity.class);
		assertTrue(run.texts().containsAll(Arrays.asList("Saved articles", "Street food of Chengdu, from morning to night")));
		click(run, R.id.delete);
		// Deleting asks for confirmation; once accepted, the article's title is gone from the
		// screen.
		run.accept();
		assertFalse(run.texts().contains("Street food of Chengdu, from morning to night"));
	}

	@Test
	public void gallerySlideshowAndVideo() {
		open(run, "appygeekchina://news?regionid=1&articleid=15&tagid=2022&tagname=Food&source=test", NewsActivity.class);
		click(run, R.id.image);
		reach(run, GalleryActivity.class);
		assertNotNull(((ImageView) find(run.activity.getWindow().getDecorView(), R.id.img)).getDrawable());
		// The log shows the gallery fetched the article's first picture from the server.
		assertTrue(run.server.getLog().toString().contains("a15-1"));
		// the slideshow of a topic: its pictures with their titles (the flipper's animations don't run on this host)
		open(run, "appygeekchina://flow?regionid=1&tagid=2021&tagname=Travel&source=test", FlowActivity.class);
		shadowOf(run.activity).clickMenuItem(R.id.slideshow);
		reach(run, SlideShowActivity.class);
		assertTrue(run.server.getLog().toString().contains("Source=slideshow"));
		ViewGroup flipper = (ViewGroup) run.activity.findViewById(R.id.flipper);
		List<String> titles = new ArrayList<>();
		// Every child of the flipper is read, not only the one on screen, since its animations
		// never advance here.
		for (int i = 0; i < flipper.getChildCount(); i++) {
			titles.add(((TextView) flipper.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		assertTrue(titles.toString(), titles.contains("Yellow Mountain after the rain"));
		// the video of an article
		open(run, "appygeekchina://flow?regionid=1&tagid=2023&tagname=Sport&source=test", FlowActivity.class);
		// Taps the preview of the row with this title; a video preview leads to the player.
		run.preview(run.activity, "Dragon boat race: the highlights");
		reach(run, VideoActivity.class);
		VideoView video = (VideoView) findClass(run.activity.getWindow().getDecorView(), VideoView.class);
		assertEquals(run.server.getUrl() + "/v/12.mp4", shadowOf(video).getVideoPath());
	}
}
