/*
 * Timeout error whose code and message are handed unchanged to CallTimeoutException's constructor.
 */
package com.mi.drariro.sdk.exception;

import com.mi.drariro.core.exception.CallTimeoutException;

public class ConnectTimeoutException extends CallTimeoutException {
    public ConnectTimeoutException(int errorCode, String message) {
        super(errorCode, message);
    }
}
