package com.mi.drariro.core.connection;

import java.net.Socket;

/**
 * Supplies sockets so each connection can create its own socket.
 */
public interface ICoreSocketFactory
{
    /**
     * Creates a socket object
     *
     * @return the created socket (or subclass) object
     * @throws Exception if there is an initialization error
     */
    Socket createSocket() throws Exception;
}
