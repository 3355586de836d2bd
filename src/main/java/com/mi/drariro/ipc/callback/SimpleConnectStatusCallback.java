/*
 * Receives connection state changes through the ConnectStatusCallback binder stub and relays each
 * one to an OnConnectStatusListener. Every method wraps its call in a Runnable passed to
 * DrariRoUtils.runOnUI, so the listener runs wherever that helper schedules it rather than
 * directly on the thread that delivered the binder call.
 */
package com.mi.drariro.ipc.callback;

import android.os.RemoteException;

import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.utils.DrariRoUtils;

public class SimpleConnectStatusCallback extends ConnectStatusCallback.Stub {

    /**
     * May be null. Each Runnable checks it before calling, so a null listener turns every event
     * into a no-op.
     */
    private final OnConnectStatusListener mListener;


    public SimpleConnectStatusCallback(OnConnectStatusListener listener) {
        mListener = listener;
    }

    @Override
    public void onConnecting(final int type, final boolean isWaitingConnect) throws RemoteException {
        // The parameters are final so the Runnable can capture them; their values are fixed when
        // the call arrives, not when the Runnable runs.
        DrariRoUtils.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onConnecting(type, isWaitingConnect);
                }
            }
        });
    }

    @Override
    public void onConnected(final int type) throws RemoteException {
        DrariRoUtils.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onConnected(type);
                }
            }
        });
    }

    @Override
    public void onDisconnected(final boolean isActive, final int errno, final String errorMsg) throws RemoteException {
        // isActive, errno and errorMsg reach the listener unchanged.
        DrariRoUtils.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDisconnected(isActive, errno, errorMsg);
                }
            }
        });
    }
}
