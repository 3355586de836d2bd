/*
 * Defines the connection states, each tied to an integer code, and passes them through a Parcel as
 * that code alone; reading one back maps the code to a constant through valueOf(int).
 */
package com.mi.drariro.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 连接状态
 *
 */
public enum ConnectStatus implements Parcelable {
    /**
     * 无连接
     */
    NONE(0),
    /**
     * 连接中
     */
    CONNECTING(1),
    /**
     * 已连接通道
     */
    CONNECTED_CHANNEL(2),
    /**
     * 已连接实名
     */
    CONNECTED_REAL_NAME(3),
    /**
     * 断开连接
     */
    DISCONNECTED(8);

    /**
     * This is the protocol code, not the ordinal: DISCONNECTED is the fifth constant but carries
     * 8.
     */
    private final int status;

    ConnectStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
    }

    public static final Creator<ConnectStatus> CREATOR = new Creator<ConnectStatus>() {
        @Override
        public ConnectStatus createFromParcel(Parcel in) {
            // A code that matches no constant comes back as NONE instead of throwing.
            return ConnectStatus.valueOf(in.readInt());
        }

        @Override
        public ConnectStatus[] newArray(int size) {
            return new ConnectStatus[size];
        }
    };

    /**
     * Scans values() in declaration order, so 8 returns DISCONNECTED and 5 falls through to NONE.
     */
    public static ConnectStatus valueOf(int statusCode) {
        ConnectStatus[] status = ConnectStatus.values();
        for (int i = 0; i < status.length; i++) {
            if (status[i].status == statusCode) {
                return status[i];
            }
        }
        return NONE;
    }
}
