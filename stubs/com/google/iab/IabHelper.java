// Stand-in for the in-app billing helper (the app's modified copy of Google's IAB v3 sample). This host has no
// store: each call answers "billing unavailable" (later on the main looper), so nothing is ever bought.
package com.google.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ERROR = 6;

	private static final String UNAVAILABLE = "No billing service on this device.";

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public static String getResponseDesc(int response) {
		switch (response) {
		case RESULT_OK:
			return "OK";
		case RESULT_USER_CANCELED:
			return "User canceled";
		case RESULT_BILLING_UNAVAILABLE:
			return "Billing unavailable";
		case RESULT_ERROR:
			return "Error";
		default:
			return "Unknown response " + response;
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			@Override public void run() {
				listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, UNAVAILABLE));
			}
		});
	}

	public boolean subscriptionsSupported() {
		return false;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			@Override public void run() {
				listener.onQueryInventoryFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, UNAVAILABLE), null);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		post(new Runnable() {
			@Override public void run() {
				listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, UNAVAILABLE), null);
			}
		});
	}

	// No purchase flow is ever started through an activity, so no result belongs to this helper.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
