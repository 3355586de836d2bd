/*
 * Per-connection call bookkeeping: calls are handed over for sending and reported when finished,
 * and each connection gets its own event listener.
 */
package com.mi.drariro.core.connection;

public interface ICoreCallDispatcher
{

    void send(ICoreConnection connection, RealLinkCall call);

    void finish(ICoreConnection connection, RealLinkCall call);

    void setOnCallEventListener(ICoreConnection connection, OnCallEventListener listener);

}
