package com.mi.drariro.core.connection;

import com.mi.drariro.core.exception.CoreException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The type Core connection.
 */
public interface ICoreConnection {

    /**
     * The constant NONE.
     */
    int NONE = 0;
    /**
     * The constant CONNECTING.
     */
    int CONNECTING = 1;

    /**
     * The constant CONNECTED.
     */
    int CONNECTED = 2;
    /**
     * The constant DISCONNECTING.
     */
    int DISCONNECTING = 3;

    /**
     * The constant DISCONNECTED.
     */
    int DISCONNECTED = 4;
    /**
     * The constant CONNECT_FAILED.
     */
    int CONNECT_FAILED = 5;

    /**
     * Connect.
     *
     * @param isReconnect the is reconnect
     */
    void connect(boolean isReconnect);

    /**
     * Connect.
     *  @param isReconnect the is reconnect
     * @param connTimeout     the conn timeout
     */
    void connect(boolean isReconnect, int connTimeout);

    /**
     * Disconnect.
     *
     * @param reconnect    the reconnect
     * @param silenceError the silence error
     */
    void disconnect(boolean reconnect, CoreException silenceError);

    /**
     * Notify channel dead.
     *
     * @param channelException the channel exception
     */
    void notifyChannelDead(CoreException channelException);

    /**
     * Gets call dispatcher.
     *
     * @return the call dispatcher
     */
    ICoreCallDispatcher getCallDispatcher();

    /**
     * Sets on connection changed listener.
     *
     * @param listener the listener
     */
//Listener And Callback
    void setOnConnectionChangedListener(OnConnectionChangedListener listener);

    /**
     * Sets on connection state listener.
     *
     * @param listener the listener
     */
    void setOnConnectionStateListener(OnConnectionStateListener listener);

    /**
     * Gets current state.
     *
     * @return the current state
     */
    @ConnectionState
    int getCurrentState();

    /**
     * Is connected boolean.
     *
     * @return the boolean
     */
    boolean isConnected();

    /**
     * Reports that a connect attempt is starting; isReconnect separates a first connect from a
     * reconnect.
     */
    void notifyConnecting(boolean isReconnect);
    /**
     * Wait for connect boolean.
     *
     * @param timeoutMillis the timeout millis
     * @return the boolean
     */
    boolean waitForConnect(int timeoutMillis);

    /**
     * Tells whether the connection was closed on request rather than lost through a channel error.
     */
    boolean isDisconnectedProactive();

    /**
     * The @interface ConnectionState.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ConnectionState {

    }
}
