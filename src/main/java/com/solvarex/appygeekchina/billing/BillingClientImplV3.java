/*
 * Implements BillingClient on top of IabHelper. Every operation is an IabHelperTask that creates a
 * new helper, runs its setup, calls run when setup succeeds, and disposes the helper once
 * notifySuccess or notifyError reports the outcome. Known purchases are kept in an in-memory
 * Inventory that is mirrored to SharedPreferences under "<productId>.state", ".time" and
 * ".payload" keys. That mirror is loaded at construction, so isPurchased answers locally with no
 * setup or network call. A refresh replaces the inventory wholesale, while a purchase adds to it,
 * and both persist the result.
 */
package com.solvarex.appygeekchina.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.util.Log;

import com.google.iab.IabHelper;
import com.google.iab.IabResult;
import com.google.iab.Inventory;
import com.google.iab.Purchase;

public class BillingClientImplV3 implements BillingClient
{
	private Context m_context;
	private Inventory m_inventory;
	private boolean m_support;

	public BillingClientImplV3(Context context)
	{
		m_support = false;
		m_context = context.getApplicationContext();
		new IabHelperTask(null)
		{
			@Override
			protected void run(IabHelper helper)
			{
				// Set from the setup callback, so m_support stays false until setup succeeds and
				// stays false if it fails.
				m_support = helper.subscriptionsSupported();
				notifySuccess("Billing support: " + m_support);
			}
		}.execute();
		// Loaded synchronously from preferences, so isPurchased works as soon as the constructor
		// returns.
		m_inventory = loadInventory(m_context);
	}

	public void refresh(BillingListener listener)
	{
		new IabHelperTask(listener)
		{
			@Override
			protected void run(IabHelper helper)
			{
				helper.queryInventoryAsync(false, null, null, new IabHelper.QueryInventoryFinishedListener()
				{
					public void onQueryInventoryFinished(IabResult result, Inventory inventory)
					{
						if (result.isSuccess())
						{
							m_inventory = inventory;
							saveInventory(m_context, m_inventory);
							// notifySuccess and notifyError dispose the helper, so they are called
							// from inside the query callback to keep the helper alive until the
							// query finishes.
							notifySuccess("Billing refresh successful");
						}
						else
						{
							String reason = result.getMessage();
							notifyError(reason);
						}
					}
				});
			}
		}.execute();
	}

	public void purchase(final Activity activity, final String productId, final boolean subscription, BillingListener listener)
	{
		new IabHelperTask(listener)
		{
			@Override
			protected void run(IabHelper helper)
			{
				// Make a Google Play purchase
				final android.ext.app.Activity.OnActivityResultListener _listener = new android.ext.app.Activity.OnActivityResultListener()
				{
					@Override
					public void onActivityResult(int requestCode, int resultCode, Intent data)
					{
						helper.handleActivityResult(requestCode, resultCode, data);
					}				
				};
				activity.addOnActivityResultListener(_listener);
				String itemType = subscription ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP;
				// 10001 is the request code used for the purchase activity, and the forwarded
				// result is passed to the helper under it.
				helper.launchPurchaseFlow(activity, productId, itemType, 10001, new IabHelper.OnIabPurchaseFinishedListener()
				{
					public void onIabPurchaseFinished(IabResult result, Purchase purchase)
					{
						if (result.isSuccess())
						{
							m_inventory.addPurchase(purchase);
							saveInventory(m_context, m_inventory);
							notifySuccess("Purchase successful");
						}
						else
						{
							String reason = result.getMessage();
							notifyError(reason);
						}						
						activity.removeOnActivityResultListener(_listener);
					}
				});
			}
		}.execute();
	}

	public boolean isPurchased(String productId)
	{
		final int STATUS_OK = 0;

		Purchase p = m_inventory.getPurchase(productId);
		// A product with no stored purchase yields null and so counts as not purchased; only
		// purchase state 0 counts as owned.
		return p != null && p.getPurchaseState() == STATUS_OK;
	}

	// -------------------------------------------------

	private static SharedPreferences getSharedPreferences(Context context)
	{
		return context.getSharedPreferences("com.google.billing_billing", 0);
	}

	private static Inventory loadInventory(Context context)
	{
		Inventory i = new Inventory();
		SharedPreferences prefs = getSharedPreferences(context);
		for (String key : prefs.getAll().keySet())
		{
			if (key.endsWith(".state"))
			{
				// Each product is found through its ".state" key, and the 6-character suffix is
				// stripped; for example, "pro.state" gives "pro".
				String productId = key.substring(0, key.length() - 6);
				// A missing time defaults to 0 and a missing state to -1, which isPurchased treats
				// as not purchased; fields that are not stored are left empty.
				Purchase p = new Purchase("", "", context.getPackageName(), productId, prefs.getLong(productId + ".time", 0), prefs.getInt(productId + ".state", -1), prefs.getString(productId + ".payload", ""), "", "");
				i.addPurchase(p);
			}
		}
		return i;
	}

	private static void saveInventory(Context context, Inventory inventory)
	{
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		// Clearing first makes the stored keys match the inventory exactly, so products that are
		// no longer present are dropped.
		editor.clear();
		for (Purchase p : inventory.getAllPurchases())
		{
			String productId = p.getSku();
			editor.putInt(productId + ".state", p.getPurchaseState());
			editor.putLong(productId + ".time", p.getPurchaseTime());
			editor.putString(productId + ".payload", p.getDeveloperPayload());
		}
		editor.apply();
	}

	private abstract class IabHelperTask
	{
		private IabHelper m_helper;
		private BillingListener m_listener;

		public IabHelperTask(BillingListener listener)
		{
			m_listener = listener;
		}

		public void execute()
		{
			m_helper = new IabHelper(m_context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
			m_helper.enableDebugLogging(false);

			// Setup completes asynchronously; run is called only after a successful setup, and a
			// failed setup is reported as an error.
			m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					if (result.isSuccess())
						run(m_helper);
					else
						IabHelperTask.this.notifyError(result.getMessage());
				}
			});
		}

		protected void notifySuccess(String msg)
		{
			Log.d("BillingClient", msg);
			if (m_listener != null)
				m_listener.onSuccess();
			// The helper is disposed after the listener is notified, so a subclass must report
			// exactly one outcome and must not use the helper afterwards.
			m_helper.dispose();
		}

		protected void notifyError(String msg)
		{
			Log.e("BillingClient", msg);
			if (m_listener != null)
				m_listener.onFailure(msg);
			m_helper.dispose();
		}

		protected abstract void run(IabHelper helper);
	}
}
