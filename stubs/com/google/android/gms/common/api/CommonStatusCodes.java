// Stand-in for Google Play services' CommonStatusCodes.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
	public static final int SUCCESS = 0;
	// What every call answers on this host, which has no Play services.
	public static final int SERVICE_MISSING = 1;
}
