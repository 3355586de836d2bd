/*
 * Binder interface for the result of an asynchronous send, with two outcomes. onResponse (call
 * number 0) carries the request and its reply; onFailure (call number 1) carries the request and
 * the exception. Stub runs on the receiving side and dispatches by number, and Proxy sends from
 * the other side. Both sides must keep these numbers, the descriptor and the argument order the
 * same.
 */
package com.mi.drariro.ipc.callback;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.exception.ResponseException;

/** A callback that the link's service process calls in the client's process, through its binder. */
public interface ACallback extends IInterface {
    /**
     * Both outcomes pass the request packet first, so the receiver gets the request back together
     * with its result.
     */
    void onResponse(PacketData request, PacketData response) throws RemoteException;

    void onFailure(PacketData request, ResponseException exception) throws RemoteException;

    abstract class Stub extends BinderCalls.Receiver implements ACallback {
        private static final String DESCRIPTOR = "com.mi.drariro.ipc.callback.ACallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        /**
         * A null binder gives null, a same-process binder returns the implementation itself, and
         * any other binder gets a new Proxy.
         */
        public static ACallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ACallback ? (ACallback) local : new Proxy(obj);
        }

        @Override
        protected Object dispatch(int method, Parcel data) throws RemoteException {
            switch (method) {
                case 0:
                    // Java evaluates arguments left to right, so the request is read before the
                    // response, the same order Proxy.onResponse passes them.
                    onResponse((PacketData) BinderCalls.arg(data), (PacketData) BinderCalls.arg(data));
                    return null;
                case 1:
                    onFailure((PacketData) BinderCalls.arg(data), (ResponseException) BinderCalls.arg(data));
                    return null;
                default:
                    // An unknown number throws instead of being ignored.
                    throw new IllegalArgumentException("no method " + method);
            }
        }

        private static class Proxy extends BinderCalls.Sender implements ACallback {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public void onResponse(PacketData request, PacketData response) throws RemoteException {
                // Number 0 here must match case 0 in dispatch, and 1 below must match case 1.
                call(0, request, response);
            }

            @Override
            public void onFailure(PacketData request, ResponseException exception) throws RemoteException {
                call(1, request, exception);
            }
        }
    }
}
