/*
 * Holds client settings as a plain mutable bean with no checks: each setter stores what it is
 * given and returns this same instance, so settings chain, as in new
 * ClientAppInfo().setAppId(7).setDebug(true).getAppId() giving 7. Getters return the stored value
 * as it is. Unset fields keep their starting values: appId and versionCode -1; maxWriteDataMB and
 * maxReadDataMB 5; log2FileEnable, backgroundActivityEnable, callMonitorEnable, callReportEnable
 * and qoSEnable true; every other number 0, every other flag false and every object null.
 */
package com.mi.drariro.sdk.data;

/**
 * What the older facades build their client from: one value per DrariRoClient.Builder setting.
 * A medium connection is the short link (link mode 1).
 */
public class ClientAppInfo {
    /**
     * Starts at 0, unlike appId, which starts at -1; the two are independent fields.
     */
    private int id;
    /**
     * -1 until set, and no setter rejects -1 or any other value, so a reader can't tell an
     * explicit -1 from an unset one.
     */
    private int appId = -1;
    private String platformName;
    private String appName;
    private String versionName;
    /**
     * Starts at -1, like appId, and carries the same ambiguity for an explicit -1.
     */
    private int versionCode = -1;
    private String releaseChannel;
    private String packageName;
    private String gv;
    /**
     * The setter keeps the very object passed and the getter hands that same object back, so both
     * sides share one instance.
     */
    private DrariRoIpConfig drariRoIpConfig;
    private String domain;
    private String backServer;
    /**
     * Starts false, so the medium connection is off unless it is asked for.
     */
    private boolean mediumConnection;
    private String languageCode;
    /**
     * Both timeouts start at 0 and are stored with no unit or range check, so a negative value is
     * kept as given.
     */
    private int requestTimeout;
    private int connectTimeout;
    private String logPath;
    /**
     * Starts true, unlike most of the flags here.
     */
    private boolean log2FileEnable = true;
    /**
     * maxLog and maxLogKeepDays start at 0 and accept any int, zero and negative values included.
     */
    private int maxLog;
    private int maxLogKeepDays;
    /**
     * Both data limits start at 5 and, like every number here, accept any int.
     */
    private int maxWriteDataMB = 5;
    private int maxReadDataMB = 5;
    /**
     * This flag and the two after it start true, so turning one off needs an explicit false.
     */
    private boolean backgroundActivityEnable = true;
    private boolean callMonitorEnable = true;
    private boolean callReportEnable = true;
    /**
     * Starts false, the only flag in this group that does.
     */
    private boolean globalPushEnable;
    private boolean qoSEnable = true;
    /**
     * Starts at 0 and is not checked against the heart intervals.
     */
    private int shortConnectionKeepAlive;
    /**
     * The three heart intervals start at 0 and are not checked against each other, so a max below
     * the initial value is stored as given.
     */
    private int heartInitInterval;
    private int heartMaxInterval;
    private int heartIncreaseInterval;
    private boolean debug;

    public int getId() {
        return id;
    }

    public ClientAppInfo setId(int id) {
        this.id = id;
        return this;
    }

    public int getAppId() {
        return appId;
    }

    public ClientAppInfo setAppId(int appId) {
        this.appId = appId;
        return this;
    }

    public String getPlatformName() {
        return platformName;
    }

