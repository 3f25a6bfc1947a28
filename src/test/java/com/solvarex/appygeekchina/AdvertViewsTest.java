package com.solvarex.appygeekchina;

import static com.solvarex.appygeekchina.AppStart.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The banner of a topic flow, as the session's adverts place it (data.xml): its first network (Mocean, whose SDK
 * stand-in reports no fill) gives way to the next one, the app's test network, which shows its ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertViewsTest {
	@Test
	public void bannerFallsBackToTheNextNetwork() throws Exception {
		AppStart run = new AppStart();
		// the first sessions of a user are free of ads
		ScreenJobsTest.sessions(run, 4);
		open(run, "appygeekchina://flow?regionid=1&tagid=2022&tagname=Food&source=test", BaseActivity.class);
		BaseActivity flow = (BaseActivity) run.activities.stream().filter(FlowActivity.class::isInstance).reduce((a, b) -> b).get();
		assertEquals(99, flow.getAdvert().id);
		assertNotNull(AppStart.find(flow.findViewById(R.id.banner), "TEST AD"));
		run.close();
	}
}
