/*
 * Checked CoreException subtype; the code and the message go unchanged to CoreException.
 */
package com.mi.drariro.core.exception;

/**
 * 连接中断
 * <p>
 *
 */
public class ConnectInterruptedException extends CoreException {

    public ConnectInterruptedException(int code, String msg) {
        super(code, msg);
    }
}
