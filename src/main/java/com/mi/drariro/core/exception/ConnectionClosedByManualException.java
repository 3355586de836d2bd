/*
 * Subclass of ConnectionClosedException, so handlers that catch ConnectionClosedException also
 * receive it.
 */
package com.mi.drariro.core.exception;

/**
 * 被手动关闭
 * <p>
 *
 */
public class ConnectionClosedByManualException extends ConnectionClosedException {
    public ConnectionClosedByManualException(int code, String msg) {
        super(code, msg);
    }
}
