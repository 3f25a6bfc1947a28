/*
 * Calls the app's two smartwatch bridges as their host apps would. The Gear RemoteService is
 * reached through its AIDL binder, and the Sony extension through a registration broadcast, its
 * settings activity and its content provider. Gear answers arrive through a callback keyed by
 * request id, so each step issues requests, lets run.follow() complete them, and then reads the
 * map. Both tests rely on @Before having launched the app.
 */
package com.solvarex.appygeekchina.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.Bundle;

import com.solvarex.appygeekchina.AppStart;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.gear.IRemoteService;
import com.solvarex.appygeekchina.gear.IRemoteServiceCallback;
import com.solvarex.appygeekchina.gear.RemoteService;
import com.solvarex.appygeekchina.smartextension.SmartExtensionPreferenceActivity;
import com.solvarex.appygeekchina.smartextension.SmartExtensionProvider;
import com.solvarex.appygeekchina.smartextension.SmartExtensionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The smartwatch companions, as their host apps call them. */
@RunWith(RobolectricTestRunner.class)
public class WatchesTest {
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
	public void samsungGear() throws Exception {
		// The binder is local, so asInterface hands back the service's own stub and the calls stay
		// in-process.
		IRemoteService gear = IRemoteService.Stub.asInterface(Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent()));
		// Each callback stores its payload under its request id. A failed request stores a String
		// from onThrowException, so the cast on that answer throws instead of passing.
		Map<Integer, Object> answers = new HashMap<>();
		IRemoteServiceCallback callback = new IRemoteServiceCallback.Stub() {
			public void onConfigReceived(int requestId, Bundle config) { answers.put(requestId, config); }
			// Only the section names are kept, so answers.get(1) is a List<String>.
			public void onHomeReceived(int requestId, List<Bundle> sections) { answers.put(requestId, names(sections, "name")); }
			public void onFlowReceived(int requestId, List<Bundle> flow) { answers.put(requestId, flow); }
			public void onNewsReceived(int requestId, Bundle news) { answers.put(requestId, news); }
			public void onProviderIconReceived(int requestId, Bitmap icon) { answers.put(requestId, icon); }
			public void onImageReceived(int requestId, Bitmap image) { answers.put(requestId, image); }
			public void onThrowException(int requestId, String message) { answers.put(requestId, message); }
		};
		gear.getHome(1, callback);
		gear.getFlow(2, 2001, "China", 2, callback);
		run.follow();
		assertTrue(((List<?>) answers.get(1)).contains("Smartphones"));
		@SuppressWarnings("unchecked")
		List<Bundle> flow = (List<Bundle>) answers.get(2);
		// assertEquals on lists demands exactly these two titles in this order.
		assertEquals(List.of("Earthquake felt in the south-west, no damage reported", "New subway line cuts commute by half"), names(flow, "title"));

		// The news id comes from the second flow entry, so the article returned must have that
		// entry's title, "New subway line cuts commute by half".
		gear.getNews(3, 2001, "China", flow.get(1).getInt("id"), callback);
		// The first entry's image URL is asked for at 120 by 120, and only a non-null bitmap is
		// checked.
		gear.getImage(4, flow.get(0).getString("imageUrl"), 120, 120, callback);
		run.follow();
		assertEquals("New subway line cuts commute by half", ((Bundle) answers.get(3)).getString("title"));
		assertNotNull((Bitmap) answers.get(4));
	}

	@Test
	public void sonySmartWatch() throws Exception {
		// Emptying Robolectric's started-service queue here means runServices below sees only what
		// the registration broadcast started.
		while (shadowOf(run.app).getNextStartedService() != null) {
			// the services the app's start asked for are left aside
		}
		// the LiveWare host asks the extension to register, and opens its settings
		run.app.sendBroadcast(new Intent("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST").setPackage(run.app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> started = Hosts.runServices(run);
		// At least one started intent must name SmartExtensionService.
		assertTrue(started.stream().anyMatch(intent -> SmartExtensionService.class.getName().equals(intent.getComponent().getClassName())));
		run.launch(new Intent().setClass(run.app, SmartExtensionPreferenceActivity.class));
		assertTrue(run.texts().contains(run.app.getString(R.string.smartextension_title)));

		// the watch shows an article's picture through the extension's provider
		News news = API.getFlow(run.app, Tag.makeTag(run.app, 2001, "China", 1, null), 1, 0, 1, false, "sony").get(0);
		// getUri gives a content URI for that URL, so the read below goes through
		// SmartExtensionProvider; try-with-resources closes the stream.
		Uri picture = Uri.parse(SmartExtensionProvider.getUri(run.app, news.medias.get(0).url));
		try (InputStream in = run.app.getContentResolver().openInputStream(picture)) {
			assertEquals(200, BitmapFactory.decodeStream(in).getWidth());
		}
	}

	/**
	 * Collects the value under key from each bundle, in list order; a bundle without the key adds
	 * null, and an empty list gives an empty list.
	 */
	private static List<String> names(List<Bundle> bundles, String key) {
		List<String> names = new ArrayList<>();
		for (Bundle bundle : bundles) {
			names.add(bundle.getString(key));
		}
		return names;
	}
}
