/*
 * Checked CoreException subtype that holds a caller-given error code and message.
 */
package com.mi.drariro.core.exception;

/**
 * 网络异常
 * <p>
 *
 */
public class UnavailableNetworkException extends CoreException {
    public UnavailableNetworkException(int code, String msg) {
        super(code, msg);
    }
}
