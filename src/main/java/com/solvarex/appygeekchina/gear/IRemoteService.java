/*
 * Samsung Gear companion service: requests are answered through IRemoteServiceCallback.
 * Written in the form the AIDL tool generates for IRemoteService.aidl.
 */
package com.solvarex.appygeekchina.gear;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with six calls, each marshalled by Proxy and unmarshalled by Stub.onTransact;
 * every call takes a requestId first and ends with an IRemoteServiceCallback that travels as a
 * binder object.
 */
public interface IRemoteService extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IRemoteService {

		/**
		 * Interface token written first into every request Parcel and checked by
		 * enforceInterface(); both processes must use the same string or each call fails with a
		 * SecurityException.
		 */
		private static final String DESCRIPTOR = "com.solvarex.appygeekchina.gear.IRemoteService";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface() find it when the
			// binder is used in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/** Cast an IBinder object into a IRemoteService interface, generating a proxy if needed. */
		public static IRemoteService asInterface(IBinder obj) {
			// A null binder gives a null interface, which is also how a null callback argument
			// reaches the implementation in onTransact.
			if ((obj == null)) {
				return null;
			}
			// In the process that owns the Stub this returns the Stub itself, so calls run
			// directly with no parceling; elsewhere it is null and a Proxy wraps the remote
			// binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRemoteService))) {
				return ((IRemoteService) iin);
			}
			return new IRemoteService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case checks the token, reads the arguments in exactly the order the Proxy wrote
			// them, calls the implementation and writes an empty success reply.
			switch (code) {
				// Answers the descriptor query, which arrives without an interface token, so no
				// enforceInterface() here.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getConfig: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					String _arg1 = data.readString();
					int _arg2 = data.readInt();
					int _arg3 = data.readInt();
					// readStrongBinder() returns null when the caller passed no callback, and
					// asInterface(null) then hands null on to getConfig().
					IRemoteServiceCallback _arg4 = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.getConfig(_arg0, _arg1, _arg2, _arg3, _arg4);
					// Reached only when getConfig() returns normally; the caller's readException()
					// then returns without throwing.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getHome: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					IRemoteServiceCallback _arg1 = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.getHome(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getFlow: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					int _arg1 = data.readInt();
					String _arg2 = data.readString();
					int _arg3 = data.readInt();
					IRemoteServiceCallback _arg4 = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.getFlow(_arg0, _arg1, _arg2, _arg3, _arg4);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getNews: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					int _arg1 = data.readInt();
					String _arg2 = data.readString();
					int _arg3 = data.readInt();
					IRemoteServiceCallback _arg4 = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.getNews(_arg0, _arg1, _arg2, _arg3, _arg4);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getProviderIcon: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					int _arg1 = data.readInt();
					int _arg2 = data.readInt();
					IRemoteServiceCallback _arg3 = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.getProviderIcon(_arg0, _arg1, _arg2, _arg3);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getImage: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					String _arg1 = data.readString();
					int _arg2 = data.readInt();
					int _arg3 = data.readInt();
					IRemoteServiceCallback _arg4 = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.getImage(_arg0, _arg1, _arg2, _arg3, _arg4);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side used when the binder lives in another process; each method writes the token,
		 * its arguments and the callback binder, makes a blocking transaction, then rethrows any
		 * exception the remote side recorded.
		 */
		private static class Proxy implements IRemoteService {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Returns the remote binder, so passing this Proxy on to another call sends the
				// service's own binder rather than a wrapper.
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void getConfig(int requestId, String modelNumber, int contentWidth, int contentHeight, IRemoteServiceCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// Must come first: the Stub's enforceInterface() reads this token before any
					// argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					_data.writeString(modelNumber);
					_data.writeInt(contentWidth);
					_data.writeInt(contentHeight);
					// The callback goes as a binder object, not as data, so the service can later
					// call back into the client through it.
					_data.writeStrongBinder(((((callback != null)) ? (callback.asBinder()) : (null))));
					// Flags 0 make this a two-way call: the thread waits until onTransact on the
					// other side has returned, and a dead remote process surfaces here as a
					// RemoteException.
					mRemote.transact(Stub.TRANSACTION_getConfig, _data, _reply, 0);
					// Rethrows an exception that the remote side wrote into the reply instead of
					// writeNoException().
					_reply.readException();
				}
				finally {
					// Both parcels go back to the pool in finally, even when transact() or
					// readException() throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void getHome(int requestId, IRemoteServiceCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					_data.writeStrongBinder(((((callback != null)) ? (callback.asBinder()) : (null))));
					mRemote.transact(Stub.TRANSACTION_getHome, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void getFlow(int requestId, int sectionId, String sectionName, int nbNews, IRemoteServiceCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					_data.writeInt(sectionId);
					_data.writeString(sectionName);
					_data.writeInt(nbNews);
					_data.writeStrongBinder(((((callback != null)) ? (callback.asBinder()) : (null))));
					// The order requestId, sectionId, sectionName, nbNews, callback must match the
					// reads in the getFlow case of onTransact; swapping two ints would compile but
					// deliver wrong values.
					mRemote.transact(Stub.TRANSACTION_getFlow, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void getNews(int requestId, int sectionId, String sectionName, int newsId, IRemoteServiceCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					_data.writeInt(sectionId);
					_data.writeString(sectionName);
					_data.writeInt(newsId);
					_data.writeStrongBinder(((((callback != null)) ? (callback.asBinder()) : (null))));
					// Sends the same types in the same order as getFlow, with newsId in the fourth
					// slot; only the transaction code tells the two calls apart on the Stub side.
					mRemote.transact(Stub.TRANSACTION_getNews, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void getProviderIcon(int requestId, int provId, int size, IRemoteServiceCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					_data.writeInt(provId);
					_data.writeInt(size);
					_data.writeStrongBinder(((((callback != null)) ? (callback.asBinder()) : (null))));
					mRemote.transact(Stub.TRANSACTION_getProviderIcon, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void getImage(int requestId, String url, int width, int height, IRemoteServiceCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestId);
					_data.writeString(url);
					_data.writeInt(width);
					_data.writeInt(height);
					_data.writeStrongBinder(((((callback != null)) ? (callback.asBinder()) : (null))));
					mRemote.transact(Stub.TRANSACTION_getImage, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION, which is 1, so getConfig is 1 and getImage
		 * is 6; reordering these changes the codes, so both processes must be built with the same
		 * list.
		 */
		static final int TRANSACTION_getConfig = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getHome = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getFlow = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getNews = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getProviderIcon = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getImage = (IBinder.FIRST_CALL_TRANSACTION + 5);
	}

	/**
	 * Runs on a binder thread when reached through onTransact, or on the caller's thread when
	 * asInterface() returned the Stub itself; the callback may be null.
	 */
	public void getConfig(int requestId, String modelNumber, int contentWidth, int contentHeight, IRemoteServiceCallback callback) throws RemoteException;

	public void getHome(int requestId, IRemoteServiceCallback callback) throws RemoteException;

	public void getFlow(int requestId, int sectionId, String sectionName, int nbNews, IRemoteServiceCallback callback) throws RemoteException;

	public void getNews(int requestId, int sectionId, String sectionName, int newsId, IRemoteServiceCallback callback) throws RemoteException;

	public void getProviderIcon(int requestId, int provId, int size, IRemoteServiceCallback callback) throws RemoteException;

	public void getImage(int requestId, String url, int width, int height, IRemoteServiceCallback callback) throws RemoteException;
}
