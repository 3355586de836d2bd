package com.mi.drariro.sdk.client;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.data.ConnectStatus;
import com.mi.drariro.sdk.session.common.ResponseListener;

/**
 * send类对外接口
 * 
 * common interface of DrariRoChannelClientCompat
 */
public interface IClientCompat {

    /**
     * Registers directly on the underlying DrariRoClient, so the listener gets raw connect status
     * rather than the observer codes.
     */
    void addOnConnectStatusListener(OnConnectStatusListener connectStateListener);

    /**
     * Same effect as disconnect() in the shown implementations.
     */
    @Deprecated
    void close();

    /**
     * 连接MILINK 长连接
     * <p>connect to DrariRo long connection</p>
     */
    void connect();

    /**
     * 断开连接
     *
     * disconnect the connection
     */
    void disconnect();

    /**
     * 强制重连
     */
    void forceReconnect();

    /**
     * Current connection status of the underlying client, read live rather than cached.
     */
    ConnectStatus getConnectStatus();

    /**
     * Same value as getDrariRoConnectStatus(); kept for older callers.
     */
    @Deprecated
    int getDrariRoConnectState();

    int getDrariRoConnectStatus();

    /**
     * User id known to the underlying client.
     */
    String getUserId();

    boolean isConnected();
    
    /**
     * On the plain channel this only means connected; DrariRoClientCompat overrides it to mean
     * logged in.
     */
    boolean isLogin();

    boolean isDrariRoLogined();

    /**
     * Disconnects the long connection rather than logging out.
     */
    void logoff();

    void removeAllOnConnectStatusListeners();

    void removeOnConnectStatusListener(OnConnectStatusListener connectStateListener);

    /**
     * Uses the default timeout, and no result is reported back.
     */
    void sendAsync(PacketData packet);

    void sendAsync(PacketData packet, int timeout);

    /**
     * async to send
     *
     * 异步方式发送数据，使用默认超时时间
     * @param packet        请求
     * @param factory       回调
     */
    void sendAsync(final PacketData packet, SendPacketListener factory);

    /**
     * async to send
     * <p>send the packet data async.<br /></p>
     *
     * @param packet  data to be sent.
     * @param timeout timeout in ms.
     * @param listener called if sent failed or if received the response.
     */
    void sendAsync(PacketData packet, int timeout, SendPacketListener listener);

    
    /**
     * async to send
     *
     * 异步方式发送数据，指定listener回调类。
     * @param packet          请求
     * @param listener        监听数据回调类
     */
    void sendAsync(final PacketData packet, final ResponseListener listener);
    /**
     * async to send
     *
     * 异步方式发送数据，指定listener回调类。
     * @param packet          请求
     * @param timeout         超时时间
     * @param listener        监听数据回调类
     */
    void sendAsync(final PacketData packet, final int timeout, final ResponseListener listener);
    /**
     * 同步发送数据，使用默认超时时间
     * @param packet 请求
     * @return 回复
     */
    PacketData sendSync(PacketData packet) throws DrariRoException;

    /***
     * 同步发送数据，指定超时时间。
     * @param packet  请求
     * @param timeout 超时时间
     * @return 回复
     * @throws DrariRoException 发生异常可以手动进行处理
     */
    PacketData sendSync(PacketData packet, int timeout) throws DrariRoException;

    /**
     * Has no effect in the shown implementation.
     */
    @Deprecated
    void setDrariroLogLevel(int level);

    /**
     * Passing null detaches the internal status listener, so the observer stops receiving updates.
     */
    void setDrariroStateObserver(DrariRoObserver observer);
}
