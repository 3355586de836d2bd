/*
 * Extends the channel adapter into a process-wide singleton that adds account login, heartbeat
 * tuning and the older packet, push and event listener styles. Each setter for an app-facing
 * listener stores it in a field and registers or unregisters a matching inner DrariRoClient
 * listener, which forwards events to whatever the field holds. Because isChannel() returns false,
 * connection events no longer drive the observer's login state. Instead one login status listener
 * serves both the observer and the event listener, and stays registered while either is set. Login
 * and send paths both issue connect() first when it has not yet been called.
 */
package com.mi.drariro.sdk.client;

import com.mi.drariro.sdk.DrariRoClient;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnLoginStatusChangedListener;
import com.mi.drariro.sdk.callback.OnPacketReceivedListener;
import com.mi.drariro.sdk.callback.OnPushReceivedListener;
import com.mi.drariro.sdk.data.LoginStatus;

import java.util.ArrayList;

/**
 * drariro 引擎实现
 * 注：
 * 在milink数据传输的基础上进行了几层包装，以便适应早期代码的调用方式
 *
 */
public class DrariRoClientCompat extends DrariRoChannelClientCompat {

    /**
     * Maps LOGINING to observer state 1, LOGINED to 2 and every other status to 0. Among those
     * other statuses, UNLOGIN stops there. B2_TOKEN_EXPIRED and SERVICE_TOKEN_EXPIRED notify the
     * event listener that the service token expired. Any remaining status is reported as a kick
     * with the status code, the current time in milliseconds and an empty push content.
     */
    private final OnLoginStatusChangedListener mLoginStatusChangedListener = new OnLoginStatusChangedListener() {
        @Override
        public void onLoginStatusChanged(LoginStatus loginStatus) {
            if (loginStatus == LoginStatus.LOGINING) {
                //登录中
                if (mDrariRoObserver != null) {
                    mDrariRoObserver.onLoginStateUpdate(1);
                }
            } else if (loginStatus == LoginStatus.LOGINED) {
                //已登录
                if (mDrariRoObserver != null) {
                    mDrariRoObserver.onLoginStateUpdate(2);
                }
            } else {
                //未登录
                if (mDrariRoObserver != null) {
                    mDrariRoObserver.onLoginStateUpdate(0);
                }
                if (loginStatus == LoginStatus.UNLOGIN) {
                    return;
                }
                if (loginStatus == LoginStatus.B2_TOKEN_EXPIRED || loginStatus == LoginStatus.SERVICE_TOKEN_EXPIRED) {
                    if (mEventListener != null) {
                        mEventListener.onEventServiceTokenExpired();
                    }
                } else {
                    if (mEventListener != null) {
                        mEventListener.onEventKickedByServer(loginStatus.getStatus(), System.currentTimeMillis(), "");
                    }
                }
            }
        }
    };
    /**
     * Forwards each push packet unchanged; with no push listener set, the packet is dropped.
     */
    private final OnPushReceivedListener mPushReceivedListener = new OnPushReceivedListener() {
        @Override
        public void onPushReceived(PacketData data) {
            if (mPushPacketListener != null) {
                mPushPacketListener.onReceive(data);
            }
        }
    };
    private final OnPacketReceivedListener mPacketReceivedListener = new OnPacketReceivedListener() {
        @Override
        public void onPacketReceived(PacketData data) {
            if (mPacketListener != null) {
                // IPacketListener takes a list, so each received packet is delivered alone in a
                // one-element list.
                ArrayList<PacketData> packets = new ArrayList<>(1);
                packets.add(data);
                mPacketListener.onReceive(packets);
            }
        }
    };
    /**
     * The inner listeners read these three fields on every event, so clearing one stops forwarding
     * even before the inner listener is removed.
     */
    private IPacketListener mPacketListener;
    private IPushPacketListener mPushPacketListener;
    private IEventListener mEventListener;

