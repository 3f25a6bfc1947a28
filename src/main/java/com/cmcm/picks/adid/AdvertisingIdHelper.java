/*
 * Reads the device advertising id from the Google Play services identifier service.
 * fetchAdvertisingId starts a thread that binds through bindAdIdService, waits on takeBinder, and
 * wraps the binder with asInterface. It then calls getId and isAdTrackingLimited and unbinds,
 * storing the result in the singleton, so getAdvertisingId returns "" until a fetch succeeds.
 */
package com.cmcm.picks.adid;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcm.adsdk.CMAdManager;

public class AdvertisingIdHelper {

	/**
	 * A failed fetch never overwrites a value stored by an earlier successful fetch.
	 */
	private String advertisingId = "";
	private boolean limitAdTracking = false;

	private static AdvertisingIdHelper instance = null;

	private AdvertisingIdHelper() {
	}

	public String getAdvertisingId() {
		return advertisingId;
	}
	
	/*
	 * Fetches the advertising id on a background thread and stores it when it is not empty
	 */
	public void fetchAdvertisingId() {

		new Thread(new Runnable() {
			public void run() {
				Context ctx = CMAdManager.getContext();
				// Null means the Play Store package is missing or the bind was refused, and
				// nothing is stored.
				AdServiceConnection connection = bindAdIdService(ctx);
				if (connection != null) {
					String aid = null;
					boolean limit = false;
					try {
						// This thread blocks until the connection arrives; any exception from the
						// remote calls leaves aid null.
						IAdvertisingIdService adServiceInterface = (IAdvertisingIdService) asInterface(connection
								.takeBinder());
						aid = adServiceInterface.getId();
						limit = adServiceInterface.isAdTrackingLimited(false);
					} catch (Exception exception) {
					} finally {
						if (connection != null) {
							try {
								ctx.unbindService(connection);
							} catch (Exception exception1) {
							}
						}
					}
					// Only a non-empty id replaces the stored values, so the limit flag changes
					// only together with it.
					if (!TextUtils.isEmpty(aid)) {
						synchronized (advertisingId) {
							advertisingId = aid;
							limitAdTracking = limit;
						}
					}
				}
			}
		}).start();
	}

	public static AdvertisingIdHelper getInstance() {
		if (instance == null) {
			instance = new AdvertisingIdHelper();

		}
		return instance;
	}

	/**
	 * Binds to the advertising id service; returns null when it is not available.
	 */
	static AdServiceConnection bindAdIdService(Context context) {
		AdServiceConnection conn = null;
		// getPackageInfo throws when the Play Store package is absent, which returns null before
		// any bind is attempted.
		try {
			context.getPackageManager()
					.getPackageInfo("com.android.vending", 0);
		} catch (Exception e) {
			return conn;
		}

		try {
			conn = new AdServiceConnection();
			Intent intent = new Intent(
					"com.google.android.gms.ads.identifier.service.START");
			intent.setPackage("com.google.android.gms");
			// True means the binder will later reach conn; false or any exception gives null.
			if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
				return conn;
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	/**
	 * Returns null for a null binder, and returns a same-process implementation when
	 * queryLocalInterface supplies one. Any other binder is wrapped in AdIdServiceProxy.
	 */
	public static IInterface asInterface(IBinder remote) {
		IInterface binder = null;
		if (remote == null) {
			binder = null;
		} else {
			binder = remote
					.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
			if (binder == null || !(binder instanceof IAdvertisingIdService)) {
				binder = new AdIdServiceProxy(remote);
			}
		}
		return binder;

	}

	/**
	 * Writes the interface token into a Parcel, sends it with transact, and reads the exception
	 * marker before the result.
	 */
	private static class AdIdServiceProxy implements IAdvertisingIdService {
		private IBinder remoteBinder;

		AdIdServiceProxy(IBinder remote) {
			remoteBinder = remote;
		}

		public IBinder asBinder() {
			return remoteBinder;
		}

		public String getId() throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			String id;
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				remoteBinder.transact(1, data, reply, 0);
				reply.readException();
				id = reply.readString();

			} finally {

				reply.recycle();
				data.recycle();
			}
			return id;
		}

		public boolean isAdTrackingLimited(boolean flag)
				throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			boolean limitAdTracking;
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				data.writeInt(flag ? 1 : 0);
				remoteBinder.transact(2, data, reply, 0);
				reply.readException();
				limitAdTracking = reply.readInt() != 0;
			} catch (Exception exception) {
				limitAdTracking = false;
			} finally {
				reply.recycle();
				data.recycle();

			}
			return limitAdTracking;
		}

	}

}
