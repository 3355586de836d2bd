package com.mi.drariro.ipc.callback;

import android.os.RemoteException;

import com.mi.drariro.sdk.Call;
import com.mi.drariro.sdk.Callback;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.exception.ResponseException;

/** Hands an asynchronous call's outcome back to the process that asked, with its request. */
public class AsyncIpcCallback implements Callback {
    private final ACallback callback;

    public AsyncIpcCallback(ACallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call call, PacketData response) {
        try {
            callback.onResponse(call.request(), response);
        } catch (RemoteException callerGone) {
        }
    }

    @Override
    public void onFailure(Call call, ResponseException exception) {
        try {
            callback.onFailure(call.request(), exception);
        } catch (RemoteException callerGone) {
        }
    }
}
