/*
 * Holds the screen's pixel width, height and density in static fields that any caller can read,
 * filled in from the display metrics of the given context each time updateMetrics runs.
 */
package com.misavo.ssp.internal.mraid.commands;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

public class ScreenSize {

	/**
	 * All three metrics stay -1 until updateMetrics has been called once.
	 */
	public static int width = -1;
	public static int height = -1;
	public static int density = -1;
	public static Map<Object, Boolean> flags = new HashMap<Object, Boolean>();
	
	public static void updateMetrics(Context context) {
		readMetrics(context);
	}
	
	private static void readMetrics(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		// densityDpi is dots per inch, such as 320, not a scale factor.
		density = metrics.densityDpi;
	}
	
}
