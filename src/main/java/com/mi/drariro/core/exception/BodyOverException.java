/*
 * Checked CoreException subtype that carries an error code and a message and adds no behaviour.
 */
package com.mi.drariro.core.exception;

/**
 * 包体限制异常
 * <p>
 *
 */
public class BodyOverException extends CoreException {
    public BodyOverException(int code, String msg) {
        super(code, msg);
    }
}
