/*
 * A Runnable that reports a disconnect to the client's state listeners and then its status
 * listeners, carrying the manual flag and the causing exception. State listeners receive the
 * exception as is. Status listeners receive an error code and message derived from it.
 */
package com.mi.drariro.sdk;

import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.sdk.callback.OnConnectStateListener;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.consts.DrariRoConsts;

import java.io.IOException;

/**
 * Notifies all registered listeners that the client has disconnected.
 */
public class DisconnectedNotifier implements Runnable
{
    public final DrariRoClient2 client;
    public final boolean manual;
    public final IOException exception;

    public DisconnectedNotifier(DrariRoClient2 client, boolean manual, IOException exception) {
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
                listener.onDisconnected(manual, exception);
            }
        }

        for (OnConnectStatusListener l : client.connectStatusListeners)
        {
            if (l != null)
            {
                // A CoreException supplies its own code and message; any other exception, or null,
                // maps to CODE_CONNECT_ERROR with a fixed text, unlike the connect-failed path,
                // which uses CODE_CONNECT_FAILED.
                if (exception instanceof CoreException)
                {
                    CoreException ce = (CoreException) exception;
                    l.onDisconnected(manual, ce.getErrorCode(), ce.getMessage());
                }
                else
                {
                    l.onDisconnected(manual, DrariRoConsts.CODE_CONNECT_ERROR, "connect error");
                }
            }
        }
    }
}
