package com.mi.drariro.ipc.callback;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;


/** A callback that the link's service process calls in the client's process, through its binder. */
public interface ConnectStatusCallback extends IInterface {
    void onConnecting(int type, boolean isWaitingConnect) throws RemoteException;

    void onConnected(int type) throws RemoteException;

    void onDisconnected(boolean isActive, int errno, String errMsg) throws RemoteException;

    abstract class Stub extends BinderCalls.Receiver implements ConnectStatusCallback {
        private static final String DESCRIPTOR = "com.mi.drariro.ipc.callback.ConnectStatusCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static ConnectStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ConnectStatusCallback ? (ConnectStatusCallback) local : new Proxy(obj);
        }

        @Override
        protected Object dispatch(int method, Parcel data) throws RemoteException {
            switch (method) {
                case 0:
                    onConnecting((Integer) BinderCalls.arg(data), (Boolean) BinderCalls.arg(data));
                    return null;
                case 1:
                    onConnected((Integer) BinderCalls.arg(data));
                    return null;
                case 2:
                    onDisconnected((Boolean) BinderCalls.arg(data), (Integer) BinderCalls.arg(data), (String) BinderCalls.arg(data));
                    return null;
                default:
                    throw new IllegalArgumentException("no method " + method);
            }
        }

        private static class Proxy extends BinderCalls.Sender implements ConnectStatusCallback {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public void onConnecting(int type, boolean isWaitingConnect) throws RemoteException {
                call(0, type, isWaitingConnect);
            }

            @Override
            public void onConnected(int type) throws RemoteException {
                call(1, type);
            }

            @Override
            public void onDisconnected(boolean isActive, int errno, String errMsg) throws RemoteException {
                call(2, isActive, errno, errMsg);
            }
        }
    }
}
