/*
 * Bundles the settings a DrariRo connection session uses: app identity, server domain and backup
 * addresses, timeouts, retry limits, data size caps, feature flags, heartbeat tuning, and the
 * pluggable encoder, reader, heartbeat and dispatcher objects. Callers fill a Builder whose
 * range-checked setters drop out-of-range numbers, and build() copies its fields into an options
 * object with final fields that also creates its own ClientDataHelper. Only plain values cross the
 * parcel. On the receiving side the Parcel constructor puts in default encoder, reader, heartbeat
 * and dispatcher implementations and leaves the device info provider and performance monitor null.
 */
package com.mi.drariro.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.drariro.core.IHeartbeatProtocol;
import com.mi.drariro.core.connection.Dispatcher;
import com.mi.drariro.core.connection.IReaderProtocol;
import com.mi.drariro.core.connection.IRequestDataConverter;
import com.mi.drariro.sdk.callback.DeviceInfoProvider;
import com.mi.drariro.sdk.channel.ClientDataHelper;
import com.mi.drariro.sdk.channel.HeartBeatProtocol;
import com.mi.drariro.sdk.channel.PacketReaderProtocol;
import com.mi.drariro.sdk.channel.PacketEncoder;
import com.mi.drariro.sdk.performance.NetPerformanceMonitor;
import com.mi.drariro.sdk.utils.DrariRoApp;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 用于构建MiLink的各种参数
 */
public class DrariRoOptions implements Parcelable {

    // id used to identify this session
    private final int mId;

    public int getId() {
        return mId;
    }

    /**
     * Stays -1 when setAppId is never called on the builder.
     */
    private final int mAppId;
    /**
     * Builder default is "and".
     */
    private final String mPlatformName;


    private final String mAppName;
    private final String mVersionName;
    private final int mVersionCode;
    private final String mReleaseChannel;
    private final String mPackageName;
    /**
     * A plain int: the LinkMode annotation declares no constants, so any value is accepted.
     * Builder default is 0.
     */
    private final int mLinkMode;
    private final String mLanguageCode;
    private final String mGv;

    /**
     * Has no builder default, so it is null unless setIpConfig was called. It travels through the
     * parcel as a nested Parcelable.
     */
    private final DrariRoIpConfig mIpConfig;
    /**
     * mDomain and mBackupServer are kept apart from mIpConfig. Both default to empty strings in
     * the builder.
     */
    private final String mDomain;
    private final String mBackupServer;
    // 请求超时时间，默认30000
    private final int mRequestTimeout;
    // 连接超时时间，默认30000
    private final int mConnectTimeout;

    // version code of DrariRo client itself
    private final int mDrariRoVersionCode;

    // version name of DrariRo client itself
    private final String mDrariRoVersion;

    // 短连接keepAlive时长
    private final Integer mShortConnectionKeepAlive;

    /**
     * Nullable: null means the builder never got a value, which is distinct from false, and the
     * parcel encoding keeps that third state.
     */
    public Boolean getCanRetryConnect() {
        return mCanRetryConnect;
    }

    // can retry connect?
    private final Boolean mCanRetryConnect;

    /**
     * Null unless a positive count was passed to the builder.
     */
    public Integer getMaxRetryConnectTimes() {
        return mMaxRetryConnectTimes;
    }

    // max retry connect times
    private final Integer mMaxRetryConnectTimes;

    // 最大write数据 单位MB
    private final int mMaxWriteDataMB;

    // 最大read数据 单位MB
    private final int mMaxReadDataMB;

    // 是否允许在连接连接断开后，缓存GlobalPush给应用层
    private final boolean mGlobalPushEnable;

    // 是否允许网络状态变化时重发已失败的请求。默认做
    private final boolean mResendWhenNetChangedEnable;

    // 是否允许后台层随APP状态频繁切换。默认开启
    private final boolean mBackgroundActivityEnable;

    // 是否允许优化数据请求策略优化(http/sock)。默认开启
    private final boolean mQoSEnable;

    // 心跳初始值
    private final int mHeartInitInterval;

