package com.mi.drariro.ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.drariro.sdk.data.LoginStatus;

/** A callback that the link's service process calls in the client's process, through its binder. */
public interface LoginStatusCallback extends IInterface {
    void onLoginStatusChanged(LoginStatus status) throws RemoteException;

    abstract class Stub extends Binder implements LoginStatusCallback {
        private static final String DESCRIPTOR = "com.mi.drariro.ipc.callback.LoginStatusCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static LoginStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof LoginStatusCallback ? (LoginStatusCallback) local : new Proxy(obj);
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
                    onLoginStatusChanged((LoginStatus) BinderCalls.arg(data));
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            BinderCalls.reply(reply, null);
            return true;
        }

        private static class Proxy implements LoginStatusCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onLoginStatusChanged(LoginStatus status) throws RemoteException {
                BinderCalls.call(remote, DESCRIPTOR, 0, status);
            }
        }
    }
}
