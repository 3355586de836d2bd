/*
 * Forwards pushes from PushReceivedCallback.Stub to an OnPushReceivedListener, directly on the
 * thread that delivered the call.
 */
package com.mi.drariro.ipc.callback;

import android.os.RemoteException;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnPushReceivedListener;

public class SimplePushReceivedCallback extends PushReceivedCallback.Stub {
    private final OnPushReceivedListener mListener;

    public SimplePushReceivedCallback(OnPushReceivedListener listener) {
        mListener = listener;
    }

    @Override
    public void onPushReceived(PacketData data) throws RemoteException {
        // A null packet, such as one sent with the flag int 0, is dropped before it reaches the
        // listener.
        if (mListener != null && data != null) {
            mListener.onPushReceived(data);
        }
    }
}
