/*
 * Holds a host string plus two arrays of ServerProfile backups, one labelled online and one test,
 * and carries them across Android process boundaries as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same field order: host, online array, then test array.
 */
package com.mi.drariro.sdk.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.drariro.sdk.data.ServerProfile;

/**
 * App的IP配置信息
 *
 * @hide
 */
public class AppIpConfig implements Parcelable {
    private final String host;
    private final ServerProfile[] onlineBackupIpList;
    private final ServerProfile[] testBackupIpList;

    public AppIpConfig(String host, ServerProfile[] onlineBackupIpList) {
        this.host = host;
        this.onlineBackupIpList = onlineBackupIpList;
        // The two-argument form leaves the test list null; Parcel writes a null typed array as a
        // marker and createTypedArray reads it back as null, so the null survives a round trip.
        this.testBackupIpList = null;
    }

    public AppIpConfig(String host, ServerProfile[] onlineBackupIpList, ServerProfile[] testBackupIpList) {
        this.host = host;
        this.onlineBackupIpList = onlineBackupIpList;
        this.testBackupIpList = testBackupIpList;
    }

    public String getHost() {
        return host;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this object's
     * list.
     */
    public ServerProfile[] getOnlineBackupIpList() {
        return onlineBackupIpList;
    }

    public ServerProfile[] getTestBackupIpList() {
        return testBackupIpList;
    }

    /***************************************************************************************
     * Parcelable Implementation
     ***************************************************************************************/

    public AppIpConfig(Parcel in) {
        // Reads must mirror writeToParcel exactly; swapping the two array reads would put test
        // servers in the online slot.
        this.host = in.readString();
        this.onlineBackupIpList = in.createTypedArray(ServerProfile.CREATOR);
        this.testBackupIpList = in.createTypedArray(ServerProfile.CREATOR);
    }

    public static final Creator<AppIpConfig> CREATOR = new Creator<AppIpConfig>() {
        public AppIpConfig createFromParcel(Parcel parcel) {
            return new AppIpConfig(parcel);
        }

        // Returns an array of null slots of the given size, as Parcel array reads expect.
        public AppIpConfig[] newArray(int size) {
            return new AppIpConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(host);
        parcel.writeTypedArray(onlineBackupIpList, flags);
        parcel.writeTypedArray(testBackupIpList, flags);
    }
}
