/*
 * Callback of IRemoteService: receives the results of the Gear requests.
 * Written in the form the AIDL tool generates for IRemoteServiceCallback.aidl.
 */
package com.solvarex.appygeekchina.gear;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * Binder interface the service uses to send results to the client; each method starts with a
 * requestId and carries one payload: a Bundle, a list of Bundles, a Bitmap or a message string.
 */
public interface IRemoteServiceCallback extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IRemoteServiceCallback {

		/**
		 * Differs from IRemoteService's token, so a Parcel written for one interface is rejected
		 * by the other's enforceInterface() even though their transaction codes overlap.
		 */
		private static final String DESCRIPTOR = "com.solvarex.appygeekchina.gear.IRemoteServiceCallback";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Lets queryLocalInterface() return this object when service and client share a
			// process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/** Cast an IBinder object into a IRemoteServiceCallback interface, generating a proxy if needed. */
		public static IRemoteServiceCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Inside one process the Stub itself comes back and calls are direct; across processes
			// a Proxy sends each call as a transaction.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRemoteServiceCallback))) {
				return ((IRemoteServiceCallback) iin);
			}
			return new IRemoteServiceCallback.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case reads exactly what the matching Proxy method writes, in the same order.
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onConfigReceived: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					Bundle _arg1;
					// A leading int flags presence: 0 means the Proxy had a null Bundle and
					// nothing else follows, any other value means a Bundle follows.
					if (0 != data.readInt()) {
						_arg1 = Bundle.CREATOR.createFromParcel(data);
					}
					else {
						_arg1 = null;
					}
					this.onConfigReceived(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onHomeReceived: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					// createTypedArrayList() returns null when the Proxy wrote a null list (count
					// -1), and a null element for each item written as absent, so onHomeReceived()
					// can receive both.
					List<Bundle> _arg1 = data.createTypedArrayList(Bundle.CREATOR);
					this.onHomeReceived(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onFlowReceived: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					List<Bundle> _arg1 = data.createTypedArrayList(Bundle.CREATOR);
					this.onFlowReceived(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onNewsReceived: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					Bundle _arg1;
					if (0 != data.readInt()) {
						_arg1 = Bundle.CREATOR.createFromParcel(data);
					}
					else {
						_arg1 = null;
					}
					this.onNewsReceived(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onProviderIconReceived: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					Bitmap _arg1;
					if (0 != data.readInt()) {
						// Bitmaps use the same presence flag as Bundles, read before the bitmap's
						// parceled form.
						_arg1 = Bitmap.CREATOR.createFromParcel(data);
					}
					else {
						_arg1 = null;
					}
					this.onProviderIconReceived(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onImageReceived: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					Bitmap _arg1;
					if (0 != data.readInt()) {
						_arg1 = Bitmap.CREATOR.createFromParcel(data);
					}
					else {
						_arg1 = null;
					}
					this.onImageReceived(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onThrowException: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					// readString() gives null when the Proxy wrote a null message.
					String _arg1 = data.readString();
					this.onThrowException(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Used by the service to call into the client; each call blocks the service's calling
		 * thread until the client's method has returned, because transact() is called with flags
		 * 0.
		 */
		private static class Proxy implements IRemoteServiceCallback {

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
			public void onConfigReceived(int requestId, Bundle config) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token goes first so that enforceInterface() in the client's Stub accepts
					// the call.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					// Writes 1 and the Bundle's contents, or only 0 for null, matching the flag
					// test in onTransact.
					if ((config != null)) {
						_data.writeInt(1);
						config.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					// A client process that has died makes this throw a RemoteException instead of
					// delivering the result.
					mRemote.transact(Stub.TRANSACTION_onConfigReceived, _data, _reply, 0);
					// Rethrows what the client's callback recorded as an exception in the reply.
					_reply.readException();
				}
				finally {
					// Parcels are recycled in finally, on success and on every exception path.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onHomeReceived(int requestId, List<Bundle> sections) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					// writeTypedList() writes the size, or -1 for a null list, then a 0/1 flag and
					// the contents of each element.
					_data.writeTypedList(sections);
					mRemote.transact(Stub.TRANSACTION_onHomeReceived, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onFlowReceived(int requestId, List<Bundle> flow) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					_data.writeTypedList(flow);
					mRemote.transact(Stub.TRANSACTION_onFlowReceived, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onNewsReceived(int requestId, Bundle news) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					if ((news != null)) {
						_data.writeInt(1);
						news.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onNewsReceived, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onProviderIconReceived(int requestId, Bitmap icon) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					// A bitmap makes the parcel large; a payload over the binder transaction limit
					// makes transact() throw TransactionTooLargeException, which is a
					// RemoteException.
					if ((icon != null)) {
						_data.writeInt(1);
						icon.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onProviderIconReceived, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onImageReceived(int requestId, Bitmap image) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					if ((image != null)) {
						_data.writeInt(1);
						image.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onImageReceived, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onThrowException(int requestId, String message) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_onThrowException, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Numbering starts at FIRST_CALL_TRANSACTION (1): onConfigReceived is 1 and
		 * onThrowException is 7; IRemoteService uses the same numbers on a separate binder with a
		 * different descriptor.
		 */
		static final int TRANSACTION_onConfigReceived = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onHomeReceived = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onFlowReceived = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onNewsReceived = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onProviderIconReceived = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onImageReceived = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_onThrowException = (IBinder.FIRST_CALL_TRANSACTION + 6);
	}

	/**
	 * Runs on a binder thread for a remote call; config is null when the service passed null.
	 */
	public void onConfigReceived(int requestId, Bundle config) throws RemoteException;

	/**
	 * sections may be null, and so may any of its elements.
	 */
	public void onHomeReceived(int requestId, List<Bundle> sections) throws RemoteException;

	public void onFlowReceived(int requestId, List<Bundle> flow) throws RemoteException;

	public void onNewsReceived(int requestId, Bundle news) throws RemoteException;

	public void onProviderIconReceived(int requestId, Bitmap icon) throws RemoteException;

	public void onImageReceived(int requestId, Bitmap image) throws RemoteException;

	/**
	 * Carries no payload besides the string; message may be null.
	 */
	public void onThrowException(int requestId, String message) throws RemoteException;
}
