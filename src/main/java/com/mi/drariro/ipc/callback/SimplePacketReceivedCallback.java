/*
 * Passes packets from the PacketReceivedCallback binder stub straight to an
 * OnPacketReceivedListener, on the calling thread.
 */
package com.mi.drariro.ipc.callback;

import android.os.RemoteException;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnPacketReceivedListener;

public class SimplePacketReceivedCallback extends PacketReceivedCallback.Stub {

    private final OnPacketReceivedListener mPacketReceivedListener;


    public SimplePacketReceivedCallback(OnPacketReceivedListener packetReceivedListener) {
        mPacketReceivedListener = packetReceivedListener;
    }


    @Override
    public void onPacketReceived(PacketData data) throws RemoteException {
        // Null packets and a null listener are both skipped, so the listener only ever sees
        // non-null data.
        if (mPacketReceivedListener != null && data != null) {
            mPacketReceivedListener.onPacketReceived(data);
        }
    }
}
