/*
 * Checked CoreException subtype; it only passes its code and message up to CoreException.
 */
package com.mi.drariro.core.exception;

/**
 * channel dead异常
 * <p>
 *
 */
public class ChannelException extends CoreException {
    public ChannelException(int code, String msg) {
        super(code, msg);
    }
}
