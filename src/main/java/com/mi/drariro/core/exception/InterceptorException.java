/*
 * Checked CoreException subtype that only carries an error code and a message.
 */
package com.mi.drariro.core.exception;

/**
 * Interceptor 引发的异常
 * <p>
 */
public class InterceptorException extends CoreException {

    public InterceptorException(int code, String msg) {
        super(code, msg);
    }
}
