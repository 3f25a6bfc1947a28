/*
 * Receives install-referrer broadcasts, saves the referrer string in private preferences and
 * passes the intent on to stats. The static readers parse that saved string as a query, so
 * "utm_source=abc&utm_medium=x" gives "abc" for utm_source.
 */
package com.google.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solvarex.appygeekchina.stats.Stats;

public class Tracker extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String referer = intent.getStringExtra("referrer");
	
		// Without a referrer extra the previously saved value stays, but stats still receive the
		// intent.
		if (referer != null) {
			SharedPreferences prefs = context.getSharedPreferences("mat_referrer", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("referrer", referer);
			e.apply();
		}
		
		Stats.onTracker(context, intent);
	}
	
	public static String getReferer(Context context, String defValue) {
		SharedPreferences prefs = context.getSharedPreferences("mat_referrer", Context.MODE_PRIVATE);
		return prefs.getString("referrer", defValue);
	}
	
	public static String getRefererParameter(Context context, String parameter, String defValue) {
		String referer = getReferer(context, null);
		if (referer != null) {
			// The referrer is a bare query string, so give it a dummy URI to parse it
			Uri uri = Uri.parse("foo://bar/?" + referer);
			String value = uri.getQueryParameter(parameter);
			// defValue comes back both when nothing is stored and when the parameter is absent
			// from the stored string.
			return value == null ? defValue : value;
		}
		
		return defValue;
	}
	
	public static String getRefererSource(Context context, String defValue) {
		return getRefererParameter(context, "utm_source", defValue);
	}
	
}
