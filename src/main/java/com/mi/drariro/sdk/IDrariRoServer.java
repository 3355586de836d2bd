/*
 * Defines the Binder interface for sending a PacketData to a server process, either waiting for a
 * reply packet or passing an AsyncCallback that receives the answer later. The proxy writes the
 * interface token, a 1 or 0 presence flag and the packet. It then calls transact with flags 0, so
 * the caller blocks until the reply, and reads any remote exception before the result. The stub
 * reverses each step in onTransact and calls the local implementation. A static default
 * implementation, set at most once, handles calls that the remote reports as unhandled.
 */
package com.mi.drariro.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.drariro.sdk.aidl.PacketData;

public interface IDrariRoServer extends IInterface {
	/**
	 * sendSync
	 *
	 * @param setting PacketData
	 * @return PacketData
	 * @throws RemoteException RemoteException
	 */
	PacketData sendSync(PacketData setting) throws RemoteException;

	/**
	 * sendAsync
	 *
	 * @param setting  PacketData
	 * @param callback AsyncCallback
	 * @throws RemoteException RemoteException
	 */
	void sendAsync(PacketData setting, AsyncCallback callback) throws RemoteException;

	abstract class IDrariRoServerStub extends Binder implements IDrariRoServer {
		private static final String DESCRIPTOR = "com.mi.drariro.sdk.IDrariRoServer";

		public static final int TRANSACTION_sendSync = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public static final int TRANSACTION_sendAsync = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public IDrariRoServerStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local object when the server lives in this process,
		 * and otherwise a proxy that forwards each call over transact.
		 */
		public static IDrariRoServer asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDrariRoServer))) {
				return ((IDrariRoServer) iin);
			}
			return new IDrariRoServerProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		public static class IDrariRoServerProxy implements IDrariRoServer {
			public IBinder mRemote;

			public IDrariRoServerProxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public PacketData sendSync(PacketData setting) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				PacketData _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((setting != null)) {
						_data.writeInt(1);
						setting.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					boolean _status = mRemote.transact(IDrariRoServerStub.TRANSACTION_sendSync, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().sendSync(setting);
					}
					_reply.readException();
					// The reply mirrors the request: a flag of 0 means the server returned null.
					if ((0 != _reply.readInt())) {
						_result = PacketData.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void sendAsync(PacketData setting, AsyncCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((setting != null)) {
						_data.writeInt(1);
						setting.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// The callback travels as a binder object; a null callback is written as a
					// null binder.
					_data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
					boolean _status = mRemote.transact(IDrariRoServerStub.TRANSACTION_sendAsync, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().sendAsync(setting, callback);
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public static IDrariRoServer sDefaultImpl;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_sendSync: {
				data.enforceInterface(DESCRIPTOR);
				PacketData _arg0;
				if ((0 != data.readInt())) {
					_arg0 = PacketData.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				// Runs on a Binder thread in the server process. writeNoException must come before
				// the result because the proxy calls readException before reading it.
				PacketData _result = this.sendSync(_arg0);
				reply.writeNoException();
				if ((_result != null)) {
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE tells the packet's writeToParcel that it is
					// writing a return value.
					_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_sendAsync: {
				data.enforceInterface(DESCRIPTOR);
				PacketData _arg0;
				if ((0 != data.readInt())) {
					_arg0 = PacketData.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				AsyncCallback _arg1;
				// Wraps the received binder so the server can call onResponse or onFailure back in
				// the client; a callback from the same process is used directly.
				_arg1 = AsyncCallback.AsyncCallbackStub.asInterface(data.readStrongBinder());
				this.sendAsync(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			// Other codes go to Binder.onTransact, which handles standard codes and returns false
			// for the rest.
			default: {
				return super.onTransact(code, data, reply, flags);
			}
			}
		}

		/**
		 * Throws if a default is already set; a null impl stores nothing and returns false.
		 */
		public static boolean setDefaultImpl(IDrariRoServer impl) {
			if ((IDrariRoServerProxy.sDefaultImpl != null)) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if ((impl != null)) {
				IDrariRoServerProxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static IDrariRoServer getDefaultImpl() {
			return IDrariRoServerProxy.sDefaultImpl;
		}
	}
}
