package com.mi.drariro.core.connection;

/**
 * Receives state changes as the int constants declared in ICoreConnection.
 */
public interface OnConnectionChangedListener
{
    /**
     * Connection state changed.
     *
     * @param state the state
     */
    void onConnectionStateChanged(int state);
}
