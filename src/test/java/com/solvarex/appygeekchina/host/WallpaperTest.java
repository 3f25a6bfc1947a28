package com.solvarex.appygeekchina.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.WindowManager;

import com.solvarex.appygeekchina.AppStart;
import com.solvarex.appygeekchina.wallpaper.SlideShowWallpaper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The live wallpaper, started by its host: it loads the pictures from the server and steps through them. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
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
	public void wallpaper() throws Exception {
		// the wallpaper manager binds the service, attaches an engine through its connection and shows it
		long pictures = pictures();
		SlideShowWallpaper service = Robolectric.buildService(SlideShowWallpaper.class).create().get();
		// Bound with the wallpaper service action, as the wallpaper manager binds it.
		IWallpaperService binder = IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
		IWallpaperEngine[] engine = new IWallpaperEngine[1];
		// The engine arrives through attachEngine; the array lets the callback hand it out.
		binder.attach(new IWallpaperConnection.Default() {
			@Override
			public void attachEngine(IWallpaperEngine attached, int display) {
				engine[0] = attached;
			}
		}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 720, 1280, new Rect(), 0, WallpaperManager.FLAG_SYSTEM, null);
		// follow() lets the attach finish, so engine[0] is set before it is used.
		run.follow();
		engine[0].setVisibility(true);
		run.follow();
		// the gallery topic's pictures, as the app has them once Home has loaded
		assertTrue(run.server.getLog().stream().anyMatch(line -> line.contains("Tags=908") && line.contains("Source=wallpaper")));
		// Becoming visible loads exactly one picture.
		assertEquals(pictures + 1, pictures());
		// the next picture after the flipping delay
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		run.follow();
		assertEquals(pictures + 2, pictures());
		engine[0].destroy();
	}

	private long pictures() {
		return run.server.getLog().stream().filter(line -> line.contains("/img/i.img")).count();
	}
}
