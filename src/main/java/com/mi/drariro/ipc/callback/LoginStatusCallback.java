package com.mi.drariro.ipc.callback;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.drariro.sdk.data.LoginStatus;

/** A callback that the link's service process calls in the client's process, through its binder. */
public interface LoginStatusCallback extends IInterface {
    void onLoginStatusChanged(LoginStatus status) throws RemoteException;

    abstract class Stub extends BinderCalls.Receiver implements LoginStatusCallback {
        private static final String DESCRIPTOR = "com.mi.drariro.ipc.callback.LoginStatusCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static LoginStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof LoginStatusCallback ? (LoginStatusCallback) local : new Proxy(obj);
        }

        @Override
        protected Object dispatch(int method, Parcel data) throws RemoteException {
            switch (method) {
                case 0:
                    onLoginStatusChanged((LoginStatus) BinderCalls.arg(data));
                    return null;
                default:
                    throw new IllegalArgumentException("no method " + method);
            }
        }

        private static class Proxy extends BinderCalls.Sender implements LoginStatusCallback {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public void onLoginStatusChanged(LoginStatus status) throws RemoteException {
                call(0, status);
            }
        }
    }
}