    // 心跳最大值
    private final int mHeartMaxInterval;

    // 心跳增加步长
    private final int mHeartIncreaseInterval;

    // 心跳减小步长
    private final int mHeartDecreaseInterval;


    // 数据打包要用的
    private final IRequestDataConverter mRequestDataConverter;

    // 心跳协议取决于具体实现
    private final IHeartbeatProtocol  mHeartBeatProtocol;

    // 解包
    private final IReaderProtocol mReaderProtocol;

    /**
     * The dispatcher, device info provider and performance monitor come from the builder with no
     * defaults, so any of them is null if never set.
     */
    private final Dispatcher mDispatcher;

    /**
     * Used only to build mDrariRoDataHelper. It is not written to the parcel, so it is null after
     * unparcelling.
     */
    private final DeviceInfoProvider mDeviceInfoProvider;

    /**
     * Created by this class in both constructors rather than supplied by the builder.
     */
    private final ClientDataHelper mDrariRoDataHelper;

    /**
     * Null after unparcelling, because the Parcel constructor does not rebuild it.
     */
    private final NetPerformanceMonitor mNetPerformanceMonitor;

    public boolean isGlobalPushEnable() {
        return mGlobalPushEnable;
    }

    public boolean isResendWhenNetChangedEnable() {
        return mResendWhenNetChangedEnable;
    }

    public boolean isBackgroundActivityEnable() {
        return mBackgroundActivityEnable;
    }

    public boolean isQoSEnable() {
        return mQoSEnable;
    }

    public int getHeartInitInterval() {
        return mHeartInitInterval;
    }

    public int getHeartMaxInterval() {
        return mHeartMaxInterval;
    }

    public int getHeartIncreaseInterval() {
        return mHeartIncreaseInterval;
    }

    public int getHeartDecreaseInterval() {
        return mHeartDecreaseInterval;
    }

    public IHeartbeatProtocol getHeartBeatProtocol() {
        return mHeartBeatProtocol;
    }

    public Dispatcher getDispatcher() {
        return mDispatcher;
    }

    public IReaderProtocol getReaderProtocol() {
        return mReaderProtocol;
    }

    public IRequestDataConverter getRequestDataConverter()
    {
        return mRequestDataConverter;
    }

    public int getMaxWriteDataMB() {
        return mMaxWriteDataMB;
    }

    public int getMaxReadDataMB() {
        return mMaxReadDataMB;
    }

    public int getLinkMode() {
        return mLinkMode;
    }

    public NetPerformanceMonitor getNetPerformanceMonitor() {
        return mNetPerformanceMonitor;
    }

