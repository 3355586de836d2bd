/*
 * ConnectionClosedException subtype, thrown by BaseShortHeartbeatStrategy with
 * CONNECTION_CLOSED_BY_SHORT when the keep-alive span runs out.
 */
package com.mi.drariro.core.exception;

/**
 * 短连接被关闭
 * <p>
 *
 */
public class ConnectionClosedByShortException extends ConnectionClosedException {
    public ConnectionClosedByShortException(int code, String msg) {
        super(code, msg);
    }
}
