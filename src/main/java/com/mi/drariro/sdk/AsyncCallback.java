/*
 * Defines a two-method callback that can be invoked across processes over Binder. The stub is the
 * receiving side: onTransact checks the interface token, reads a presence flag and then the
 * argument, and calls onResponse or onFailure. The proxy is the sending side: it writes the token,
 * the flag and the argument, calls transact and waits for the reply. asInterface returns the local
 * object when the binder lives in the same process and a proxy otherwise. A static default
 * implementation, set at most once, takes over when transact returns false.
 */
package com.mi.drariro.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.exception.ResponseException;

public interface AsyncCallback extends IInterface {

	void onResponse(PacketData response) throws RemoteException;

	void onFailure(ResponseException exception) throws RemoteException;

	abstract class AsyncCallbackStub extends Binder implements AsyncCallback {
		/**
		 * Both sides must use the same token; enforceInterface rejects a transaction whose token
		 * differs.
		 */
		private static final String DESCRIPTOR = "com.mi.drariro.sdk.AsyncCallback";

		/**
		 * Codes start at FIRST_CALL_TRANSACTION and must keep the same order on both sides.
		 */
		public static final int TRANSACTION_onResponse = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public static final int TRANSACTION_onFailure = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public AsyncCallbackStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the same object when it is local, and otherwise a new
		 * proxy.
		 */
		public static AsyncCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof AsyncCallback))) {
				return ((AsyncCallback) iin);
			}
			return new AsyncCallbackProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		public static class AsyncCallbackProxy implements AsyncCallback {
			public IBinder mRemote;

			public AsyncCallbackProxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onResponse(PacketData response) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Writes 1 and then the packet, or 0 for null; onTransact reads this flag back
					// before deciding whether to unparcel anything.
					if ((response != null)) {
						_data.writeInt(1);
						response.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					boolean _status = mRemote.transact(AsyncCallbackStub.TRANSACTION_onResponse, _data, _reply, 0);
					// When the remote did not handle the code, the call goes to the default
					// implementation if one was set.
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().onResponse(response);
						return;
					}
					// Rethrows an exception that the remote side wrote into the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onFailure(ResponseException exception) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((exception != null)) {
						_data.writeInt(1);
						exception.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					boolean _status = mRemote.transact(AsyncCallbackStub.TRANSACTION_onFailure, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().onFailure(exception);
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public static AsyncCallback sDefaultImpl;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onResponse: {
				data.enforceInterface(DESCRIPTOR);
				PacketData _arg0;
				if ((0 != data.readInt())) {
					_arg0 = PacketData.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.onResponse(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onFailure: {
				data.enforceInterface(DESCRIPTOR);
				ResponseException _arg0;
				if ((0 != data.readInt())) {
					_arg0 = ResponseException.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.onFailure(_arg0);
				reply.writeNoException();
				return true;
			}
			default: {
				return super.onTransact(code, data, reply, flags);
			}
			}
		}

		/**
		 * Throws whenever a default is already stored, even when impl is null; otherwise a null
		 * impl is ignored and false is returned.
		 */
		public static boolean setDefaultImpl(AsyncCallback impl) {
			if ((AsyncCallbackProxy.sDefaultImpl != null)) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if ((impl != null)) {
				AsyncCallbackProxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static AsyncCallback getDefaultImpl() {
			return AsyncCallbackProxy.sDefaultImpl;
		}
	}
}
