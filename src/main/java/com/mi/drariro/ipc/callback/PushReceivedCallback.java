/*
 * Defines a binder interface with one call, onPushReceived, that carries a PacketData across
 * processes. Stub is the receiving side: asInterface hands back the local object when the binder
 * lives in this process and otherwise wraps the binder in a Proxy. Proxy.onPushReceived writes the
 * interface token and the packet into a Parcel and transacts code 1. Stub.onTransact reads that
 * Parcel back in the same order and calls the subclass's onPushReceived. A process-wide default
 * implementation, set once through setDefaultImpl, takes calls that the remote side does not
 * handle.
 */
package com.mi.drariro.ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.drariro.sdk.aidl.PacketData;

public interface PushReceivedCallback extends IInterface {
    void onPushReceived(PacketData packetData) throws RemoteException;

    abstract class Stub extends Binder implements PushReceivedCallback {
        private static final String DESCRIPTOR = "com.mi.drariro.ipc.callback.PushReceivedCallback";
        /**
         * Transaction code for onPushReceived. Proxy sends the literal 1 and onTransact matches
         * case 1, so the two values must stay equal.
         */
        static final int TRANSACTION_onPushReceived = 1;

        private static class Proxy implements PushReceivedCallback {
            /**
             * Shared by all proxies and set only through Stub.setDefaultImpl, at most once.
             */
            public static PushReceivedCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onPushReceived(PacketData packetData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A leading int tells the reader whether a packet follows: 1 means the
                    // packet's fields come next, and 0 stands for null, so onTransact knows
                    // whether to call CREATOR.
                    if (packetData != null) {
                        _data.writeInt(1);
                        packetData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // When transact returns true, or no default is set, the reply is checked for
                    // an exception thrown on the remote side. Only a false return with a default
                    // set sends the call to the default implementation in this process.
                    if (this.mRemote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onPushReceived(packetData);
                } finally {
                    // Both parcels are released on every path, including when a RemoteException is
                    // thrown.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }


        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object directly, without a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static PushReceivedCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process, or a local interface under this descriptor that is
            // not a PushReceivedCallback, gets a Proxy.
            if (iin == null || !(iin instanceof PushReceivedCallback)) {
                return new Proxy(obj);
            }
            return (PushReceivedCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            PacketData _arg0;
            switch (code) {
                case 1:
                    // Checks the token that Proxy wrote before any packet field is read.
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg0 = (PacketData) PacketData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onPushReceived(_arg0);
                    reply.writeNoException();
                    return true;
                // Interface query: the reply carries only the descriptor string.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Once a default is stored, any further call throws, even with null. Before that, null
         * returns false and stores nothing.
         */
        public static boolean setDefaultImpl(PushReceivedCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static PushReceivedCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Implementation that does nothing and has no binder.
     */
    class Default implements PushReceivedCallback {
        @Override
        public void onPushReceived(PacketData packetData) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
