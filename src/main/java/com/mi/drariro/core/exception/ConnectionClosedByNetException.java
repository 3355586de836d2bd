/*
 * Subclass of ConnectionClosedException; a catch of that parent type also receives this exception.
 */
package com.mi.drariro.core.exception;

/**
 * 被网络关闭连接
 * <p>
 *
 */
public class ConnectionClosedByNetException extends ConnectionClosedException {
    public ConnectionClosedByNetException(int code, String msg) {
        super(code, msg);
    }
}
