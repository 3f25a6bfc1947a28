/*
 * Reports whether the left-page feature can be used: the package id string resource must parse to
 * a nonzero number, and the home package must define a bool resource named "leftpage" that is
 * true.
 */
package com.galdador.leftpage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.solvarex.appygeekchina.R;

/**
 * Utility class to query availability of device left-page features.
 */
public final class Leftpage
{
	/** 'true' if enabled on the device, else 'false' */
	public static boolean isEnabled(Context context)
	{
		// An id of 0 disables the feature without touching the other package.
		if (getPackageId(context) == 0)
			return false;

		try
		{
			Context homeContext =
				context.createPackageContext("com.galdador.android.home", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			Resources resources = homeContext.getResources();
			// getIdentifier returns 0 when the resource is absent, which counts as disabled.
			int id = resources.getIdentifier("leftpage", "bool", "com.galdador.android.home");
			return id != 0 && resources.getBoolean(id);
		}catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	public static int getPackageId(Context context)
	{
		// Integer.parseInt throws NumberFormatException if the resource string is not a number.
		return Integer.parseInt(context.getString(R.string.package_id_acer_leftpage));
	}

	public static String getFlurryId(Context context)
	{
		return context.getString(R.string.flurry_api_key_acer_leftpage);
	}
}
