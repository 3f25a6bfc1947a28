/*
 * Reports preload when the app is a system app or the imported Huawei helper says it is preloaded.
 */
package com.solvarex.appygeekchina;

import android.content.Context;

import com.huawei.Huawei;

public final class Config extends android.ext.util.Config {
	
	public static final String REFERER = null;
	
	public static boolean isPreload(Context context) {
		return isSystem(context) || Huawei.isPreload(context);
	}
}
