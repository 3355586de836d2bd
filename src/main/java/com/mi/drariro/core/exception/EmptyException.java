/*
 * Checked CoreException subtype; the no-argument constructor fills in ErrorCode.EMPTY and a fixed
 * message.
 */
package com.mi.drariro.core.exception;

/**
 * 空异常
 * <p>
 *
 */
public class EmptyException extends CoreException {
    public EmptyException() {
        this(ErrorCode.EMPTY, "nothing exception.");
    }

    public EmptyException(int code, String msg) {
        super(code, msg);
    }
}
