package com.solvarex.appygeekchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.ext.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import com.solvarex.appygeekchina.advert.AdvertListener;
import com.solvarex.appygeekchina.advert.AdvertTest;
import com.solvarex.appygeekchina.advert.AdvertView;
import com.solvarex.appygeekchina.advert.AffiliationListener;
import com.solvarex.appygeekchina.advert.AffiliationView;
import com.solvarex.appygeekchina.advert.FakeAdvertView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Each advert view of AdvertView's table (the ids the debug screen offers), made by its factory in an app screen and
 * requested with its default parameters: the test views show their test ad, the SDK stand-ins end on no fill.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertViewsTest {
	private AppStart run;
	private final String[] m_result = new String[1];

	private FrameLayout place() {
		FrameLayout place = new FrameLayout(run.activity);
		run.activity.addContentView(place, new FrameLayout.LayoutParams(-1, -2));
		m_result[0] = "none";
		return place;
	}

	/** What the listener heard; the request must not have failed on an error of the app's own. */
	private String result() {
		AppStart.sleep(100);
		run.follow();
		assertTrue(ShadowLog.getLogsForTag("APPY").toString(), ShadowLog.getLogsForTag("APPY").stream().noneMatch(log -> log.type == Log.ERROR));
		return m_result[0];
	}

	@Test
	public void eachAdvertViewLoadsOrReportsNoFill() throws Exception {
		run = AppStart.home();
		Activity activity = (Activity) run.activity;
		for (int type : new int[] { 1, 0 }) {
			for (int id : AdvertTest.getAvailableIds(type)) {
				FrameLayout place = place();
				AdvertView view = AdvertView.createAdvertView(activity, id, type);
				view.setListener(new AdvertListener() {
					public void onSuccess(AdvertView v) { m_result[0] = "ok"; }
					public void onFailure(AdvertView v) { m_result[0] = "nofill"; }
				});
				view.attach(place);
				String[] params = AdvertView.getDefaultParams(activity, id, type);
				ShadowLog.clear();
				view.request(params[0], params[1]);
				String name = type + "/" + AdvertTest.getName(id);
				boolean unsupported = type == 0 && (id == 51 || id == 57); // Yahoo and Yandex have no interstitials
				assertEquals(name, unsupported, view instanceof FakeAdvertView);
				assertEquals(name, id == 99 ? "ok" : "nofill", result());
				assertEquals(name, id == 99, AppStart.find(place, "TEST AD") != null);
			}
		}
		for (int id : AdvertTest.getAvailableIds(512)) {
			FrameLayout place = place();
			AffiliationView view = AdvertView.createAffiliationView(activity, id);
			view.setListener(new AffiliationListener() {
				public void onSuccess(AffiliationView v) { m_result[0] = "ok"; }
				public void onFailure(AffiliationView v) { m_result[0] = "nofill"; }
				public void onFinish(AffiliationView v) { }
			});
			view.attach(place);
			String[] params = AdvertView.getDefaultParams(activity, id, 512);
			ShadowLog.clear();
			view.request(params[0], params[1]);
			assertEquals(AdvertTest.getName(id), id == 99 ? "ok" : "nofill", result());
			assertEquals(AdvertTest.getName(id), id == 99, AppStart.find(place, "TEST AD") != null);
		}
		// The video places: MisaVo (preroll) is an affiliation view that ends on no fill; Melsadex (inline) is no view of the table
		FrameLayout place = place();
		AffiliationView misavo = AdvertView.createAffiliationView(activity, AdvertTest.getAvailableIds(2048)[0]);
		assertNotNull(misavo);
		misavo.setListener(new AffiliationListener() {
			public void onSuccess(AffiliationView v) { m_result[0] = "ok"; }
			public void onFailure(AffiliationView v) { m_result[0] = "nofill"; }
			public void onFinish(AffiliationView v) { }
		});
		misavo.attach(place);
		ShadowLog.clear();
		misavo.request(null, null);
		assertEquals("nofill", result());
		assertNull(AdvertView.createAffiliationView(activity, AdvertTest.getAvailableIds(1024)[0]));
		run.close();
	}
}
