package com.mi.drariro.sdk.client;

import android.os.Parcel;

import com.mi.drariro.sdk.exception.ResponseException;

/**
 * The type DrariRo exception.
 * <p>
 * MiLink通讯库的异常
 */
public class DrariRoException extends ResponseException {
    /**
     * Instantiates a new Mi link exception.
     *
     * @param errorCode the error code
     * @param message   the message
     */
    public DrariRoException(int errorCode, String message) {
        // Only relays the code and message to ResponseException; this class adds no state of its
        // own.
        super(errorCode, message);
    }

    /**
     * Instantiates a new Mi link exception.
     *
     * @param in the in
     */
    public DrariRoException(Parcel in) {
        super(in);
    }
}
