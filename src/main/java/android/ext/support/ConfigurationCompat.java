/*
 * Reads screen size facts from the context's current resource configuration.
 */
package android.ext.support;

import android.content.Context;
import android.content.res.Configuration;

public final class ConfigurationCompat
{
	public static int screenLayoutSize(Context context)
	{
		Configuration config = context.getResources().getConfiguration();
		
		// Masking keeps only the size bits of screenLayout and drops the other flags packed into
		// the same int, so the result matches one of the SCREENLAYOUT_SIZE constants.
		return config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * The value is in dp, as held in the configuration.
	 */
	public static int smallestScreenWidthDp(Context context)
	{
		Configuration config = context.getResources().getConfiguration();
		
		return config.smallestScreenWidthDp;
	}

}
