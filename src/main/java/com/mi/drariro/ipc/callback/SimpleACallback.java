/*
 * Adapts an SDK SimpleCallback to the ACallback binder stub, so a remote response or failure
 * reaches the wrapped callback on the thread that delivered it.
 */
package com.mi.drariro.ipc.callback;

import android.os.RemoteException;

import com.mi.drariro.sdk.SimpleCallback;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.exception.ResponseException;

public class SimpleACallback extends ACallback.Stub {

    private final SimpleCallback mSimpleCallback;


    public SimpleACallback(SimpleCallback simpleCallback) {
        mSimpleCallback = simpleCallback;
    }

    @Override
    public void onResponse(PacketData req, PacketData resp) throws RemoteException {
        // A response is passed on only when the callback and both packets are non-null; otherwise
        // it is dropped without notice.
        if (mSimpleCallback != null && req != null && resp != null) {
            mSimpleCallback.onResponse(req, resp);
        }
    }

    @Override
    public void onFailure(PacketData req, ResponseException ex) throws RemoteException {
        // Failures are forwarded even when req or ex is null; only a null callback suppresses
        // them.
        if (mSimpleCallback != null) {
            mSimpleCallback.onFailure(req, ex);
        }
    }
}
