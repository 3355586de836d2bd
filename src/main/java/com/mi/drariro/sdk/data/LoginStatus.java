/*
 * Enumerates login outcomes, each tied to a fixed int code from 0x00 to 0x0b, and parcels them by
 * that code rather than by ordinal. valueOf(int) scans the constants for a matching code and falls
 * back to UNKNOWN. The CREATOR reads the int and maps it back through valueOf.
 */
package com.mi.drariro.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public enum LoginStatus implements Parcelable {

    UNKNOWN(0x00),

    /* 未登录 */
    UNLOGIN(0x01),
    /* 登录中 */
    LOGINING(0x02),
    /* 已登录 */
    LOGINED(0x03),
    /* 被踢下线 */
    KICKED_BY_SERVER(0x04),
    /* ServiceToken过期*/
    SERVICE_TOKEN_EXPIRED(0x05),
    /* B2Token过期 */
    B2_TOKEN_EXPIRED(0x06),
    /* 长连接断开 */
    SERVER_DISCONNECT(0x07),
    /* 登录超时 */
    BIZ_TIMEOUT(0x08),
    /* 登录请求发送失败 */
    REQ_FAILED(0x09),
    /* 登录数据解析失败*/
    DATA_ERROR(0x0a),
    SERVER_INTERNAL_ERROR(0x0b);

    private final int status;

    public int getStatus()
    {
        return status;
    }

    private LoginStatus(int status)
    {
        this.status = status;
    }

    /**
     * A linear search over values(). For example, 0x05 gives SERVICE_TOKEN_EXPIRED, while 0x20 or
     * -1 gives UNKNOWN.
     */
    public static LoginStatus valueOf(int status)
    {
        for (LoginStatus cs : LoginStatus.values())
        {
            if (cs.status == status)
            {
                return cs;
            }
        }

        return UNKNOWN;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag)
    {
        parcel.writeInt(status);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<LoginStatus> CREATOR = new Creator<LoginStatus>()

    {
        @Override
        public LoginStatus createFromParcel(Parcel parcel)
        {
            return LoginStatus.valueOf(parcel.readInt());
        }

        @Override
        public LoginStatus[] newArray(int size)
        {
            return new LoginStatus[size];
        }

    };
}
