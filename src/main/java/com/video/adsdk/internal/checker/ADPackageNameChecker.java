/*
 * Reports the host app's package name straight from the Context; readCurrentValues has nothing to
 * load and always succeeds.
 */
package com.video.adsdk.internal.checker;

import android.content.Context;

import com.video.adsdk.interfaces.PackageNameChecker;

public class ADPackageNameChecker implements PackageNameChecker {

	private Context context;
	
	public ADPackageNameChecker(Context context) {
		this.context = context;
	}
	
	@Override
	public boolean readCurrentValues() {
		return true;
	}

	@Override
	public String getPackageName() {
		return context.getPackageName();
	}

}