    /**
     * Private so the only instance is Holder.INSTANCE, and getInstance() returns that same object
     * on every call.
     */
    private DrariRoClientCompat() {
    }

    public static DrariRoClientCompat getInstance() {
        return Holder.INSTANCE;
    }
    
    /**
     * Adds the caller's listener straight to the client, alongside the internal one used for
     * observer and event updates.
     */
    public void addOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        getDrariRoClient().addOnLoginStatusChangedListener(listener);
    }
    
    public void addOnPushReceivedListener(OnPushReceivedListener listener) {
        getDrariRoClient().addOnPushReceivedListener(listener);
    }

    /**
     * 该方法设置参数至可以连接小米云mi server
     *
     * @deprecated
     * please use login(userId, serviceToken, securityKey, wakeupIfDisconnect) instead
     */
    @Deprecated
    public void init(String userId, String serviceToken, String securityKey,
                     boolean wakeupIfDisconnect) {
        login(userId, serviceToken, securityKey, wakeupIfDisconnect);
    }

    @Override
    public boolean isLogin() {
        // Uses the client's login state rather than its connection, unlike the base class;
        // isDrariRoLogined() returns the same.
        return getDrariRoClient().isLogin();
    }

    @Override
    public boolean isDrariRoLogined() {
        return getDrariRoClient().isLogin();
    }

    /**
     * 该方法设置参数至可以连接小米云mi server
     *
     * @param userId              用户id
     *                            user Id
     * @param serviceToken        用户token
     *                            user token
     * @param securityKey         用户security key
     *                            user security key
     * @param wakeupIfDisconnect  wakeupIfDisconnect
     */
    public void login(String userId, String serviceToken, String securityKey,
                      boolean wakeupIfDisconnect) {
        // Forwards with a null passToken, so connect-if-needed and login both happen in the longer
        // overload.
        login(userId, serviceToken, securityKey, null, wakeupIfDisconnect);
    }

    /**
     * 登出
     * @see #login
     */
    public void logout() {
        // Unlike logoff(), which disconnects, this calls the client's logout.
        getDrariRoClient().logout();
    }
    
    public void removeAllOnLoginStatusChangedListeners() {
        getDrariRoClient().removeAllLoginStatusChangedListeners();
    }
    
    public void removeAllOnPushReceivedListeners() {
        getDrariRoClient().removeAllOnPushReceivedListeners();
    }
    
    public void removeOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        getDrariRoClient().removeOnLoginStatusChangedListener(listener);
    }
    
    public void removeOnPushReceivedListener(OnPushReceivedListener listener) {
        getDrariRoClient().removeOnPushReceivedListener(listener);
    }

    /**
     * The observer also needs the login status listener, so clearing the event listener
     * unregisters it only when no observer is set. Example: with an observer and an event listener
     * set, setEventListener(null) leaves it registered and the observer still gets login states.
     */
    public void setEventListener(IEventListener eventListener) {
        mEventListener = eventListener;
        if (mEventListener != null) {
            getDrariRoClient().addOnLoginStatusChangedListener(mLoginStatusChangedListener);
        } else {
            if (mDrariRoObserver == null) {
                getDrariRoClient().removeOnLoginStatusChangedListener(mLoginStatusChangedListener);
            }
        }
    }
    
    /**
     * The heartbeat setters forward straight to the client; the client also received initial, max
     * and increase values from ClientAppInfo when it was created.
     */
    public void setHeartDecreaseInterval(int heartDecreaseInterval) {
        getDrariRoClient().setHeartDecreaseInterval(heartDecreaseInterval);
    }
    
    public void setHeartIncreaseInterval(int heartIncreaseInterval) {
        getDrariRoClient().setHeartIncreaseInterval(heartIncreaseInterval);
    }
    
    public void setHeartInitInterval(int heartInitInterval) {
        getDrariRoClient().setHeartInitInterval(heartInitInterval);
    }
    
    public void setHeartMaxInterval(int heartMaxInterval) {
        getDrariRoClient().setHeartMaxInterval(heartMaxInterval);
    }
    
    @Override
    public void setDrariroStateObserver(DrariRoObserver drariRoObserver) {
        // super runs first, so mDrariRoObserver is already updated when it is checked below; super
        // also adds or removes the connect status listener.
        super.setDrariroStateObserver(drariRoObserver);
        if (mDrariRoObserver != null) {
            getDrariRoClient().addOnLoginStatusChangedListener(mLoginStatusChangedListener);
        } else {
            if (mEventListener == null) {
                getDrariRoClient().removeOnLoginStatusChangedListener(mLoginStatusChangedListener);
            }
        }
    }

    /**
     * Null detaches the inner packet listener; any non-null value calls add with the same instance
     * again.
     */
    public void setPacketListener(IPacketListener packetListener) {
        mPacketListener = packetListener;
        if (mPacketListener != null) {
            getDrariRoClient().addOnPacketReceivedListener(mPacketReceivedListener);
        } else {
            getDrariRoClient().removeOnPacketReceivedListener(mPacketReceivedListener);
        }
    }

    public void setPushPacketListener(IPushPacketListener pushPacketListener) {
        mPushPacketListener = pushPacketListener;
        if (mPushPacketListener != null) {
            getDrariRoClient().addOnPushReceivedListener(mPushReceivedListener);
        } else {
            getDrariRoClient().removeOnPushReceivedListener(mPushReceivedListener);
        }
    }

    /**
     * 该方法设置参数至可以连接小米云mi server
     *
     * @deprecated
     * please use login(userId, serviceToken, securityKey, passToken, wakeupIfDisconnect) instead
     */
    @Deprecated
    public void init(String userId, String serviceToken, String securityKey, byte[] passToken, boolean wakeupIfDisconnect) {
        login(userId, serviceToken, securityKey, passToken, wakeupIfDisconnect);
    }

    /**
     * 该方法设置参数至可以连接小米云mi server，未连接时先发起连接
     * 
     * @param userId userId     用户id
     *                          user Id
     * @param serviceToken serviceToken    用户token
     *                            user token
     * @param securityKey securityKey     用户security key
     *                            user security key
     * @param passToken passToken 第三方登录token
     *                           third access token
     * @param wakeupIfDisconnect wakeupIfDisconnect
     */
    public void login(String userId, String serviceToken, String securityKey, byte[] passToken, boolean wakeupIfDisconnect) {
        // connect() is skipped when isConnectCalled() reports an earlier call; otherwise it is
        // issued before login so the login follows a connection request.
        DrariRoClient drariRoClient = getDrariRoClient();
        if (!drariRoClient.isConnectCalled()) {
            drariRoClient.connect();
        }
        drariRoClient.login(userId, serviceToken, securityKey, passToken, wakeupIfDisconnect);
    }

    @Deprecated
    public boolean enableConnectModeManual(boolean enable) {
        // Ignores enable and reports true.
        return true;
    }

    @Override
    public boolean isChannel() {
        return false;
    }

    /**
     * 手工指定ip和端口
     *
     * @param ip   ip
     * @param port 端口
     * @deprecated
     * <strong>the method does nothing</strong>
     */
    @Deprecated
    public void setIpAndPortInManualMode(String ip, int port) {
        //ignore
    }

    /**
     * 请求超时系数
     *
     * @param timeoutMultiply 超时系数
     * @deprecated
     * <strong>the method does nothing and always returns true</strong>
     */
    @Deprecated
    public boolean setTimeoutMultiply(float timeoutMultiply) {
        // ignore
        return true;
    }
    
    /**
     * Holder is initialized only when getInstance() first reads INSTANCE, and class initialization
     * runs once, so the singleton is created lazily and exactly once.
     */
    public static class Holder {
        private static final DrariRoClientCompat INSTANCE = new DrariRoClientCompat();

        private Holder() {
        }
    }
}
