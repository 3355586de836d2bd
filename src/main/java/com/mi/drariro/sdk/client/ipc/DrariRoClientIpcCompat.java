/*
 * Keeps the old static MiLink-style API working by sending most calls to one lazily created
 * DrariRoIpcClient that is bound to DrariRoClientIpcCompatService. Legacy listeners live in static
 * fields. Four private adapter listeners turn the client's callbacks into the legacy callbacks and
 * integer states. Each adapter is registered on the client while its legacy listener is set and
 * removed once nothing needs it. Send and login methods call connect first if connect has never
 * been called, so callers may skip an explicit connect. The overloads without a timeout pass -1
 * and end up in the two full sendAsync forms or in sendSync.
 */
package com.mi.drariro.sdk.client.ipc;

import com.mi.drariro.ipc.DrariRoIpcClient;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.SimpleCallback;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.callback.OnLoginStatusChangedListener;
import com.mi.drariro.sdk.callback.OnPacketReceivedListener;
import com.mi.drariro.sdk.callback.OnPushReceivedListener;
import com.mi.drariro.sdk.client.IEventListener;
import com.mi.drariro.sdk.client.IPacketListener;
import com.mi.drariro.sdk.client.IPushPacketListener;
import com.mi.drariro.sdk.client.DrariRoException;
import com.mi.drariro.sdk.client.DrariRoObserver;
import com.mi.drariro.sdk.client.SendPacketListener;
import com.mi.drariro.sdk.data.ConnectStatus;
import com.mi.drariro.sdk.data.LoginStatus;
import com.mi.drariro.sdk.exception.ResponseException;
import com.mi.drariro.sdk.session.common.ResponseListener;

import java.util.ArrayList;

/**
 * 兼容老版本MiLinkCompat接口
 */
public class DrariRoClientIpcCompat {

    /**
     * Log tag used when a send result arrives and no listener is set to receive it.
     */
    private static final String TAG = "DrariRoClientIpcCompat";
    /**
     * Volatile so the double-checked creation in getDrariRoIpcClient publishes a fully built client
     * to other threads.
     */
    private static volatile DrariRoIpcClient<DrariRoClientIpcCompatService> sDrariRoIpcClient;
    /**
     * Legacy listeners stored by the setters below. The static adapters read them each time the
     * client delivers a callback, and a null field means that callback is dropped.
     */
    private static DrariRoObserver mDrariRoObserver;
    private static IEventListener mEventListener;
    private static IPushPacketListener mPushPacketListener;
    private static IPacketListener mPacketListener;

    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private DrariRoClientIpcCompat() {
    }

    /**
     * Kept for old callers. It does nothing beyond calling the matching login overload.
     */
    @Deprecated
    public static void init(String appId, String appSecret, String userId, boolean accessWeakNetwork) {
        login(appId, appSecret, userId, accessWeakNetwork);
    }

    /**
     * Same as the other deprecated init, with extra login data passed through unchanged.
     */
    @Deprecated
    public static void init(String appId, String appSecret, String userId, byte[] extraData, boolean accessWeakNetwork) {
        login(appId, appSecret, userId, extraData, accessWeakNetwork);
    }

    /**
     * The log level argument is accepted and ignored.
     */
    @Deprecated
    public static void setDrariroLogLevel(int logLevel) {
        //兼容API
    }

    /**
     * Send async.
     *
     * @param packetData          the packet data
     * @param timeOutMilliseconds the time out milliseconds
     * @param listener            the response listener
     */
    public static void sendAsync(final PacketData packetData, int timeOutMilliseconds, final ResponseListener listener) {
        // Connects on first use, so a send made before any connect still starts the connection.
        // Later sends skip this step because isConnectCalled stays set.
        if (!getDrariRoIpcClient().isConnectCalled()) {
            getDrariRoIpcClient().connect();
        }
        // Adapts the client's SimpleCallback to the legacy ResponseListener. On success it reports
        // code 0 with the response packet. On failure it passes the exception's error code and
        // message. With a null listener, both outcomes are only logged.
        getDrariRoIpcClient().sendAsync(packetData, timeOutMilliseconds, new SimpleCallback() {
            @Override
            public void onResponse(PacketData request, PacketData response) {
                if (listener != null) {
                    listener.onDataSendSuccess(0, response);
                } else {
                    DrariRoLog.d(TAG, "sendAsync onResponse...but ignored.");
                }
            }

            @Override
            public void onFailure(PacketData request, ResponseException e) {
                if (listener != null) {
                    listener.onDataSendFailed(e.getErrorCode(), e.getMessage());
                } else {
                    DrariRoLog.d(TAG, "sendAsync onFailure...but ignored.");
                }
            }
        });
    }

