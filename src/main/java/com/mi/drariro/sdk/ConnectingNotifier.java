/*
 * A Runnable that announces a connection in progress to the client's state listeners and then its
 * status listeners, logging the current thread between the two loops.
 */
package com.mi.drariro.sdk;

import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.callback.OnConnectStateListener;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;

/**
 * Notifies all registered listeners that the client is connecting.
 */
public class ConnectingNotifier implements Runnable
{
    public final DrariRoClient2 client;

    public ConnectingNotifier(DrariRoClient2 client) {
        this.client = client;
    }

    @Override
    public void run() {
        for (OnConnectStateListener listener : client.connectStateListeners)
        {
            if (listener != null)
            {
                // Passes 1 when client.isOnline() is true and 2 otherwise, re-evaluated for each
                // listener.
                listener.onConnecting(client.isOnline() ? 1 : 2);
            }
        }

        DrariRoLog.get(client.getId()).i("ProxyDrariRoClient", "notifyOnConnecting...current thread:" + Thread.currentThread());
        for (OnConnectStatusListener l : client.connectStatusListeners)
        {
            // Status listeners get the same 1-or-2 value plus a second argument that is always
            // false here.
            if (l != null)
                l.onConnecting(client.isOnline() ? 1 : 2, false);
        }
    }
}
