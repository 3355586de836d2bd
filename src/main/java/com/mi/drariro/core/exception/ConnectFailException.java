/*
 * Checked CoreException subtype that only forwards its error code and message to the parent.
 */
package com.mi.drariro.core.exception;

/**
 * 连接异常
 * <p>
 *
 */
public class ConnectFailException extends CoreException {
    public ConnectFailException(int code, String msg) {
        super(code, msg);
    }
}