    /**
     * Source-only retention gives this annotation no effect at run time, and it lists no values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LinkMode {

    }

    public String getDomain() {
        return mDomain;
    }

    public DrariRoIpConfig getIpConfig() {
        return mIpConfig;
    }

    public String getPlatformName() {
        return mPlatformName;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getReleaseChannel() {
        return mReleaseChannel;
    }

    public int getAppId() {
        return mAppId;
    }

    public int getRequestTimeout()
    {
        return mRequestTimeout;
    }


    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getGv() {
        return mGv;
    }

    public int getDrariRoVersionCode() {
        return mDrariRoVersionCode;
    }

    public String getDrariRoVersion() {
        return mDrariRoVersion;
    }

    public String getBackupServer() {
        return mBackupServer;
    }

    public Integer getShortConnectionKeepAlive() {
        return mShortConnectionKeepAlive;
    }

    public ClientDataHelper getDrariRoDataHelper()
    {
        return mDrariRoDataHelper;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format. The Parcel constructor reads the same fields in
        // the same order, so adding or moving a field means changing both in step. The interface
        // objects, device info provider, performance monitor and data helper are not written.
        dest.writeInt(mId);
        dest.writeInt(mAppId);
        dest.writeString(mPlatformName);
        dest.writeString(mAppName);
        dest.writeString(mVersionName);
        dest.writeInt(mVersionCode);
        dest.writeString(mReleaseChannel);
        dest.writeString(mPackageName);
        dest.writeInt(mLinkMode);
        dest.writeString(mLanguageCode);
        dest.writeString(mGv);
        // A nested Parcelable. A null ip config is written as null and comes back as null.
        dest.writeParcelable(mIpConfig, flags);
        dest.writeString(mDomain);
        dest.writeString(mBackupServer);
        dest.writeInt(mRequestTimeout);
        dest.writeInt(mConnectTimeout);
        dest.writeInt(mDrariRoVersionCode);
        dest.writeString(mDrariRoVersion);
        // Nullable Integer encoding: a presence byte of 0 for null, or 1 followed by the int. For
        // example, a keep-alive of 60 writes byte 1 and then int 60.
        if (mShortConnectionKeepAlive == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mShortConnectionKeepAlive);
        }
        // A tri-state Boolean in one byte: null becomes 0, true becomes 1, false becomes 2.
        dest.writeByte((byte) (mCanRetryConnect == null ? 0 : mCanRetryConnect ? 1 : 2));
        if (mMaxRetryConnectTimes == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mMaxRetryConnectTimes);
        }
        dest.writeInt(mMaxWriteDataMB);
        dest.writeInt(mMaxReadDataMB);

        // Each boolean flag is written as one byte, 1 or 0.
        dest.writeByte((byte) (mGlobalPushEnable?1:0));
        dest.writeByte((byte) (mResendWhenNetChangedEnable?1:0));
        dest.writeByte((byte) (mBackgroundActivityEnable?1:0));
        dest.writeByte((byte) (mQoSEnable?1:0));

        dest.writeInt(mHeartInitInterval);
        dest.writeInt(mHeartMaxInterval);
        dest.writeInt(mHeartIncreaseInterval);
        dest.writeInt(mHeartDecreaseInterval);
    }

    public static final Creator<DrariRoOptions> CREATOR = new Creator<DrariRoOptions>() {
        @Override
        public DrariRoOptions createFromParcel(Parcel source) {
            return new DrariRoOptions(source);
        }

        @Override
        public DrariRoOptions[] newArray(int size) {
            return new DrariRoOptions[size];
        }
    };

    /**
     * The DrariRo version fields come from DrariRoApp here, not from the builder, so callers cannot
     * override them.
     */
    private DrariRoOptions(Builder builder) {
        // Value fields are copied out of the builder, so changing the builder after build() does
        // not touch this object. The interface objects are shared by reference.
        mId = builder.mId;
        mAppId = builder.mAppId;
        mPlatformName = builder.mPlatformName;
        mAppName = builder.mAppName;
        mVersionName = builder.mVersionName;
        mVersionCode = builder.mVersionCode;
        mReleaseChannel = builder.mReleaseChannel;
        mPackageName = builder.mPackageName;
        mLinkMode = builder.mLinkMode;
        mLanguageCode = builder.mLanguageCode;
        mGv = builder.mGv;
        mIpConfig = builder.mIpConfig;
        mDomain = builder.mDomain;
        mBackupServer = builder.mBackupServer;
        mRequestTimeout = builder.mRequestTimeout;
        mConnectTimeout = builder.mConnectTimeout;
        mDrariRoVersionCode = DrariRoApp.getDrariRoVersionCode();
        mDrariRoVersion = DrariRoApp.getDrariRoVersion();
        mShortConnectionKeepAlive = builder.mShortConnectionKeepAlive;
        mCanRetryConnect = builder.mCanRetryConnect;
        mMaxRetryConnectTimes = builder.mMaxRetryConnectTimes;

        mMaxWriteDataMB = builder.mMaxWriteDataMB;
        mMaxReadDataMB = builder.mMaxReadDataMB;

        mGlobalPushEnable = builder.mGlobalPushEnable;
        mResendWhenNetChangedEnable = builder.mResendWhenNetChangedEnable;
        mBackgroundActivityEnable = builder.mBackgroundActivityEnable;
        mQoSEnable = builder.mQoSEnable;

        mHeartInitInterval = builder.mHeartInitInterval;
        mHeartMaxInterval = builder.mHeartMaxInterval;
        mHeartIncreaseInterval = builder.mHeartIncreaseInterval;
        mHeartDecreaseInterval = builder.mHeartDecreaseInterval;

        mReaderProtocol = builder.mReaderProtocol;
        mRequestDataConverter = builder.mRequestDataConverter;
        mHeartBeatProtocol = builder.mHeartBeatProtocol;
        mDispatcher = builder.mDispatcher;
        mDeviceInfoProvider = builder.mDeviceInfoProvider;

        // Built here from this options object and the builder's device info provider, not taken
        // from the builder.
        mDrariRoDataHelper = new ClientDataHelper(this, mDeviceInfoProvider);

        mNetPerformanceMonitor = builder.mNetPerformanceMonitor;
    }

