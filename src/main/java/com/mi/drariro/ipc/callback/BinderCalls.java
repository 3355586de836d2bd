package com.mi.drariro.ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The transport of this library's binder interfaces: a call is its method's number and its
 * arguments, each written as a Parcel value (a binder interface as its binder); the reply is the
 * result, written the same way.
 */
public final class BinderCalls {
    private BinderCalls() {
    }

    /** The next argument of a call that arrived. */
    public static Object arg(Parcel data) {
        return data.readValue(BinderCalls.class.getClassLoader());
    }

    /** The side that receives the calls: each one runs through {@link #dispatch}. */
    public abstract static class Receiver extends Binder implements IInterface {
        private final String descriptor;

        protected Receiver(String descriptor) {
            this.descriptor = descriptor;
            attachInterface(this, descriptor);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(descriptor);
            Object result = dispatch(code - FIRST_CALL_TRANSACTION, data);
            reply.writeNoException();
            reply.writeValue(result);
            return true;
        }

        /** Runs method number method with the arguments in data; returns its result, or null. */
        protected abstract Object dispatch(int method, Parcel data) throws RemoteException;
    }

    /** The side that makes the calls, on the remote binder. */
    public abstract static class Sender implements IInterface {
        private final IBinder remote;
        private final String descriptor;

        protected Sender(IBinder remote, String descriptor) {
            this.remote = remote;
            this.descriptor = descriptor;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        /** Makes the call; returns the result, or null for a void method. */
        protected Object call(int method, Object... args) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(descriptor);
                for (Object arg : args) {
                    data.writeValue(arg instanceof IInterface ? ((IInterface) arg).asBinder() : arg);
                }
                remote.transact(IBinder.FIRST_CALL_TRANSACTION + method, data, reply, 0);
                reply.readException();
                return reply.readValue(BinderCalls.class.getClassLoader());
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
