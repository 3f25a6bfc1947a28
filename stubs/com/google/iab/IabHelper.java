// Stand-in for the in-app billing helper (the app's modified copy of Google's IAB v3 sample). This host has no
// store: setup answers "billing unavailable" (later on the main looper), so nothing is ever bought. Only a test's
// own call to setTestStore() opens a store, whose answers it sets; no key, setting or date does.
package com.google.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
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

	// The test store: null means no store (the default); otherwise the SKUs it says are owned.
	private static LinkedHashSet<String> m_testStore;

	private final Context m_context;
	private boolean m_setupDone;
	private boolean m_disposed;

	// For tests only: open a store that answers "owned" for these SKUs and sells any SKU; null closes it again.
	public static synchronized void setTestStore(String... ownedSkus) {
		m_testStore = ownedSkus == null ? null : new LinkedHashSet<String>(Arrays.asList(ownedSkus));
	}

	private static synchronized List<String> testStore() {
		return m_testStore == null ? null : new ArrayList<String>(m_testStore);
	}

	private static synchronized boolean buyInTestStore(String sku) {
		if (m_testStore == null) {
			return false;
		}
		m_testStore.add(sku);
		return true;
	}

	public IabHelper(Context context, String base64PublicKey) {
		m_context = context.getApplicationContext();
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
		final boolean available = testStore() != null;
		m_setupDone = available;
		post(new Runnable() {
			@Override public void run() {
				listener.onIabSetupFinished(available
					? new IabResult(RESULT_OK, "Setup successful.")
					: new IabResult(RESULT_BILLING_UNAVAILABLE, "No billing service on this device."));
			}
		});
	}

	public boolean subscriptionsSupported() {
		return m_setupDone && !m_disposed && testStore() != null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener) {
		final List<String> owned = m_setupDone && !m_disposed ? testStore() : null;
		post(new Runnable() {
			@Override public void run() {
				if (owned == null) {
					listener.onQueryInventoryFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "No billing service on this device."), null);
					return;
				}
				Inventory inventory = new Inventory();
				for (String sku : owned) {
					inventory.addPurchase(storePurchase(sku));
				}
				listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		final boolean bought = m_setupDone && !m_disposed && buyInTestStore(sku);
		post(new Runnable() {
			@Override public void run() {
				if (bought) {
					listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), storePurchase(sku));
				}
				else {
					listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "No billing service on this device."), null);
				}
			}
		});
	}

	// No purchase flow is ever started through an activity, so no result belongs to this helper.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		m_disposed = true;
	}

	private Purchase storePurchase(String sku) {
		Purchase purchase = new Purchase(ITEM_TYPE_INAPP, "", m_context.getPackageName(), sku, System.currentTimeMillis(), 0, "", "", "");
		purchase.m_fromStore = true;
		return purchase;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