    public DrariRoOptions(Parcel source) {
        mId = source.readInt();
        mAppId = source.readInt();
        mPlatformName = source.readString();
        mAppName = source.readString();
        mVersionName = source.readString();
        mVersionCode = source.readInt();
        mReleaseChannel = source.readString();
        mPackageName = source.readString();
        mLinkMode = source.readInt();
        mLanguageCode = source.readString();
        mGv = source.readString();
        // The class loader of DrariRoIpConfig is passed so the nested Parcelable can be found on
        // the receiving side.
        mIpConfig = source.readParcelable(DrariRoIpConfig.class.getClassLoader());
        mDomain = source.readString();
        mBackupServer = source.readString();
        mRequestTimeout = source.readInt();
        mConnectTimeout = source.readInt();
        // The DrariRo version fields are read from the parcel, so the sender's values are kept
        // instead of querying DrariRoApp again.
        mDrariRoVersionCode = source.readInt();
        mDrariRoVersion = source.readString();
        // A presence byte of 0 means null; any other value is followed by the int.
        if (source.readByte() == 0) {
            mShortConnectionKeepAlive = null;
        } else {
            mShortConnectionKeepAlive = source.readInt();
        }
        byte tmpMCanRetryConnect = source.readByte();
        // Decodes the tri-state byte: 0 gives null, 1 gives true, and any other value (the writer
        // uses 2) gives false.
        mCanRetryConnect = tmpMCanRetryConnect == 0 ? null : tmpMCanRetryConnect == 1;
        if (source.readByte() == 0) {
            mMaxRetryConnectTimes = null;
        } else {
            mMaxRetryConnectTimes = source.readInt();
        }

        mMaxWriteDataMB = source.readInt();
        mMaxReadDataMB = source.readInt();

        // Any nonzero byte reads as true.
        mGlobalPushEnable = source.readByte() != 0;
        mResendWhenNetChangedEnable = source.readByte() != 0;
        mBackgroundActivityEnable = source.readByte() != 0;
        mQoSEnable = source.readByte() != 0;

        mHeartInitInterval = source.readInt();
        mHeartMaxInterval = source.readInt();
        mHeartIncreaseInterval = source.readInt();
        mHeartDecreaseInterval = source.readInt();

        // None of the pluggable objects cross the parcel, so default implementations are created
        // here.
        mRequestDataConverter = new PacketEncoder();


        // The heartbeat protocol is keyed by mId, which has already been read from the parcel.
        mHeartBeatProtocol = new HeartBeatProtocol(mId);

        mReaderProtocol = new PacketReaderProtocol();

        mDispatcher = new Dispatcher();
        // The device info provider cannot be rebuilt from the parcel, so the data helper below
        // receives null for it and the performance monitor stays null.
        mDeviceInfoProvider = null;

        mDrariRoDataHelper = new ClientDataHelper(this, null);
        mNetPerformanceMonitor = null;
    }

