/*
 * Reads the stream in fixed-size blocks and cuts the bytes into frames of header plus body, where
 * the reader protocol gives the header size and, from the header, the body length. Header and body
 * buffers persist across reads, so a frame may span several blocks and one block may hold several
 * frames. Each finished frame goes to the dispatcher with its sequence id and start and end times.
 * Bodies over the cap are reported and their bytes dropped via throwByteRemain. Socket errors are
 * reported as channel death and rethrown, which ends the loop.
 */
package com.mi.drariro.core.connection.io;

import android.os.SystemClock;

import com.mi.drariro.core.connection.BaseCoreConnection;
import com.mi.drariro.core.connection.CoreConnectionOptions;
import com.mi.drariro.core.connection.ICoreReaderDispatcher;
import com.mi.drariro.core.exception.BodyOverException;
import com.mi.drariro.core.exception.ChannelException;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.exception.ErrorCode;
import com.mi.drariro.log.DrariRoLog;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class CoreReceiver extends BaseCoreReceiver {

    private static final String TAG = "CoreReceiver";

    /**
     * Partial header of the current frame; null between frames.
     */
    private ByteBuffer bfHead;

    /**
     * Non-null means the header is complete and body bytes are being collected.
     */
    private ByteBuffer bfBody;

    /**
     * Set when the first header byte of a frame arrives and passed to the dispatcher as the
     * frame's start time.
     */
    private long timeStart;

    /**
     * Bytes of an oversized body still to discard; onLoop drops them from the front of the
     * following blocks.
     */
    private int throwByteRemain = 0;

    public CoreReceiver(int index, BaseCoreConnection connection, InputStream inputStream, CoreConnectionOptions options, ICoreReaderDispatcher dispatcher) {
        super(index, connection, inputStream, options, dispatcher);
        timeStart = SystemClock.elapsedRealtime();
    }

    /**
     * Resets to the start of a frame.
     */
    private void clearCache() {
        if (bfHead != null) {
            bfHead.clear();
            bfHead = null;
        }
        if (bfBody != null) {
            bfBody.clear();
            bfBody = null;
        }
    }

    // Consumes bytes [start, end] into the header/body buffers; oversized bodies are skipped.
    private void readCache(byte[] boby, int start, int end) throws Exception {
        // Recursion ends once every byte up to end is consumed and no empty body is left to
        // complete.
        if (start > end && (bfBody == null || bfBody.remaining() > 0)) {
            return;
        }
        // The range is inclusive, so len counts bytes from start through end; index is where the
        // next pass begins.
        int len = end - start + 1;
        int index = end + 1;
        if (bfBody == null) {
            if (bfHead == null) {
                timeStart = SystemClock.elapsedRealtime();
                bfHead = java.nio.ByteBuffer.allocate(headerProtocol.getHeaderLength());
            }
            // Strictly less: a chunk that exactly fills the header takes the else branch and
            // parses it.
            if (len < bfHead.remaining()) {
                bfHead.put(boby, start, len);
                index = end + 1;
            } else {
                // Example: header length 8 with 3 bytes missing and start 10 gives index 13, so
                // bytes 10 to 12 complete the header.
                index = start + bfHead.remaining();
                bfHead.put(boby, start, index - start);
                bfHead.flip();
                byte[] header = bfHead.array();
                int bodyLength = headerProtocol.getBodyLength(header);
                // Thrown up to onLoop, which reports the failure and drops the partial frame.
                if (bodyLength < 0) {
                    throw new CoreException(ErrorCode.READ_ERROR, "bodyLength < 0 is error");
                }

                // A zero length gives an empty body buffer; the recursion check lets it finish on
                // the next pass even with no bytes left.
                if (bodyLength <= maxReadDataMB * 1024 * 1024) {
                    bfBody = java.nio.ByteBuffer.allocate(bodyLength);
                } else {
                    clearCache();
                    throwByteRemain = bodyLength;
                    if (dispatcher != null && connection != null) {
                        String seqId = headerProtocol.getSeqId(header, null);
                        dispatcher.readFail(connection, seqId, new BodyOverException(ErrorCode.READ_ERROR, "Body size over max read size " + maxReadDataMB + "MB."), timeStart, SystemClock.elapsedRealtime());
                    }
                    // Bytes of this block after the header. Example: end 99 and index 40 give 60;
                    // a 100-byte body then leaves throwByteRemain 40 for later blocks.
                    int echoRemain = end - index + 1;
                    if (echoRemain >= throwByteRemain) {
                        index = index + throwByteRemain;
                        throwByteRemain = 0;
                    } else {
                        throwByteRemain = throwByteRemain - echoRemain;
                        index = end + 1;
                    }
                }
            }
        } else {
            // An empty body has remaining 0, so even len 0 takes the else branch, puts nothing and
            // dispatches the frame.
            if (len < bfBody.remaining()) {
                bfBody.put(boby, start, len);
                index = end + 1;
            } else {
                index = start + bfBody.remaining();
                bfBody.put(boby, start, index - start);
                // Without a dispatcher and connection the frame is still discarded below.
                if (dispatcher != null && connection != null) {
                    bfBody.flip();
                    byte[] header = bfHead.array();
                    byte[] body = bfBody.array();
                    String seqId = headerProtocol.getSeqId(header, body);
                    dispatcher.readComplete(connection, seqId, header, body, timeStart, SystemClock.elapsedRealtime());
                }
                clearCache();
            }

        }
        // Handles the rest of the block as the next frame; recursion depth grows with the number
        // of frames in one block.
        readCache(boby, index, end);

    }

    @Override
    public void onLoop() throws Exception {
        try {
            byte[] block = new byte[readPackageBytesLength];
            int len = inputStream.read(block);
            // End of stream is raised as a SocketException so the catch reports channel death and
            // the loop stops.
            if (len == -1) {
                throw new SocketException("Socket End-of-stream.");
            }
            if (len == 0) {
                return;
            }
            // Example: with 40 bytes left to skip and a 100-byte read, parsing starts at index 40;
            // with 150 left the whole block is dropped.
            if (throwByteRemain >= len) {
                throwByteRemain = throwByteRemain - len;
            } else {
                int start = throwByteRemain;
                int end = len - 1;
                throwByteRemain = 0;
                readCache(block, start, end);
            }
        } catch (Exception e) {
            if (dispatcher != null && connection != null) {
                // Buffers may be partial or null here, so the sequence id is taken from whatever
                // the frame had so far.
                String seqId = headerProtocol.getSeqId(bfHead == null ? null: bfHead.array(), bfBody == null ? null: bfBody.array());
                dispatcher.readFail(connection, seqId, e, timeStart, SystemClock.elapsedRealtime());
            }
            // Any partial frame is lost and the next read starts a new one.
            throwByteRemain = 0;
            clearCache();
            DrariRoLog.get(id).e(TAG, "read error:" + e);
            if (e instanceof SocketException || e instanceof SocketTimeoutException) {
                // A receiver that was stopped meets its own closed socket: its link is down
                // already, and a new one may be up, so it reports no channel death.
                if (dispatcher != null && connection != null && !Thread.currentThread().isInterrupted()) {
                    dispatcher.readChannelDead(connection, new ChannelException(ErrorCode.CHANNEL_DEAD, e.getMessage()));
                }
                // Only socket errors are rethrown to end the loop; other errors are swallowed and
                // reading continues.
                throw e;
            }
        }
    }

    @Override
    public void onShutdown() throws Exception {
        super.onShutdown();
        // Runs after the stream is closed by the base class.
        clearCache();
    }
}
