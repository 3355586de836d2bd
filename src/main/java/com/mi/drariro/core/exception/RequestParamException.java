/*
 * Checked CoreException subtype; its constructor only forwards the code and the message.
 */
package com.mi.drariro.core.exception;

/**
 * 参数异常
 * <p>
 */
public class RequestParamException extends CoreException {

    public RequestParamException(int code, String msg) {
        super(code, msg);
    }
}
