/*
 * Looks up the host app's versionName through PackageManager and caches it; getPackageVersion
 * returns null until a read succeeds.
 */
package com.video.adsdk.internal.checker;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.video.adsdk.interfaces.PackageVersionChecker;

public class ADPackageVersionChecker implements PackageVersionChecker {

	private Context context;
	private String version;
	
	public ADPackageVersionChecker(Context context) {
		this.context = context;
	}
	
	@Override
	public boolean readCurrentValues() {
		boolean result = false;
		try {
			// Flags of 0 request only the basic PackageInfo. A failed lookup returns false and
			// keeps any earlier version.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public String getPackageVersion() {
		return version;
	}

}
