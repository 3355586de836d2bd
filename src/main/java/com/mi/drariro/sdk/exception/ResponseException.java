/*
 * Carries an error code and message through a Parcel, as an int followed by a string.
 */
package com.mi.drariro.sdk.exception;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.drariro.core.exception.CoreException;

/** A failed call's code and message, which can cross processes. */
public class ResponseException extends CoreException implements Parcelable {
    public static final Creator<ResponseException> CREATOR = new Creator<ResponseException>() {
        @Override
        public ResponseException createFromParcel(Parcel in) {
            return new ResponseException(in);
        }

        @Override
        public ResponseException[] newArray(int size) {
            return new ResponseException[size];
        }
    };

    public ResponseException(int errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Reads the int and then the string, matching the order writeToParcel uses; the message read
     * back is whatever getMessage returned when the exception was written.
     */
    public ResponseException(Parcel in) {
        this(in.readInt(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Code before message, because the Parcel constructor depends on this order.
        dest.writeInt(getErrorCode());
        dest.writeString(getMessage());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
