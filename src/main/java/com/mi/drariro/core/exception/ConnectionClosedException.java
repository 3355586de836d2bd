/*
 * Checked CoreException subtype and the shared parent of the manual, net and short
 * closed-connection exceptions.
 */
package com.mi.drariro.core.exception;

/**
 * 连接被关闭
 * <p>
 *
 */
public class ConnectionClosedException extends CoreException {
    public ConnectionClosedException(int code, String msg) {
        super(code, msg);
    }
}
