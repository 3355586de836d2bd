package com.mi.drariro.ipc.callback;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.drariro.sdk.aidl.PacketData;

/** A callback that the link's service process calls in the client's process, through its binder. */
public interface PacketReceivedCallback extends IInterface {
    void onPacketReceived(PacketData data) throws RemoteException;

    abstract class Stub extends BinderCalls.Receiver implements PacketReceivedCallback {
        private static final String DESCRIPTOR = "com.mi.drariro.ipc.callback.PacketReceivedCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static PacketReceivedCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof PacketReceivedCallback ? (PacketReceivedCallback) local : new Proxy(obj);
        }

        @Override
        protected Object dispatch(int method, Parcel data) throws RemoteException {
            switch (method) {
                case 0:
                    onPacketReceived((PacketData) BinderCalls.arg(data));
                    return null;
                default:
                    throw new IllegalArgumentException("no method " + method);
            }
        }

        private static class Proxy extends BinderCalls.Sender implements PacketReceivedCallback {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public void onPacketReceived(PacketData data) throws RemoteException {
                call(0, data);
            }
        }
    }
}
