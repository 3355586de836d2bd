/*
 * Contract for starting I/O on a connection with its input and output streams, and stopping it
 * with a force flag and a cause.
 */
package com.mi.drariro.core.connection.io;

import com.mi.drariro.core.connection.BaseCoreConnection;
import com.mi.drariro.core.exception.CoreException;

import java.io.InputStream;
import java.io.OutputStream;

public interface ICoreIOController {
    void startListen(BaseCoreConnection connection, InputStream in, OutputStream out);

    void stopListen(BaseCoreConnection connection, boolean force, CoreException cause);
}
