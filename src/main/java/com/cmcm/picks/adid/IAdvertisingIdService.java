/*
 * Declares the two remote calls AdIdServiceProxy marshals; each may throw RemoteException on a
 * failed transaction.
 */
package com.cmcm.picks.adid;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface IAdvertisingIdService extends IInterface {
	public abstract String getId() throws RemoteException;

	public abstract boolean isAdTrackingLimited(boolean flag)
			throws RemoteException;
}
