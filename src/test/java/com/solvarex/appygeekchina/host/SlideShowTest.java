/*
 * Runs SlideShowDream without a dream manager, with the test playing the manager's part. It builds
 * and binds the service, hands it a window through DreamService's hidden onWindowCreated, and
 * attaches the window's decor view. It then lets the app's pending work finish and checks the
 * flipper's text and the requests logged by the test server. The app is launched in @Before,
 * before any dream is built.
 */
package com.solvarex.appygeekchina.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.WindowManager;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvarex.appygeekchina.AppStart;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.dreams.SlideShowDream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindow;

import java.lang.reflect.Method;

/** The daydream, started by its host: it loads the top stories and their pictures from the server. */
@RunWith(RobolectricTestRunner.class)
public class SlideShowTest {
	private AppStart run;

	@Before
	public void start() throws Exception {
		run = new AppStart();
		run.launch(AppStart.launcher());
	}

	@After
	public void close() {
		run.close();
	}

	@Test
	public void daydream() throws Exception {
		SlideShowDream dream = Robolectric.buildService(SlideShowDream.class).create().bind().get();
		// the dream manager hands the dream its window, then attaches it
		Window window = ShadowWindow.create(dream);
		// onWindowCreated is not public in DreamService, so it is reached by reflection and
		// setAccessible.
		Method created = android.service.dreams.DreamService.class.getDeclaredMethod("onWindowCreated", Window.class);
		created.setAccessible(true);
		WindowManager manager = (WindowManager) dream.getSystemService(Context.WINDOW_SERVICE);
		// The window must have a WindowManager before it is passed on and its decor view added.
		window.setWindowManager(manager, null, "dream");
		created.invoke(dream, window);
		java.lang.reflect.Field started = android.service.dreams.DreamService.class.getDeclaredField("mDispatchAfterOnAttachedToWindow");
		started.setAccessible(true);
		// An empty Runnable replaces what the framework queued to run after attach, so the addView
		// below runs none of it.
		started.set(dream, (Runnable) () -> { });
		manager.addView(window.getDecorView(), window.getAttributes());
		run.follow();
		ViewFlipper flipper = window.findViewById(R.id.flipper);
		// The title checked is on the flipper's second child (index 1).
		TextView title = flipper.getChildAt(1).findViewById(R.id.title);
		assertEquals("Street food of Chengdu, from morning to night", title.getText().toString());
		// Both parts must be on one log line, so a single request has to carry the topic tag and
		// the dream source.
		assertTrue(run.server.getLog().stream().anyMatch(line -> line.contains("Tags=905") && line.contains("Source=dream")));
		assertTrue(run.server.getLog().stream().anyMatch(line -> line.contains("a15-0")));
		dream.onDetachedFromWindow();
	}
}
