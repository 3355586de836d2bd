/*
 * Takes queued calls on its loop thread, turns each into bytes, checks the size, writes and
 * flushes the output stream, then tells the dispatcher whether the write completed or failed. The
 * request's own data converter wins over the client's. send() may be called from any thread; it
 * only enqueues. Socket errors report channel death and are rethrown, which ends the loop; other
 * errors fail just the current call.
 */
package com.mi.drariro.core.connection.io;

import com.mi.drariro.core.Request;
import com.mi.drariro.core.connection.BaseCoreConnection;
import com.mi.drariro.core.connection.CoreConnectionOptions;
import com.mi.drariro.core.connection.ICoreWriterDispatcher;
import com.mi.drariro.core.connection.IRequestDataConverter;
import com.mi.drariro.core.connection.RealLinkCall;
import com.mi.drariro.core.exception.ChannelException;
import com.mi.drariro.core.exception.ErrorCode;
import com.mi.drariro.core.exception.RequestParamException;
import com.mi.drariro.log.DrariRoLog;

import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;

public class CoreSender extends BaseLoopThread {

    private static final String TAG = "CoreSender";

    /**
     * Unbounded, so send() never blocks and calls are written in the order queued.
     */
    private final LinkedBlockingQueue<RealLinkCall> sendQueue = new LinkedBlockingQueue<>();

    private final int id;

    private final BaseCoreConnection connection;

    private final OutputStream outputStream;

    private final ICoreWriterDispatcher dispatcher;

    /**
     * Cap in megabytes on one encoded request; 5 when options are null.
     */
    private final int maxWriteDataMB;

    public CoreSender(int index, BaseCoreConnection connection, OutputStream outputStream, CoreConnectionOptions options, ICoreWriterDispatcher dispatcher) {
        super("core-sender-" + index);
        this.connection = connection;
        id = options == null ? 0 : options.getId();
        this.outputStream = outputStream;
        this.dispatcher = dispatcher;

        maxWriteDataMB = options == null ? 5 : options.getMaxWriteDataMB();
        if (maxWriteDataMB <= 0) {
            throw new RuntimeException("Please set maxWriteDataMB > 0");
        }
    }

    @Override
    public void onLoop() throws Exception {
        // Declared outside the try so a failure after take() can be reported against this call.
        RealLinkCall call = null;
        try {
            // Blocks until a call arrives; stop() interrupts it with an InterruptedException,
            // which is not rethrown, and the loop then exits because isStopped is set.
            call = sendQueue.take();
            if (call == null) {
                return;
            }
            Request request = call.request();
            if (request.getRequestData() == null) {
                if (dispatcher != null && connection != null) {
                    dispatcher.writeFail(connection, call, new RequestParamException(ErrorCode.ILLEGAL_PARAMS, "requestData is null"));
                }
                return;
            }

            IRequestDataConverter dataConverter = request.getRequestDataConverter();
            IRequestDataConverter clientConverter = call.client().getRequestDataConverter();
            if (dataConverter == null) {
                dataConverter = clientConverter;
            }

            if (dataConverter == null) {
                if (dispatcher != null && connection != null) {
                    dispatcher.writeFail(connection, call, new RequestParamException(ErrorCode.ILLEGAL_PARAMS, "please set RequestDataConverter."));
                }
                return;
            }

            // An exception thrown by the converter is reported as a write failure for this call.
            byte[] sendData = dataConverter.convert(call);
            if (sendData == null) {
                if (dispatcher != null && connection != null) {
                    dispatcher.writeFail(connection, call, new RequestParamException(ErrorCode.ILLEGAL_PARAMS, "sendData is null"));
                }
                return;
            }

            // Example: with a 5 MB cap anything above 5,242,880 bytes is rejected before writing.
            if (sendData.length > maxWriteDataMB * 1024 * 1024) {
                if (dispatcher != null && connection != null) {
                    dispatcher.writeFail(connection, call, new RequestParamException(ErrorCode.ILLEGAL_PARAMS, "sendData is " +
                            "too " +
                            "large,>" + maxWriteDataMB + "MB"));
                }
                return;
            }

            if (outputStream != null) {
                outputStream.write(sendData);
                outputStream.flush();
            }
            if (dispatcher != null) {
                dispatcher.writeComplete(connection, call);
            }
        } catch (Throwable throwable) {
            if (call != null && dispatcher != null && connection != null) {
                dispatcher.writeFail(connection, call, throwable);
            }
            DrariRoLog.get(id).e(TAG, "write error:%s", throwable.toString());
            // A non-socket error drops only this call and the loop takes the next one.
            if (throwable instanceof SocketException || throwable instanceof SocketTimeoutException) {
                if (dispatcher != null && connection != null) {
                    dispatcher.writeChannelDead(connection, new ChannelException(ErrorCode.CHANNEL_DEAD, throwable.getMessage()));
                }
                throw throwable;
            }
        }
    }

    @Override
    public void onShutdown() throws Exception {
        // Calls still queued are dropped without a writeFail.
        super.onShutdown();
        if (outputStream != null) {
            outputStream.close();
        }
        sendQueue.clear();
    }

    /**
     * Null calls are ignored.
     */
    public void send(RealLinkCall call) {
        if (call == null) {
            return;
        }
        sendQueue.offer(call);
    }

}
