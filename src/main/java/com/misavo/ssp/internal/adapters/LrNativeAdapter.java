/*
 * Native adapter holding no state, so onDestroy does nothing.
 */
package com.misavo.ssp.internal.adapters;

/**
 * Does nothing
 * 
 *
 */
public class LrNativeAdapter extends NativeAdapter {
	@Override
	public void onDestroy() {
		
	}
}
