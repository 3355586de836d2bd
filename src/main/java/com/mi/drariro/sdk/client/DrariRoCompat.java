/*
 * Static helpers shared by the compat clients. createDrariRoClient copies the global ClientAppInfo
 * onto a DrariRoClient builder, so that global state must be initialized first. Each of the three
 * send helpers issues connect() when it has not been called, then builds a call with
 * newCall(packet, timeout). The async helpers queue that call and convert its callbacks to the
 * caller's listener style, while the sync helper runs it and converts the exception.
 */
package com.mi.drariro.sdk.client;

import com.mi.drariro.sdk.DrariRoClient;
import com.mi.drariro.sdk.SimpleCallback;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.base.GlobalCompat;
import com.mi.drariro.sdk.callback.DeviceInfoProvider;
import com.mi.drariro.sdk.data.ClientAppInfo;
import com.mi.drariro.sdk.exception.ResponseException;
import com.mi.drariro.sdk.session.common.ResponseListener;

/**
 * MILINK工具类
 *
 */
public class DrariRoCompat {

    private static final int DEFAULT_TIMEOUT = 30 * 1000;

    /**
     * 根据全局的ClientAppInfo创建一个MiLinkClient实例
     */
    public static DrariRoClient createDrariRoClient() {
        // Throws IllegalArgumentException rather than returning null, so callers such as
        // getDrariRoClient() never cache a missing client.
        ClientAppInfo clientAppInfo = GlobalCompat.getClientAppInfo();
        if (clientAppInfo == null) {
            throw new IllegalArgumentException("please call init() first.");
        }
        // Values pass through unchanged except three. Link mode is 1 for a medium connection and 0
        // otherwise. Request and connect timeouts fall back to 30000 ms when not positive: a
        // configured 0 or -5 becomes 30000, while 15000 is kept.
        return new DrariRoClient.Builder()
                .setId(clientAppInfo.getId())
                .setAppId(clientAppInfo.getAppId())
                .setPlatformName(clientAppInfo.getPlatformName())
                .setAppName(clientAppInfo.getAppName())
                .setVersionName(clientAppInfo.getVersionName())
                .setVersionCode(clientAppInfo.getVersionCode())
                .setReleaseChannel(clientAppInfo.getReleaseChannel())
                .setPackageName(clientAppInfo.getPackageName())
                .setGv(clientAppInfo.getGv())
                .setIpConfig(clientAppInfo.getDrariRoIpConfig())
                .setDomain(clientAppInfo.getDomain())
                .setBackupServer(clientAppInfo.getBackServer())
                .setLinkMode(clientAppInfo.isMediumConnection() ? 1 : 0)
                .setLanguageCode(clientAppInfo.getLanguageCode())
                .setRequestTimeout(clientAppInfo.getRequestTimeout() > 0 ? clientAppInfo.getRequestTimeout() : 30 * 1000)
                .setConnectTimeout(clientAppInfo.getConnectTimeout() > 0 ? clientAppInfo.getConnectTimeout() : 30 * 1000)
                .setLogPath(clientAppInfo.getLogPath())
                .setLog2FileEnable(clientAppInfo.isLog2FileEnable())
                .setMaxLogSize(clientAppInfo.getMaxLog())
                .setMaxLogKeepDays(clientAppInfo.getMaxLogKeepDays())
                .setMaxWriteDataMB(clientAppInfo.getMaxWriteDataMB())
                .setMaxReadDataMB(clientAppInfo.getMaxReadDataMB())
                .setBackgroundActivityEnable(clientAppInfo.isBackgroundActivityEnable())
                .setCallMonitorEnable(clientAppInfo.isCallMonitorEnable())
                .setCallReportEnable(clientAppInfo.isCallReportEnable())
                .setGlobalPushEnable(clientAppInfo.isGlobalPushEnable())
                .setQoSEnable(clientAppInfo.isQoSEnable())
                .setShortConnectionKeepAlive(clientAppInfo.getShortConnectionKeepAlive())
                .setHeartInitInterval(clientAppInfo.getHeartInitInterval())
                .setHeartMaxInterval(clientAppInfo.getHeartMaxInterval())
                .setHeartIncreaseInterval(clientAppInfo.getHeartIncreaseInterval())
                .setDebug(clientAppInfo.isDebug())
                .deviceInfoProvider(
                        new DeviceInfoProvider() {
                            @Override
                            public String getGAID() {
                                // The provider is fetched from GlobalCompat on each call rather
                                // than captured at build time, so a provider set or replaced after
                                // the client exists is still used; with no provider, every id is
                                // null.
                                DeviceInfoProvider provider = GlobalCompat.getProvider();
                                return provider == null ? null : provider.getGAID();
                            }

                            @Override
                            public String getIMEI() {
                                DeviceInfoProvider provider = GlobalCompat.getProvider();
                                return provider == null ? null : provider.getIMEI();
                            }

                            @Override
                            public String getOAID() {
                                DeviceInfoProvider provider = GlobalCompat.getProvider();
                                return provider == null ? null : provider.getOAID();
                            }
                        }
                ).build();
    }

    /**
     * Adapts to ResponseListener: failure passes the exception's error code and message, and
     * success always passes 0 with the response packet. The listener may be null, in which case
     * the call still runs and its result is discarded.
     */
    public static void sendAsync(DrariRoClient client, PacketData packet, int timeout, final ResponseListener listener) {
        // Makes sure a connection attempt has been issued before the call is queued; later sends
        // skip it once isConnectCalled() is true.
        if (!client.isConnectCalled()) {
            client.connect();
        }

        client.newCall(packet, timeout).enqueue(new SimpleCallback() {
            @Override
            public void onFailure(PacketData packet, ResponseException e) {
                if (null != listener) {
                    listener.onDataSendFailed(e.getErrorCode(), e.getMessage());
                }
            }

            @Override
            public void onResponse(PacketData packet, PacketData response) {
                if (null != listener) {
                    listener.onDataSendSuccess(0, response);
                }
            }
        });
    }

    /**
     * Same flow as sendAsync but for SendPacketListener, whose onResponse takes only the response
     * and whose onFailed takes the error code and message.
     */
    public static void sendAsync2(DrariRoClient client, PacketData packet, int timeout, final SendPacketListener listener) {
        if (!client.isConnectCalled()) {
            client.connect();
        }

        client.newCall(packet, timeout).enqueue(new SimpleCallback() {
            @Override
            public void onFailure(PacketData packet, ResponseException e) {
                if (null != listener) {
                    listener.onFailed(e.getErrorCode(), e.getMessage());
                }
            }

            @Override
            public void onResponse(PacketData packet, PacketData response) {
                if (null != listener) {
                    listener.onResponse(response);
                }
            }
        });
    }

    /**
     * Blocks until a response arrives or the call fails. ResponseException is rethrown as
     * DrariRoException, keeping its error code and message.
     */
    public static PacketData sendSync(DrariRoClient client, PacketData packet, int timeout) throws DrariRoException {
        // As in the async helpers, connect() is issued first if it was never called, so connecting
        // is requested before execute() blocks.
        if (!client.isConnectCalled()) {
            client.connect();
        }

        try {
            return client.newCall(packet, timeout).execute();
        } catch (ResponseException e) {
            throw new DrariRoException(e.getErrorCode(), e.getMessage());
        }
    }
}
