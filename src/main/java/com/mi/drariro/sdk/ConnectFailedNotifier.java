/*
 * A Runnable that reports a failed connection attempt to both listener lists of the given client,
 * state listeners first and then status listeners. State listeners get the raw exception. Status
 * listeners get it turned into an error code and message, with manual always passed as false.
 */
package com.mi.drariro.sdk;

import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.sdk.callback.OnConnectStateListener;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.consts.DrariRoConsts;

import java.io.IOException;

/**
 * Notifies all registered listeners that connecting has failed.
 */
public class ConnectFailedNotifier implements Runnable
{
    public final DrariRoClient2 client;
    public final IOException exception;

    public ConnectFailedNotifier(DrariRoClient2 client, IOException exception) {
        this.client = client;
        this.exception = exception;
    }

    @Override
    public void run() {
        for (OnConnectStateListener listener : client.connectStateListeners)
        {
            if (listener != null)
            {
                listener.onConnectFailed(exception);
            }
        }

        for (OnConnectStatusListener l : client.connectStatusListeners)
        {
            if (l != null)
            {
                // A CoreException supplies its own error code and message; any other exception, or
                // a null one, falls back to CODE_CONNECT_FAILED with a fixed text.
                if (exception instanceof CoreException)
                {
                    CoreException ce = (CoreException) exception;
                    l.onDisconnected(false, ce.getErrorCode(), ce.getMessage());
                }
                else
                {
                    l.onDisconnected(false, DrariRoConsts.CODE_CONNECT_FAILED, "connect failed.");
                }
            }
        }
    }
}
