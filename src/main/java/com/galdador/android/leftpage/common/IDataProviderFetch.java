/*
 * Left-page data fetch service, bound by the device launcher.
 * Written in the form the AIDL tool generates for IDataProviderFetch.aidl.
 */
package com.galdador.android.leftpage.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDataProviderFetch extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IDataProviderFetch {

		/**
		 * Written as the interface token by the proxy and checked by enforceInterface in the stub,
		 * so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.galdador.android.leftpage.common.IDataProviderFetch";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** Cast an IBinder object into a IDataProviderFetch interface, generating a proxy if needed. */
		public static IDataProviderFetch asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process this returns the Stub itself, so calls skip parceling; a binder
			// from another process is wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDataProviderFetch))) {
				return ((IDataProviderFetch) iin);
			}
			return new IDataProviderFetch.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Answers the framework's interface query with the descriptor.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_invokeDataFetch: {
					data.enforceInterface(DESCRIPTOR);
					Bundle _arg0;
					// A leading int tells whether a Bundle follows. Zero means null, mirroring how
					// the proxy writes params.
					if (0 != data.readInt()) {
						_arg0 = Bundle.CREATOR.createFromParcel(data);
					}
					else {
						_arg0 = null;
					}
					// The callback arrives as a binder and is wrapped here, so the implementation
					// can call completeDataFetch on it.
					IDataProviderFetchResult _arg1 = IDataProviderFetchResult.Stub.asInterface(data.readStrongBinder());
					this.invokeDataFetch(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDataProviderFetch {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void invokeDataFetch(Bundle params, IDataProviderFetchResult callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((params != null)) {
						_data.writeInt(1);
						params.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder(((((callback != null)) ? (callback.asBinder()) : (null))));
					// Flags 0 makes the call wait for the reply. readException then rethrows any
					// exception that the remote side wrote.
					mRemote.transact(Stub.TRANSACTION_invokeDataFetch, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * The proxy sends this code and onTransact dispatches on it, so both ends must agree on
		 * it.
		 */
		static final int TRANSACTION_invokeDataFetch = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public void invokeDataFetch(Bundle params, IDataProviderFetchResult callback) throws RemoteException;
}
