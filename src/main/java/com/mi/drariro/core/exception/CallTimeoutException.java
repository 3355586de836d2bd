/*
 * Checked CoreException subtype; the caller supplies both the error code and the message.
 */
package com.mi.drariro.core.exception;

/**
 * 请求超时异常
 * <p>
 *
 */
public class CallTimeoutException extends CoreException {
    public CallTimeoutException(int code, String msg) {
        super(code, msg);
    }
}
