/*
 * Holds a main domain and a list of backup server profiles, and carries both across Android
 * process boundaries as a Parcelable. Three constructors build the list from a list, an array or a
 * single server. The no-argument constructor leaves both fields null for the setters to fill.
 * writeToParcel writes the domain and then the typed list, and the Parcel constructor reads them
 * back in that same order through ServerProfile.CREATOR.
 */
package com.mi.drariro.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Configuration of DrariRo, domain and backup ip list
 */
public class DrariRoIpConfig implements Parcelable {

    private String mDomain;

    public List<ServerProfile> getBackupIpList() {
        return mBackupIpList;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setBackupIpList(List<ServerProfile> backupIpList) {
        mBackupIpList = backupIpList;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    private List<ServerProfile> mBackupIpList;

    /**
     * DrariRoIpConfig
     *
     * @param domain       主域名
     * @param backupIpList 用于backup地址
     */
    public DrariRoIpConfig(final String domain, final List<ServerProfile> backupIpList) {
        super();

        // The caller's list is stored by reference, so later changes the caller makes to it show
        // up here.
        mDomain = domain;
        mBackupIpList = backupIpList;
    }

    /**
     * DrariRoIpConfig
     *
     * @param domain        主域名
     * @param backupIpArray 用于backup地址
     */
    public DrariRoIpConfig(final String domain, final ServerProfile[] backupIpArray) {
        super();

        mDomain = domain;
        // A fresh ArrayList keeps the list growable, unlike the fixed-size view from
        // Arrays.asList. A null array yields an empty list, not null.
        mBackupIpList = new ArrayList<>();
        if (backupIpArray != null) {
            mBackupIpList.addAll(Arrays.asList(backupIpArray));
        }
    }

    /**
     * DrariRoIpConfig
     *
     * @param domain           主域名
     * @param mainBackupServer 主backup服务器信息
     */
    public DrariRoIpConfig(final String domain, final ServerProfile mainBackupServer) {
        super();

        mDomain = domain;
        // The list holds exactly one entry, the given server, added as passed.
        mBackupIpList = new ArrayList<>(1);
        mBackupIpList.add(mainBackupServer);
    }


    /**
     * Both domain and backup list stay null until the setters are called.
     */
    public DrariRoIpConfig() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDomain);
        // The Parcel constructor must read in this same order: domain string first, then the
        // ServerProfile list. A null list is written and read back as null.
        dest.writeTypedList(mBackupIpList);
    }

    public DrariRoIpConfig(Parcel src) {
        mDomain = src.readString();
        mBackupIpList = src.createTypedArrayList(ServerProfile.CREATOR);
    }

    public static final Creator<DrariRoIpConfig> CREATOR = new Creator<DrariRoIpConfig>() {
        @Override
        public DrariRoIpConfig createFromParcel(Parcel source) {
            return new DrariRoIpConfig(source);
        }

        @Override
        public DrariRoIpConfig[] newArray(int size) {
            return new DrariRoIpConfig[size];
        }

    };
}
