/*
 * A Runnable that tells each non-null state listener of the client that it is disconnecting,
 * forwarding the manual flag and the exception unchanged; unlike the other notifiers, it does not
 * touch the status listener list.
 */
package com.mi.drariro.sdk;

import com.mi.drariro.sdk.callback.OnConnectStateListener;

import java.io.IOException;

/**
 * Notifies all registered state listeners that the client is disconnecting.
 */
public class DisconnectingNotifier implements Runnable
{
    public final DrariRoClient2 client;
    public final boolean manual;
    public final IOException exception;

    public DisconnectingNotifier(DrariRoClient2 client, boolean manual, IOException exception) {
        this.client = client;
        this.manual = manual;
        this.exception = exception;
    }

    @Override
    public void run() {
        for (OnConnectStateListener listener : client.connectStateListeners)
        {
            if (listener != null)
            {
                listener.onDisconnecting(manual, exception);
            }
        }
    }
}
