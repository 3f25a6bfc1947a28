package com.htc.blinkfeed.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solvarex.appygeekchina.R;

/**
 * Links from BlinkFeed into the app.
 */
public final class Utils {

	/** App link to a page ("account", "catalog" ...) with source "blinkfeed". */
	public static String getUri(Context context, String page) {
		return context.getString(R.string.app_scheme) + "://" + page + "?source=blinkfeed";
	}

	public static Intent getIntent(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}
}
