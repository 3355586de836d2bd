/*
 * Connection lifecycle callbacks that each say whether the change is part of a reconnect; the
 * failure and disconnect callbacks carry the causing CoreException.
 */
package com.mi.drariro.core.connection;

import com.mi.drariro.core.exception.CoreException;

public interface OnConnectionStateListener
{

    void onConnecting(boolean isReconnect);

    void onConnectFailed(boolean isReconnect, CoreException silenceError);

    void onConnected(boolean isReconnect, String remoteAddress);

    void onDisconnecting(boolean isReconnect, CoreException silenceError);

    void onDisconnected(boolean isReconnect, CoreException silenceError);
}
