package android.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.ext.location.LocationManager;
import android.ext.preference.Preferences;
import android.ext.text.Html;
import android.ext.text.format.NumberFormat;
import android.ext.util.ArrayMap;
import android.ext.util.ArrayUtils;
import android.location.Location;

import com.solvarex.appygeekchina.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Locale;

/** Rules of android.ext that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExtRulesTest {
	@Test
	public void arrayMapKeepsInsertionOrder() {
		// catalog tabs follow the server's order; options items keep their add order, add(0, ...) goes first
		ArrayMap<String, Integer> map = new ArrayMap<String, Integer>();
		map.put("Tech", 1);
		map.put("Art", 2);
		map.put("News", 3);
		map.put("Art", 4);
		map.add(0, "Top", 5);
		map.remove("Tech");
		ArrayList<String> keys = new ArrayList<String>();
		for (String key : map.keys()) {
			keys.add(key);
		}
		assertEquals("[Top, Art, News]", keys.toString());
		assertEquals(Integer.valueOf(4), map.valueAt(1));
		assertEquals("News", map.keyAt(2));
	}

	@Test
	public void activityPreferencesAreSharedByClass() {
		// DebugActivity and Disclaimer write another activity's own preferences through its class
		Application app = RuntimeEnvironment.getApplication();
		Preferences.getSharedPreferences(app, HomeActivity.class).edit().putBoolean("catalog", true).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
		assertEquals(true, home.getPreferences(0).getBoolean("catalog", false));
	}

	@Test
	public void numbersAreFormattedForCounters() {
		Locale.setDefault(Locale.US);
		assertEquals("12,345", NumberFormat.format(12345));
		assertEquals("42", NumberFormat.ellipsize(42, 100));
		assertEquals("99+", NumberFormat.ellipsize(100, 100));
		assertEquals("2nd", NumberFormat.ordinalize(2));
	}

	@Test
	public void htmlKeepsPlainAmpersands() {
		// the parser strips the html of every title that the server sends
		assertEquals("Q&A: prices rise; markets fall", Html.stripHtml("Q&A: prices rise; markets fall"));
		assertEquals("Tom & Jerry: \u00e9t\u00e9", Html.stripHtml("Tom &amp; Jerry: &#233;t&#233;"));
	}

	@Test
	public void arrayUtilsKeepTheComponentType() {
		// BaseActivity keeps the favourite lists as String[]
		String[] names = ArrayUtils.add(new String[] {"a"}, "b");
		assertArrayEquals(new String[] {"a", "b"}, names);
		assertArrayEquals(new String[] {"b"}, ArrayUtils.remove(names, "a"));
	}

	@Test
	public void locationIsNotGivenOnceTurnedOff() {
		// the ads and the stats read the location only while the user leaves it on
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location last = new Location(android.location.LocationManager.GPS_PROVIDER);
		last.setTime(1);
		shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(last.getProvider(), last);
		LocationManager.setEnabled(app, true);
		assertNotNull(LocationManager.getLocation(app));
		LocationManager.setEnabled(app, false);
		assertNull(LocationManager.getLocation(app));
	}
}
