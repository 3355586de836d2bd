package com.mi.drariro.ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;



/** A callback that the link's service process calls in the client's process, through its binder. */
public interface ConnectStatusCallback extends IInterface {
    void onConnecting(int type, boolean isWaitingConnect) throws RemoteException;

    void onConnected(int type) throws RemoteException;

    void onDisconnected(boolean isActive, int errno, String errMsg) throws RemoteException;

    abstract class Stub extends Binder implements ConnectStatusCallback {
        private static final String DESCRIPTOR = "com.mi.drariro.ipc.callback.ConnectStatusCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ConnectStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ConnectStatusCallback ? (ConnectStatusCallback) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    onConnecting((Integer) BinderCalls.arg(data), (Boolean) BinderCalls.arg(data));
                    break;
                case 1:
                    onConnected((Integer) BinderCalls.arg(data));
                    break;
                case 2:
                    onDisconnected((Boolean) BinderCalls.arg(data), (Integer) BinderCalls.arg(data), (String) BinderCalls.arg(data));
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            BinderCalls.reply(reply, null);
            return true;
        }

        private static class Proxy implements ConnectStatusCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onConnecting(int type, boolean isWaitingConnect) throws RemoteException {
                BinderCalls.call(remote, DESCRIPTOR, 0, type, isWaitingConnect);
            }

            @Override
            public void onConnected(int type) throws RemoteException {
                BinderCalls.call(remote, DESCRIPTOR, 1, type);
            }

            @Override
            public void onDisconnected(boolean isActive, int errno, String errMsg) throws RemoteException {
                BinderCalls.call(remote, DESCRIPTOR, 2, isActive, errno, errMsg);
            }
        }
    }
}
