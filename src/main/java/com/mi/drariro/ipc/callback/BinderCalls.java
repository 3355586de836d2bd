package com.mi.drariro.ipc.callback;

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

    /** Makes the call on the remote binder; returns the result, or null for a void method. */
    public static Object call(IBinder remote, String descriptor, int method, Object... args) throws RemoteException {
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

    /** The next argument of a call that arrived. */
    public static Object arg(Parcel data) {
        return data.readValue(BinderCalls.class.getClassLoader());
    }

    /** Writes the result of a call that arrived. */
    public static void reply(Parcel reply, Object result) {
        reply.writeNoException();
        reply.writeValue(result);
    }
}