    public ClientAppInfo setPlatformName(String platformName) {
        this.platformName = platformName;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public ClientAppInfo setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getVersionName() {
        return versionName;
    }

    public ClientAppInfo setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public ClientAppInfo setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public String getReleaseChannel() {
        return releaseChannel;
    }

    public ClientAppInfo setReleaseChannel(String releaseChannel) {
        this.releaseChannel = releaseChannel;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public ClientAppInfo setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getGv() {
        return gv;
    }

    public ClientAppInfo setGv(String gv) {
        this.gv = gv;
        return this;
    }

    /**
     * Returns the stored reference itself, or null when it was never set.
     */
    public DrariRoIpConfig getDrariRoIpConfig() {
        return drariRoIpConfig;
    }

    public ClientAppInfo setDrariRoIpConfig(DrariRoIpConfig drariRoIpConfig) {
        this.drariRoIpConfig = drariRoIpConfig;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Stores the string as given, with no trimming or format check; null is accepted.
     */
    public ClientAppInfo setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public String getBackServer() {
        return backServer;
    }

    public ClientAppInfo setBackServer(String backServer) {
        this.backServer = backServer;
        return this;
    }

    /**
     * A plain read of the flag; nothing else in the class depends on it.
     */
    public boolean isMediumConnection() {
        return mediumConnection;
    }

    public ClientAppInfo setMediumConnection(boolean mediumConnection) {
        this.mediumConnection = mediumConnection;
        return this;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public ClientAppInfo setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
        return this;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public ClientAppInfo setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public ClientAppInfo setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public String getLogPath() {
        return logPath;
    }

    /**
     * Stored as given, like every string here, so a null path stays null.
     */
    public ClientAppInfo setLogPath(String logPath) {
        this.logPath = logPath;
        return this;
    }

    public boolean isLog2FileEnable() {
        return log2FileEnable;
    }

    public ClientAppInfo setLog2FileEnable(boolean log2FileEnable) {
        this.log2FileEnable = log2FileEnable;
        return this;
    }

    public int getMaxLog() {
        return maxLog;
    }

    public ClientAppInfo setMaxLog(int maxLog) {
        this.maxLog = maxLog;
        return this;
    }

    public int getMaxLogKeepDays() {
        return maxLogKeepDays;
    }

    public ClientAppInfo setMaxLogKeepDays(int maxLogKeepDays) {
        this.maxLogKeepDays = maxLogKeepDays;
        return this;
    }

    public int getMaxWriteDataMB() {
        return maxWriteDataMB;
    }

    public ClientAppInfo setMaxWriteDataMB(int maxWriteDataMB) {
        this.maxWriteDataMB = maxWriteDataMB;
        return this;
    }

    public int getMaxReadDataMB() {
        return maxReadDataMB;
    }

    public ClientAppInfo setMaxReadDataMB(int maxReadDataMB) {
        this.maxReadDataMB = maxReadDataMB;
        return this;
    }

    public boolean isBackgroundActivityEnable() {
        return backgroundActivityEnable;
    }

    public ClientAppInfo setBackgroundActivityEnable(boolean backgroundActivityEnable) {
        this.backgroundActivityEnable = backgroundActivityEnable;
        return this;
    }

    public boolean isCallMonitorEnable() {
        return callMonitorEnable;
    }

    public ClientAppInfo setCallMonitorEnable(boolean callMonitorEnable) {
        this.callMonitorEnable = callMonitorEnable;
        return this;
    }

    public boolean isCallReportEnable() {
        return callReportEnable;
    }

    public ClientAppInfo setCallReportEnable(boolean callReportEnable) {
        this.callReportEnable = callReportEnable;
        return this;
    }

    public boolean isGlobalPushEnable() {
        return globalPushEnable;
    }

    public ClientAppInfo setGlobalPushEnable(boolean globalPushEnable) {
        this.globalPushEnable = globalPushEnable;
        return this;
    }

    public boolean isQoSEnable() {
        return qoSEnable;
    }

    public ClientAppInfo setQoSEnable(boolean qoSEnable) {
        this.qoSEnable = qoSEnable;
        return this;
    }

    public int getShortConnectionKeepAlive() {
        return shortConnectionKeepAlive;
    }

    public ClientAppInfo setShortConnectionKeepAlive(int shortConnectionKeepAlive) {
        this.shortConnectionKeepAlive = shortConnectionKeepAlive;
        return this;
    }

    public int getHeartInitInterval() {
        return heartInitInterval;
    }

    public ClientAppInfo setHeartInitInterval(int heartInitInterval) {
        this.heartInitInterval = heartInitInterval;
        return this;
    }

    public int getHeartMaxInterval() {
        return heartMaxInterval;
    }

    public ClientAppInfo setHeartMaxInterval(int heartMaxInterval) {
        this.heartMaxInterval = heartMaxInterval;
        return this;
    }

    public int getHeartIncreaseInterval() {
        return heartIncreaseInterval;
    }

    public ClientAppInfo setHeartIncreaseInterval(int heartIncreaseInterval) {
        this.heartIncreaseInterval = heartIncreaseInterval;
        return this;
    }

    /**
     * A plain read; no other setting here changes with debug.
     */
    public boolean isDebug() {
        return debug;
    }

    public ClientAppInfo setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }
}
