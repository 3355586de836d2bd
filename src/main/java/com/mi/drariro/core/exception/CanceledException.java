/*
 * Checked CoreException subtype holding a caller-chosen error code and message, nothing more.
 */
package com.mi.drariro.core.exception;

/**
 * 取消异常
 * <p>
 *
 */
public class CanceledException extends CoreException {
    public CanceledException(int code, String msg) {
        super(code, msg);
    }
}
