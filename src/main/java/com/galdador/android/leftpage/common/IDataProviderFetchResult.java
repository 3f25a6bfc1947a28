/*
 * Callback of IDataProviderFetch: the provider reports the end of a fetch.
 * Written in the form the AIDL tool generates for IDataProviderFetchResult.aidl.
 */
package com.galdador.android.leftpage.common;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDataProviderFetchResult extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IDataProviderFetchResult {

		/**
		 * Token the proxy writes and the stub checks with enforceInterface; it must match on both
		 * sides.
		 */
		private static final String DESCRIPTOR = "com.galdador.android.leftpage.common.IDataProviderFetchResult";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** Cast an IBinder object into a IDataProviderFetchResult interface, generating a proxy if needed. */
		public static IDataProviderFetchResult asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// The stub itself is returned for a local binder, so calls skip parceling; a remote
			// binder is wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDataProviderFetchResult))) {
				return ((IDataProviderFetchResult) iin);
			}
			return new IDataProviderFetchResult.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_completeDataFetch: {
					data.enforceInterface(DESCRIPTOR);
					// The boolean travels as an int: 1 for true, 0 for false.
					boolean _arg0 = (0 != data.readInt());
					ComponentName _arg1;
					// Each nullable parcelable is preceded by a presence int. They are read in the
					// order the proxy writes them: success, then provider, then data.
					if (0 != data.readInt()) {
						_arg1 = ComponentName.CREATOR.createFromParcel(data);
					}
					else {
						_arg1 = null;
					}
					Bundle _arg2;
					if (0 != data.readInt()) {
						_arg2 = Bundle.CREATOR.createFromParcel(data);
					}
					else {
						_arg2 = null;
					}
					// The implementation's exceptions are not caught here, so writeNoException is
					// reached only after a normal return.
					this.completeDataFetch(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDataProviderFetchResult {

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
			public void completeDataFetch(boolean success, ComponentName provider, Bundle data) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The write order must match the reads in onTransact exactly, or every later
					// field is misread.
					_data.writeInt(((success) ? (1) : (0)));
					if ((provider != null)) {
						_data.writeInt(1);
						provider.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					if ((data != null)) {
						_data.writeInt(1);
						data.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					// A synchronous call: it blocks until the provider's side returns, and
					// readException rethrows a remote exception.
					mRemote.transact(Stub.TRANSACTION_completeDataFetch, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Same value as the fetch service's code. That does not clash, because each binder
		 * dispatches only its own codes.
		 */
		static final int TRANSACTION_completeDataFetch = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public void completeDataFetch(boolean success, ComponentName provider, Bundle data) throws RemoteException;
}
