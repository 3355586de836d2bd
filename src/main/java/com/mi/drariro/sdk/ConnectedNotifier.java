/*
 * A Runnable that tells each non-null state listener, and then each non-null status listener, of
 * the client that it has connected, passing the same state value to both kinds unchanged.
 */
package com.mi.drariro.sdk;

import com.mi.drariro.sdk.callback.OnConnectStateListener;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;

/**
 * Notifies all registered listeners that the client has connected.
 */
public class ConnectedNotifier implements Runnable
{
    public final DrariRoClient2 client;
    public final int state;

    public ConnectedNotifier(DrariRoClient2 client, int state) {
        this.client = client;
        this.state = state;
    }

    @Override
    public void run() {
        for (OnConnectStateListener listener : client.connectStateListeners)
        {
            if (listener != null)
            {
                listener.onConnected(state);
            }
        }

        for (OnConnectStatusListener l : client.connectStatusListeners)
        {
            // Null entries are skipped rather than stopping the loop.
            if (l != null)
                l.onConnected(state);
        }
    }
}
