/*
 * Captures the default display's width and height in pixels and caches them for the two getters,
 * which return 0 until readCurrentValues succeeds.
 */
package com.video.adsdk.internal.checker;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.video.adsdk.interfaces.ResolutionChecker;

public class ADResolutionChecker implements ResolutionChecker {

	private Context context;
	private int screenWidth;
	private int screenHeight;
	
	public ADResolutionChecker(Context context) {
		this.context = context;
	}
	
	@Override
	public int getScreenHeight() {
		return screenHeight;
	}

	@Override
	public int getScreenWidth() {
		return screenWidth;
	}

	@Override
	public boolean readCurrentValues() {
		try {
	        DisplayMetrics metrics = new DisplayMetrics();
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display default_display = wm.getDefaultDisplay();

	        // getMetrics fills the passed DisplayMetrics in place. widthPixels and heightPixels
	        // follow the current orientation, so a read after rotation can swap them.
	        default_display.getMetrics( metrics );
	        screenWidth = metrics.widthPixels;
	        screenHeight = metrics.heightPixels;
	        
	    } catch( Exception e ) {
	    	// On failure the previously cached sizes are kept.
	    	e.printStackTrace();
	    	return false;
	    }
		return true;		
	}
	
}
