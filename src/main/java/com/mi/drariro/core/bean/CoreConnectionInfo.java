/*
 * Holds an IP string and port pair that can be compared, hashed, copied and sent across an Android
 * Parcel. Equality and hashing both use exactly the ip and port fields, so two instances with the
 * same values match as map keys. The Parcel constructor must read fields in the same order
 * writeToParcel writes them.
 */
package com.mi.drariro.core.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 连接信息类（ip 与端口）.
 */
public final class CoreConnectionInfo implements Parcelable, Cloneable {

    /**
     * Rebuilds instances through the Parcel constructor; newArray only allocates an array of nulls
     * of the requested size.
     */
    public static final Creator<CoreConnectionInfo> CREATOR = new Creator<CoreConnectionInfo>() {
        @Override
        public CoreConnectionInfo createFromParcel(Parcel source) {
            return new CoreConnectionInfo(source);
        }

        @Override
        public CoreConnectionInfo[] newArray(int size) {
            return new CoreConnectionInfo[size];
        }
    };
    /**
     * Both fields are mutable through the setters, so changing one after putting an instance into
     * a hash-based collection changes its hashCode.
     */
    private String ip;
    private int    port;

    /**
     * CoreConnectionInfo的构造函数.
     *
     * @param ip   ip地址
     * @param port 端口
     */
    public CoreConnectionInfo(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    //@formatter:off
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        CoreConnectionInfo that = (CoreConnectionInfo) o;

        // TextUtils.equals treats two null ips as equal, which agrees with hashCode mapping a null
        // ip to 0.
        return TextUtils.equals(ip, that.ip) && port == that.port;
    }

    /**
     * Gets ip.
     *
     * @return the ip
     */
    public String getIp() {

        return ip;
    }

    /**
     * Gets port.
     *
     * @return the port
     */
    public int getPort() {

        return port;
    }

    @Override
    public int hashCode() {
        // Example: a null ip with port 8080 gives 0 * 31 + 8080 = 8080.
        int result = ip != null ? ip.hashCode() : 0;
        result = 31 * result + port;
        return result;
    }

    /**
     * Sets ip.
     *
     * @param ip the ip
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Sets port.
     *
     * @param port the port
     */
    public void setPort(int port) {
        this.port = port;
    }
    //@formatter:on

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The string is written before the int, and the Parcel constructor reads in that same
        // order, so changing one side requires changing the other.
        dest.writeString(this.ip);
        dest.writeInt(this.port);
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public CoreConnectionInfo clone() throws CloneNotSupportedException {
        // Builds a fresh instance from the two fields instead of calling super.clone, so this
        // never throws CloneNotSupportedException.
        return new CoreConnectionInfo(this.ip, this.port);
    }

    public CoreConnectionInfo(Parcel in) {
        this.ip = in.readString();
        this.port = in.readInt();
    }
}
