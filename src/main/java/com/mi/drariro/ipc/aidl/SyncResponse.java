/*
 * Holds one of two results of a synchronous call: a reply from success or an exception from error.
 * isSuccess checks only that the exception is null, so success(null) still counts as a success,
 * with a null response. writeToParcel writes the response and then the exception, and CREATOR
 * reads them back in that same order, each with its own class's loader.
 */
package com.mi.drariro.ipc.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.exception.ResponseException;

/** A synchronous call's outcome as it crosses processes: the reply, or the failure. */
public class SyncResponse implements Parcelable {
    public static final Creator<SyncResponse> CREATOR = new Creator<SyncResponse>() {
        @Override
        public SyncResponse createFromParcel(Parcel in) {
            // The two reads must stay in the order writeToParcel writes them, or each value would
            // be read as the other type.
            return new SyncResponse(in.readParcelable(PacketData.class.getClassLoader()),
                    in.readParcelable(ResponseException.class.getClassLoader()));
        }

        @Override
        public SyncResponse[] newArray(int size) {
            return new SyncResponse[size];
        }
    };

    private final PacketData response;
    private final ResponseException exception;

    private SyncResponse(PacketData response, ResponseException exception) {
        this.response = response;
        this.exception = exception;
    }

    public static SyncResponse success(PacketData response) {
        // The private constructor lets only these two factories build a SyncResponse, each setting
        // one side and leaving the other null.
        return new SyncResponse(response, null);
    }

    public static SyncResponse error(ResponseException exception) {
        return new SyncResponse(null, exception);
    }

    public boolean isSuccess() {
        return exception == null;
    }

    public PacketData getResponse() {
        return response;
    }

    public ResponseException getException() {
        return exception;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(response, flags);
        // A null value is allowed in either position, and the other process reads it back as null.
        dest.writeParcelable(exception, flags);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }
}
