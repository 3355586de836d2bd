/*
 * Base for receiver threads that read a connection's input stream on their own loop thread, with
 * the stream closed once the loop ends. The constructor checks the options before anything runs:
 * it needs a reader protocol with a positive header length, a positive read block size and a
 * positive body size cap, and throws a RuntimeException otherwise.
 */
package com.mi.drariro.core.connection.io;

import com.mi.drariro.core.connection.BaseCoreConnection;
import com.mi.drariro.core.connection.CoreConnectionOptions;
import com.mi.drariro.core.connection.ICoreReaderDispatcher;
import com.mi.drariro.core.connection.IReaderProtocol;

import java.io.InputStream;

public class BaseCoreReceiver extends BaseLoopThread {

    public final int id;

    public final BaseCoreConnection connection;

    public final InputStream inputStream;

    public final ICoreReaderDispatcher dispatcher;

    public final IReaderProtocol headerProtocol;

    /**
     * Size in bytes of each block read from the stream; CoreReceiver allocates one block of this
     * size per loop turn.
     */
    public final int readPackageBytesLength;

    /**
     * Upper bound, in megabytes, on a single body; larger bodies are reported as failed and
     * skipped.
     */
    public final int maxReadDataMB;

    public BaseCoreReceiver(int index, BaseCoreConnection connection, InputStream inputStream, CoreConnectionOptions options, ICoreReaderDispatcher dispatcher) {
        super("core-receiver-" + index);
        this.connection = connection;
        // Null options still end in the exception below, because headerProtocol is then null.
        this.id = options == null ? 0 : options.getId();
        this.inputStream = inputStream;
        this.dispatcher = dispatcher;
        headerProtocol = options == null ? null : options.getReaderProtocol();
        if (headerProtocol == null) {
            throw new RuntimeException("Please set ReaderProtocol first.");
        }

        if (headerProtocol.getHeaderLength() <= 0) {
            throw new RuntimeException("Please set headerLength>0");
        }

        readPackageBytesLength = options.getReadPackageBytes();
        if (readPackageBytesLength <= 0) {
            throw new RuntimeException("Please set readPackageBytesLength>0");
        }

        maxReadDataMB = options.getMaxReadDataMB();
        if (maxReadDataMB <= 0) {
            throw new RuntimeException("Please set maxReadDataMB > 0");
        }
    }

    /**
     * Does nothing here; CoreReceiver supplies the actual reading.
     */
    @Override
    public void onLoop() throws Exception {
    }

    @Override
    public void onShutdown() throws Exception {
        // Runs once on the loop thread after the loop exits, so the stream is closed by the thread
        // that read it.
        super.onShutdown();
        if (inputStream != null) {
            inputStream.close();
        }
    }
}
