/*
 * Connect failure that carries an error code and message, handed unchanged to
 * ConnectFailException.
 */
package com.mi.drariro.sdk.exception;

import com.mi.drariro.core.exception.ConnectFailException;

public class ConnectException extends ConnectFailException {
    public ConnectException(int errorCode, String message) {
        super(errorCode, message);
    }
}
