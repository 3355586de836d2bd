/*
 * Holds the per-connection state shared by call dispatchers: the options, the id copied from them,
 * a counter of in-flight sends and receives, and one call-event listener. Subclasses report each
 * stage of a call through the notify methods. Each notify method forwards to the listener when one
 * is set and does nothing otherwise.
 */
package com.mi.drariro.core.connection;

import com.mi.drariro.core.connection.io.ICoreIOController;
import com.mi.drariro.core.exception.CoreException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ICoreCallDispatcher的基础实现类.
 */
public abstract class BaseCoreCallDispatcher
        implements ICoreCallDispatcher, ICoreIOController, ICoreReaderDispatcher, ICoreWriterDispatcher {
    /**
     * Starts at zero; this class only creates and exposes the counter, and any incrementing or
     * decrementing is done by callers through getSendAndReceiverCounter.
     */
    private final AtomicInteger         mSendAndReceiverCounter = new AtomicInteger(0);
    private final CoreConnectionOptions connectionOptions;
    private final int                   id;

    private OnCallEventListener callEventListener;

    /**
     * 初始化一个CoreCallDispatcher.
     *
     * @param connectionOptions 连接的配置项
     */
    public BaseCoreCallDispatcher(CoreConnectionOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
        // The id is copied once here, so connectionOptions must be non-null at construction.
        id = connectionOptions.getId();
    }

    public CoreConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }

    public int getId() {
        return id;
    }

    /**
     * 获取当前正在发送的请求的计数器.
     *
     * @return 当前正在发送的请求的计数器
     */
    public AtomicInteger getSendAndReceiverCounter() {
        return mSendAndReceiverCounter;
    }

    public void notifyCallSend(ICoreConnection connection, RealLinkCall request) {
        // The listener is read into a local once, so the null check and the call use the same
        // listener even if it is replaced in between.
        OnCallEventListener listener = callEventListener;
        // Only this notification also requires a non-null request; the others pass ids, exceptions
        // and requests through unchecked.
        if (listener != null && request != null) {
            listener.onCallSend(request);
        }
    }

    /**
     * The connection argument is not used by any notify method; the event goes to the single
     * listener of this dispatcher.
     */
    public void notifyReadCallFail(ICoreConnection connection, String id,
                                   CoreException exception) {
        OnCallEventListener listener = callEventListener;
        if (listener != null) {
            listener.onReadCallFail(id, exception);
        }
    }

    public void notifyReadCallSuccess(ICoreConnection connection, String id, byte[] head,
                                      byte[] body) {
        OnCallEventListener listener = callEventListener;
        if (listener != null) {
            listener.onReadCallSuccess(id, head, body);
        }
    }

    public void notifyResponseFail(ICoreConnection connection, String id,
                                   CoreException exception) {
        OnCallEventListener listener = callEventListener;
        if (listener != null) {
            listener.onResponseFail(id, exception);
        }
    }

    public void notifyResponseSuccess(ICoreConnection connection, String id, byte[] head,
                                      byte[] body) {
        OnCallEventListener listener = callEventListener;
        if (listener != null) {
            listener.onResponseSuccess(id, head, body);
        }
    }

    public void notifyWriteCallSuccess(ICoreConnection connection, RealLinkCall request) {
        OnCallEventListener listener = callEventListener;
        if (listener != null) {
            listener.onWriteCallSuccess(request);
        }
    }

    /**
     * The connection argument is ignored; each call replaces the previous listener, and passing
     * null stops all notifications.
     */
    @Override
    public void setOnCallEventListener(ICoreConnection connection, OnCallEventListener callEventListener) {
        this.callEventListener = callEventListener;
    }
}