    public static class Builder {
        /**
         * Defaults used when a setter is never called: id 0; app id and version code -1; platform
         * "and"; language DEFAULT_LANGUAGE_CODE; empty gv, domain and backup server; 30000 for
         * both timeouts.
         */
        private int mId = 0;
        private int mAppId = -1;
        private String mPlatformName = "and";
        private String mAppName = null;
        private String mVersionName = null;
        private int mVersionCode = -1;
        private String mReleaseChannel = null;
        private String mPackageName = null;
        private int mLinkMode = 0;
        private String mLanguageCode = DEFAULT_LANGUAGE_CODE;
        private String mGv = "";
        private DrariRoIpConfig mIpConfig;
        private String mDomain = "";
        private String mBackupServer = "";
        private int mRequestTimeout  = 30000;
        private int mConnectTimeout = 30000;
        /**
         * These stay null until a setter accepts a value, and the options and parcel carry that
         * null state through.
         */
        private Integer mShortConnectionKeepAlive;
        private Boolean mCanRetryConnect;
        private Integer mMaxRetryConnectTimes;

        /**
         * Both data caps default to 5 MB.
         */
        private int mMaxWriteDataMB = 5;
        private int mMaxReadDataMB = 5;

        /**
         * Global push is off by default; resend on network change, background activity and QoS are
         * on.
         */
        private boolean mGlobalPushEnable = false;
        private boolean mResendWhenNetChangedEnable = true;
        private boolean mBackgroundActivityEnable = true;
        private boolean mQoSEnable = true;

        /**
         * The heartbeat intervals have no defaults and stay 0 unless set. Their setters accept any
         * int, and nothing checks that init is at most max.
         */
        private int mHeartInitInterval;
        private int mHeartMaxInterval;
        private int mHeartIncreaseInterval;
        private int mHeartDecreaseInterval;

        /**
         * The pluggable objects have no defaults, and build() passes any nulls through unchanged.
         */
        private IReaderProtocol mReaderProtocol;
        private IRequestDataConverter mRequestDataConverter;

        private IHeartbeatProtocol mHeartBeatProtocol;
        private Dispatcher mDispatcher;

        private DeviceInfoProvider mDeviceInfoProvider;

        private NetPerformanceMonitor mNetPerformanceMonitor;

        public Builder() {

        }

        public Builder setId(int id) {
            mId = id;
            return this;
        }

        public Builder setAppId(int appId) {
            mAppId = appId;
            return this;
        }

        public Builder setPlatformName(String platformName) {
            mPlatformName = platformName;
            return this;
        }

        public Builder setAppName(String appName) {
            mAppName = appName;
            return this;
        }

        public Builder setVersionName(String versionName) {
            mVersionName = versionName;
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            mVersionCode = versionCode;
            return this;
        }

        public Builder setReleaseChannel(String releaseChannel) {
            mReleaseChannel = releaseChannel;
            return this;
        }

        public Builder setPackageName(String packageName) {
            mPackageName = packageName;
            return this;
        }

        public Builder setLinkMode(int linkMode) {
            mLinkMode = linkMode;
            return this;
        }

        public Builder setLanguageCode(String languageCode) {
            mLanguageCode = languageCode;
            return this;
        }

        public Builder setGv(String gv) {
            mGv = gv;
            return this;
        }

        public Builder setIpConfig(DrariRoIpConfig ipConfig) {
            mIpConfig = ipConfig;
            return this;
        }

        public Builder setDomain(String domain) {
            mDomain = domain;
            return this;
        }

        public Builder setBackupServer(String backupServer) {
            mBackupServer = backupServer;
            return this;
        }

        /**
         * Zero or negative values are ignored and the current value is kept. For example,
         * setRequestTimeout(0) leaves the default 30000.
         */
        public Builder setRequestTimeout(int requestTimeout)
        {
            if (requestTimeout <= 0) {
                return this;
            }
            mRequestTimeout = requestTimeout;
            return this;
        }

        /**
         * Same rule as the request timeout: a non-positive value keeps the current connect
         * timeout.
         */
        public Builder setConnectTimeout(int connectTimeout)
        {
            if (connectTimeout <= 0) {
                return this;
            }
            mConnectTimeout = connectTimeout;
            return this;
        }



        /**
         * Only positive values are stored; null or 0 is ignored. Once set, this value cannot be
         * cleared back to null through the builder.
         */
        public Builder setShortConnectionKeepAlive(Integer shortConnectionKeepAlive) {
            if (shortConnectionKeepAlive != null && shortConnectionKeepAlive > 0) {
                mShortConnectionKeepAlive = shortConnectionKeepAlive;
            }
            return this;
        }

