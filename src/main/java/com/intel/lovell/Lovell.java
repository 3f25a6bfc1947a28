package com.intel.lovell;

import android.content.Context;

import com.solvarex.appygeekchina.R;

/**
 * Lovell (Intel partner) builds: a build made for a Lovell customer has its customer id, package id
 * and Flurry key in the resources; other builds leave the customer id empty.
 */
public final class Lovell {

	/** The customer id, or null when this is not a Lovell build. */
	public static String getCustomerId(Context context) {
		String id = context.getString(R.string.lovell_customer_id);
		return id.length() > 0 && getPackageId(context) != 0 ? id : null;
	}

	public static int getPackageId(Context context) {
		return Integer.parseInt(context.getString(R.string.package_id_lovell));
	}

	public static String getFlurryId(Context context) {
		return context.getString(R.string.flurry_api_key_lovell);
	}
}