    /**
     * Send sync packet data.
     *
     * @param packetData          the packet data
     * @param timeOutMilliseconds the time out milliseconds
     * @return the packet data
     * @throws DrariRoException if sending fails
     */
    public static PacketData sendSync(PacketData packetData, int timeOutMilliseconds) throws DrariRoException {
        // Same connect-on-first-use step as sendAsync, done before the blocking send.
        if (!getDrariRoIpcClient().isConnectCalled()) {
            getDrariRoIpcClient().connect();
        }
        try {
            return getDrariRoIpcClient().sendSync(packetData, timeOutMilliseconds);
        } catch (ResponseException e) {
            // Rewraps the failure so legacy callers only need to catch DrariRoException, keeping
            // the error code and message.
            throw new DrariRoException(e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * 设置事件监听
     *
     * @param eventListener the event listener
     */
    public static void setEventListener(IEventListener eventListener) {
        // The field is stored before the adapter is added or removed. This keeps the login
        // adapter's null check correct on the very next status change.
        mEventListener = eventListener;
        // The login adapter is shared with setDrariroStateObserver, so it is removed only when
        // neither the event listener nor the state observer is set.
        if (mEventListener != null) {
            getDrariRoIpcClient().addOnLoginStatusChangedListener(sLoginStatusChangedListener);
        } else {
            if (mDrariRoObserver == null) {
                getDrariRoIpcClient().removeOnLoginStatusChangedListener(sLoginStatusChangedListener);
            }
        }
    }

    /**
     * 设置推送监听
     *
     * @param pushPacketListener the push packet listener
     */
    public static void setPushPacketListener(IPushPacketListener pushPacketListener) {
        // A non-null listener registers the shared push adapter and null removes it. Calling again
        // with another non-null listener only swaps the field, and the adapter is added to the
        // client once more.
        mPushPacketListener = pushPacketListener;
        if (mPushPacketListener != null) {
            getDrariRoIpcClient().addOnPushReceivedListener(sPushReceivedListener);
        } else {
            getDrariRoIpcClient().removeOnPushReceivedListener(sPushReceivedListener);
        }
    }

    /**
     * 设置接收监听
     *
     * @param packetListener the packet listener
     */
    public static void setPacketListener(IPacketListener packetListener) {
        // Same pattern as the push setter, using the shared packet-received adapter.
        mPacketListener = packetListener;
        if (mPacketListener != null) {
            getDrariRoIpcClient().addOnPacketReceivedListener(sPacketReceivedListener);
        } else {
            getDrariRoIpcClient().removeOnPacketReceivedListener(sPacketReceivedListener);
        }
    }

    /**
     * Variant for SendPacketListener. A success hands over only the response packet, and a failure
     * passes the error code and message. With a null listener, both outcomes are only logged.
     */
    public static void sendAsync(PacketData request, int timeout, SendPacketListener sendPacketListener) {
        if (!getDrariRoIpcClient().isConnectCalled()) {
            getDrariRoIpcClient().connect();
        }
        getDrariRoIpcClient().sendAsync(request, timeout, new SimpleCallback() {
            @Override
            public void onResponse(PacketData request, PacketData response) {
                if (sendPacketListener != null) {
                    sendPacketListener.onResponse(response);
                } else {
                    DrariRoLog.d(TAG, "sendAsync onResponse...but ignored.");
                }
            }

            @Override
            public void onFailure(PacketData request, ResponseException e) {
                if (sendPacketListener != null) {
                    sendPacketListener.onFailed(e.getErrorCode(), e.getMessage());
                } else {
                    DrariRoLog.d(TAG, "sendAsync onFailure...but ignored.");
                }
            }
        });
    }

    /**
     * The observer needs both adapters. Server state comes from the connect adapter and login
     * state comes from the login adapter. Clearing the observer always removes the connect
     * adapter. The login adapter stays while an event listener still depends on it.
     */
    public static void setDrariroStateObserver(DrariRoObserver observer) {
        mDrariRoObserver = observer;
        if (mDrariRoObserver != null) {
            getDrariRoIpcClient().addOnConnectStatusListener(sConnectStatusListener);
            getDrariRoIpcClient().addOnLoginStatusChangedListener(sLoginStatusChangedListener);
        } else {
            getDrariRoIpcClient().removeOnConnectStatusListener(sConnectStatusListener);
            if (mEventListener == null) {
                getDrariRoIpcClient().removeOnLoginStatusChangedListener(sLoginStatusChangedListener);
            }
        }
    }

    /**
     * Accepted for compatibility; it changes nothing and always returns true.
     */
    @Deprecated
    public static boolean setTimeoutMultiply(float timeoutMultiply) {
        return true;
    }

    /**
     * Accepted for compatibility; it changes nothing and always returns true.
     */
    @Deprecated
    public static boolean enableConnectModeManual(boolean enable) {
        return true;
    }

    /**
     * Manual address settings are ignored.
     */
    @Deprecated
    public static void setIpAndPortInManualMode(String ip, int port) {
    }

    public static void connect() {
        getDrariRoIpcClient().connect();
    }

    public static void disconnect() {
        getDrariRoIpcClient().disconnect();
    }

    public static boolean isConnected() {
        return getDrariRoIpcClient().isConnected();
    }

    /**
     * Login without extra data; extraData is passed on as null.
     */
    public static void login(String appId, String appSecret, String userId, boolean accessWeakNetwork) {
        login(appId, appSecret, userId, null, accessWeakNetwork);
    }

    public static void login(String appId, String appSecret, String userId, byte[] extraData, boolean accessWeakNetwork) {
        // Kept in a local only for the connect check. The login call below fetches the same
        // singleton again.
        DrariRoIpcClient<DrariRoClientIpcCompatService> drariRoIpcClient = getDrariRoIpcClient();
        if (!drariRoIpcClient.isConnectCalled()) {
            drariRoIpcClient.connect();
        }
        // The user id goes in the client's user id place; the app's id and secret follow as its
        // token and security.
        getDrariRoIpcClient().login(userId, appId, appSecret, extraData, accessWeakNetwork);
    }

    /**
     * True when the client reports being logged in. Same result as isDrariRoLogined.
     */
    public static boolean isLogin() {
        return getDrariRoIpcClient().isLogin();
    }

    public static String getUserId() {
        return getDrariRoIpcClient().getUserId();
    }

    public static void logout() {
        getDrariRoIpcClient().logout();
    }

    /**
     * The four heartbeat setters pass milliseconds straight to the client. Their ranges and how
     * they combine are decided there.
     */
    public static void setHeartDecreaseInterval(int milliseconds) {
        getDrariRoIpcClient().setHeartDecreaseInterval(milliseconds);
    }

    public static void setHeartIncreaseInterval(int milliseconds) {
        getDrariRoIpcClient().setHeartIncreaseInterval(milliseconds);
    }

    public static void setHeartInitInterval(int milliseconds) {
        getDrariRoIpcClient().setHeartInitInterval(milliseconds);
    }

    public static void setHeartMaxInterval(int milliseconds) {
        getDrariRoIpcClient().setHeartMaxInterval(milliseconds);
    }

    public static boolean hasLoginAction() {
        return getDrariRoIpcClient().hasLoginAction();
    }

    public static void bindService() {
        getDrariRoIpcClient().bindService();
    }

    public static void unbindService() {
        getDrariRoIpcClient().unbindService();
    }

    /**
     * The legacy name forceReconnect maps to the client's reconnect.
     */
    public static void forceReconnect() {
        getDrariRoIpcClient().reconnect();
    }

    public static ConnectStatus getConnectStatus() {
        return getDrariRoIpcClient().getConnectStatus();
    }

    /**
     * Returns the integer code inside ConnectStatus, not the ConnectStatus object returned by
     * getConnectStatus.
     */
    public static int getDrariRoConnectStatus() {
        return getDrariRoIpcClient().getConnectStatus().getStatus();
    }

    /**
     * Sets the client's default time to wait for the service binder, in milliseconds.
     */
    public static void setDefaultWaitBinderTimeout(int milliseconds) {
        getDrariRoIpcClient().setDefaultWaitBinderTimeout(milliseconds);
    }

    public static void clearLogFile() {
        getDrariRoIpcClient().clearLogFile();
    }

    /**
     * The public add/remove listener methods register caller listeners directly on the client.
     * They work alongside the private adapters, and the removeAll variants are executed entirely
     * by the client.
     */
    public static void addOnConnectStatusListener(OnConnectStatusListener listener) {
        getDrariRoIpcClient().addOnConnectStatusListener(listener);
    }

    public static void removeAllOnConnectStatusListeners() {
        getDrariRoIpcClient().removeAllOnConnectStatusListeners();
    }

    public static void removeOnConnectStatusListener(OnConnectStatusListener listener) {
        getDrariRoIpcClient().removeOnConnectStatusListener(listener);
    }

    public static void addOnPushReceivedListener(OnPushReceivedListener listener) {
        getDrariRoIpcClient().addOnPushReceivedListener(listener);
    }

    public static void removeAllOnPushReceivedListeners() {
        getDrariRoIpcClient().removeAllOnPushReceivedListeners();
    }

    public static void removeOnPushReceivedListener(OnPushReceivedListener listener) {
        getDrariRoIpcClient().removeOnPushReceivedListener(listener);
    }

    public static void addOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        getDrariRoIpcClient().addOnLoginStatusChangedListener(listener);
    }

    public static void removeAllOnLoginStatusChangedListeners() {
        getDrariRoIpcClient().removeAllOnLoginStatusChangedListeners();
    }

    public static void removeOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        getDrariRoIpcClient().removeOnLoginStatusChangedListener(listener);
    }

    public static void clearCache() {
        getDrariRoIpcClient().clearCache();
    }

    /**
     * Deprecated alias that only disconnects.
     */
    @Deprecated
    public static void close() {
        getDrariRoIpcClient().disconnect();
    }

    public static boolean isDrariRoLogined() {
        return getDrariRoIpcClient().isLogin();
    }

    /**
     * Deprecated duplicate of getDrariRoConnectStatus.
     */
    @Deprecated
    public static int getDrariRoConnectState() {
        return getDrariRoIpcClient().getConnectStatus().getStatus();
    }

    /**
     * logoff only disconnects. It does not call logout, unlike the logout method above.
     */
    public static void logoff() {
        getDrariRoIpcClient().disconnect();
    }

    /**
     * Forwards to the two-argument overload with timeout -1.
     */
    public static void sendAsync(final PacketData packetData) {
        // Overloads without a timeout pass -1; its meaning is decided by DrariRoIpcClient.
        sendAsync(packetData, -1);
    }

    /**
     * The cast picks the ResponseListener overload. A bare null would match both the
     * ResponseListener and SendPacketListener overloads and not compile. With no listener, results
     * are only logged.
     */
    public static void sendAsync(final PacketData packetData, int timeOutMilliseconds) {
        sendAsync(packetData, timeOutMilliseconds, (ResponseListener) null);
    }

    /**
     * SendPacketListener form with the default timeout of -1.
     */
    public static void sendAsync(PacketData packetData, SendPacketListener sendPacketListener) {
        sendAsync(packetData, -1, sendPacketListener);
    }

    public static void sendAsync(final PacketData packetData, final ResponseListener listener) {
        sendAsync(packetData, -1, listener);
    }

    /**
     * Blocking send with timeout -1. Failures are still rethrown as DrariRoException.
     */
    public static PacketData sendSync(PacketData packetData) throws DrariRoException {
        return sendSync(packetData, -1);
    }

    /**
     * Double-checked lazy creation. The first caller builds the client inside the class lock, and
     * later callers read the volatile field without locking. The true constructor argument is
     * interpreted by DrariRoIpcClient.
     */
    private static DrariRoIpcClient<DrariRoClientIpcCompatService> getDrariRoIpcClient() {
        if (sDrariRoIpcClient == null) {
            synchronized (DrariRoClientIpcCompat.class) {
                if (sDrariRoIpcClient == null) {
                    sDrariRoIpcClient = new DrariRoIpcClient<DrariRoClientIpcCompatService>(DrariRoClientIpcCompatService.class,
                            true);
                }
            }
        }
        return sDrariRoIpcClient;
    }

    /**
     * Turns connection events into legacy integer states: connecting reports (1, 0), connected
     * reports (2, 1), disconnected reports (0, 2). The old state is fixed for each event rather
     * than tracked. So a disconnect that comes while still connecting still reports oldState 2.
     */
    private static final OnConnectStatusListener sConnectStatusListener = new OnConnectStatusListener() {
        @Override
        public void onConnecting(int reconnectTs, boolean connectTriggeredByAlarm) {
            if (mDrariRoObserver != null) {
                mDrariRoObserver.onServerStateUpdate(1, 0);
            }
        }

        @Override
        public void onConnected(int connectTs) {
            if (mDrariRoObserver != null) {
                mDrariRoObserver.onServerStateUpdate(2, 1);
            }
        }

        @Override
        public void onDisconnected(boolean manualDisconnect, int errorType, String errorMsg) {
            if (mDrariRoObserver != null) {
                mDrariRoObserver.onServerStateUpdate(0, 2);
            }
        }
    };

    /**
     * Turns LoginStatus into legacy login states. LOGINING gives 1, LOGINED gives 2, and every
     * other status gives 0. For those other statuses, it may then also raise an event on the event
     * listener.
     */
    private static final OnLoginStatusChangedListener sLoginStatusChangedListener = new OnLoginStatusChangedListener() {
        @Override
        public void onLoginStatusChanged(LoginStatus status) {
            if (status == LoginStatus.LOGINING) {
                if (mDrariRoObserver != null) {
                    mDrariRoObserver.onLoginStateUpdate(1);
                }
            } else if (status == LoginStatus.LOGINED) {
                if (mDrariRoObserver != null) {
                    mDrariRoObserver.onLoginStateUpdate(2);
                }
            } else {
                if (mDrariRoObserver != null) {
                    mDrariRoObserver.onLoginStateUpdate(0);
                }
                // Logging out normally only reports state 0 to the observer and raises no event.
                if (status == LoginStatus.UNLOGIN) {
                    return;
                }
                // Either kind of token expiry is reported as a single service-token-expired event.
                if (status == LoginStatus.B2_TOKEN_EXPIRED || status == LoginStatus.SERVICE_TOKEN_EXPIRED) {
                    if (mEventListener != null) {
                        mEventListener.onEventServiceTokenExpired();
                    }
                } else {
                    if (mEventListener != null) {
                        // Any other non-login status is reported as a kick, carrying the status's
                        // own code, the current wall-clock time and an empty message. For example,
                        // a status whose getStatus returns 5 produces onEventKickedByServer(5,
                        // now, "").
                        mEventListener.onEventKickedByServer(status.getStatus(), System.currentTimeMillis(), "");
                    }
                }
            }
        }
    };

    /**
     * Passes each push packet to the legacy push listener when one is set.
     */
    private static final OnPushReceivedListener sPushReceivedListener = new OnPushReceivedListener() {
        @Override
        public void onPushReceived(PacketData packetData) {
            if (mPushPacketListener != null) {
                mPushPacketListener.onReceive(packetData);
            }
        }
    };

    /**
     * The legacy packet listener takes a list, so each received packet is wrapped in a new
     * one-element list. Each packet therefore produces its own onReceive call.
     */
    private static final OnPacketReceivedListener sPacketReceivedListener = new OnPacketReceivedListener() {
        @Override
        public void onPacketReceived(PacketData packetData) {
            if (mPacketListener != null) {
                ArrayList<PacketData> list = new ArrayList<>(1);
                list.add(packetData);
                mPacketListener.onReceive(list);
            }
        }
    };
}
