package com.mi.drariro.ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.exception.ResponseException;

/** A callback that the link's service process calls in the client's process, through its binder. */
public interface ACallback extends IInterface {
    void onResponse(PacketData request, PacketData response) throws RemoteException;

    void onFailure(PacketData request, ResponseException exception) throws RemoteException;

    abstract class Stub extends Binder implements ACallback {
        private static final String DESCRIPTOR = "com.mi.drariro.ipc.callback.ACallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ACallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ACallback ? (ACallback) local : new Proxy(obj);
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
                    onResponse((PacketData) BinderCalls.arg(data), (PacketData) BinderCalls.arg(data));
                    break;
                case 1:
                    onFailure((PacketData) BinderCalls.arg(data), (ResponseException) BinderCalls.arg(data));
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            BinderCalls.reply(reply, null);
            return true;
        }

        private static class Proxy implements ACallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResponse(PacketData request, PacketData response) throws RemoteException {
                BinderCalls.call(remote, DESCRIPTOR, 0, request, response);
            }

            @Override
            public void onFailure(PacketData request, ResponseException exception) throws RemoteException {
                BinderCalls.call(remote, DESCRIPTOR, 1, request, exception);
            }
        }
    }
}