        /**
         * Null, 0 or negative leaves the current value, which is null unless an earlier call
         * stored a positive count.
         */
        public Builder setMaxRetryConnectTimes(Integer maxRetryConnectTimes) {
            if (maxRetryConnectTimes == null || maxRetryConnectTimes <= 0) {
                return this;
            } else {
                mMaxRetryConnectTimes = maxRetryConnectTimes;
            }
            return this;
        }

        /**
         * Accepts null, which puts the flag back into the unset state.
         */
        public Builder setCanRetryConnect(Boolean canRetryConnect) {
            mCanRetryConnect = canRetryConnect;
            return this;
        }

        /**
         * Zero or negative keeps the current cap; for example, -1 leaves the default of 5.
         */
        public Builder setMaxWriteDataMB(int maxWriteDataMB)
        {
            if (maxWriteDataMB <= 0) {
                return this;
            }
            mMaxWriteDataMB = maxWriteDataMB;
            return this;
        }

        /**
         * Same rule as the write cap: only positive values replace the current read cap.
         */
        public Builder setMaxReadDataMB(int maxReadDataMB)
        {
            if (maxReadDataMB <= 0) {
                return this;
            }
            mMaxReadDataMB = maxReadDataMB;
            return this;
        }

        public Builder setGlobalPushEnable(boolean globalPushEnable)
        {
            mGlobalPushEnable = globalPushEnable;
            return this;
        }

        public Builder setResendWhenNetChangedEnable(boolean enable)
        {
            mResendWhenNetChangedEnable = enable;
            return this;
        }

        public Builder setBackgroundActivityEnable(boolean enable)
        {
            mBackgroundActivityEnable = enable;
            return this;
        }

        public Builder setQoSEnable(boolean enable)
        {
            mQoSEnable = enable;
            return this;
        }

        /**
         * Stored as given, with no range check.
         */
        public Builder setHeartInitInterval(int initInterval) {
            mHeartInitInterval = initInterval;
            return this;
        }

        public Builder setHeartMaxInterval(int maxInterval) {
            mHeartMaxInterval = maxInterval;
            return this;
        }

        public Builder setHeartIncreaseInterval(int increaseInterval) {
            mHeartIncreaseInterval = increaseInterval;
            return this;
        }

        public Builder setHeartDecreaseInterval(int decreaseInterval) {
            mHeartDecreaseInterval = decreaseInterval;
            return this;
        }

        public Builder setReaderProtocol(IReaderProtocol protocol)
        {
            mReaderProtocol = protocol;
            return this;
        }

        public Builder setRequestDataConverter(IRequestDataConverter requestDataConverter)
        {
            mRequestDataConverter = requestDataConverter;
            return this;
        }

        public Builder setHeartBeatProtocol(IHeartbeatProtocol heartBeatProtocol)
        {
            mHeartBeatProtocol = heartBeatProtocol;
            return this;
        }

        public Builder setDispatcher(Dispatcher dispatcher) {
            mDispatcher = dispatcher;
            return this;
        }

        /**
         * Stores the provider that the built options pass to ClientDataHelper.
         */
        public Builder setDeviceInfoFactory(DeviceInfoProvider deviceInfoProvider) {
            mDeviceInfoProvider = deviceInfoProvider;
            return this;
        }

        public Builder setNetPerformanceMonitor(NetPerformanceMonitor netPerformanceMonitor) {
            mNetPerformanceMonitor = netPerformanceMonitor;
            return this;
        }

        /**
         * Each call creates a new options object with its own ClientDataHelper, so one builder can
         * produce several options.
         */
        public DrariRoOptions build() {
            return new DrariRoOptions(this);
        }
    }

    /**
     * Used by the Builder's field initializer. As a compile-time constant, it can be used there
     * even though it is declared later.
     */
    private static final String DEFAULT_LANGUAGE_CODE = "zh_CN";

}
