/*
 * Tracks a connection's lifecycle as an integer state and forwards each transition to two optional
 * listeners. Each notify method first stores the new state, then passes the numeric code to the
 * change listener, then calls the matching method on the state listener. The thread flag and any
 * exception are passed along to that state listener. No transition order is enforced; any notify
 * method can be called from any state.
 */
package com.mi.drariro.core.connection;

import com.mi.drariro.core.exception.CoreException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ICoreConnection的基础实现类.
 */
public abstract class BaseCoreConnection implements ICoreConnection {
    /**
     * Public and non-final, so getConnectionOptions and getId reflect any later reassignment of
     * this field.
     */
    public CoreConnectionOptions         mConnectionOptions;
    private OnConnectionChangedListener   mOnConnectionChangedListener;
    private OnConnectionStateListener mOnConnectionStateListener;

    /**
     * Starts at 0, which is outside the 1 to 5 codes, so a connection that was never notified
     * reports 0.
     */
    private final AtomicInteger mCurrentState = new AtomicInteger(0);

    public BaseCoreConnection(CoreConnectionOptions connectionOptions) {
        mConnectionOptions = connectionOptions;
    }

    public CoreConnectionOptions getConnectionOptions() {
        return mConnectionOptions;
    }

    @Override
    public int getCurrentState() {
        return mCurrentState.get();
    }

    public int getId() {
        return mConnectionOptions.getId();
    }

    // States: 1 connecting, 2 connected, 3 disconnecting, 4 disconnected, 5 connect failed.
    public void notifyConnectFailed(boolean isMainThread, CoreException exception) {
        // The state is stored before any listener runs, so a listener calling getCurrentState
        // already sees 5.
        setCurrentState(5);

        // Each listener is read into a local once, so the null check and the call use the same
        // object even if it is replaced meanwhile.
        OnConnectionChangedListener changedListener = mOnConnectionChangedListener;
        if (changedListener != null) {
            changedListener.onConnectionStateChanged(5);
        }

        OnConnectionStateListener stateListener = mOnConnectionStateListener;
        if (stateListener != null) {
            stateListener.onConnectFailed(isMainThread, exception);
        }
    }

    public void notifyConnected(boolean isMainThread, String ip) {
        // Only the state listener receives the ip; the change listener sees just the code 2.
        setCurrentState(2);

        OnConnectionChangedListener changedListener = mOnConnectionChangedListener;
        if (changedListener != null) {
            changedListener.onConnectionStateChanged(2);
        }

        OnConnectionStateListener stateListener = mOnConnectionStateListener;
        if (stateListener != null) {
            stateListener.onConnected(isMainThread, ip);
        }
    }

    @Override
    public void notifyConnecting(boolean isMainThread) {
        setCurrentState(1);

        OnConnectionChangedListener changedListener = mOnConnectionChangedListener;
        if (changedListener != null) {
            changedListener.onConnectionStateChanged(1);
        }

        OnConnectionStateListener stateListener = mOnConnectionStateListener;
        if (stateListener != null) {
            stateListener.onConnecting(isMainThread);
        }
    }

    public void notifyDisconnected(boolean isMainThread, CoreException exception) {
        setCurrentState(4);

        OnConnectionChangedListener changedListener = mOnConnectionChangedListener;
        if (changedListener != null) {
            changedListener.onConnectionStateChanged(4);
        }

        OnConnectionStateListener stateListener = mOnConnectionStateListener;
        if (stateListener != null) {
            stateListener.onDisconnected(isMainThread, exception);
        }
    }

    public void notifyDisconnecting(boolean isMainThread, CoreException exception) {
        setCurrentState(3);

        OnConnectionChangedListener changedListener = mOnConnectionChangedListener;
        if (changedListener != null) {
            changedListener.onConnectionStateChanged(3);
        }

        OnConnectionStateListener stateListener = mOnConnectionStateListener;
        if (stateListener != null) {
            stateListener.onDisconnecting(isMainThread, exception);
        }
    }

    /**
     * Stores the value directly without notifying either listener; the previous state returned by
     * getAndSet is discarded.
     */
    public void setCurrentState(int currentState) {
        mCurrentState.getAndSet(currentState);
    }

    @Override
    public void setOnConnectionChangedListener(OnConnectionChangedListener connectionChangedListener) {
        // Only one listener of each kind is kept; a new one replaces the old, and null disables
        // that kind of notification.
        mOnConnectionChangedListener = connectionChangedListener;
    }

    @Override
    public void setOnConnectionStateListener(OnConnectionStateListener connectionStateListener) {
        mOnConnectionStateListener = connectionStateListener;
    }
}
