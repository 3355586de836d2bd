package com.mi.drariro.sdk.callback;

import java.io.IOException;

/**
 * 监听服务连接状态
 * 
 * Interface of listening the connection status, include conneting, connected, disconnecting, disconnected
 * 
 */
@Deprecated
public interface OnConnectStateListener
{
    /**
     * 连接已经断开了
     * 
     * Called after connection disconnected
     * 
     * @param isUser if disconnect by user.
     *               True: disconnect called by user
     *               False: disconnect called by exception
     * 
     * @param throwable exception, if throwable is null, means disconnect properly called by the user.
     */
    void onDisconnected(boolean isUser, IOException throwable);

    /**
     * 服务已回调连接成功
     * 
     * Called after connected
     * 
     * @param connectType 连接服务器类型：<br> 0: DEFAULT  <br> 1: 服务器指定IP <br>2: 用户自定义CDN IP
     *                    <br> Current connectType: :<br> 0: DEFAULT  <br> 1: Assign IP <br>2: CDN IP
     */
    void onConnected(int connectType);

    /**
     * 连接失败
     * 
     * Called after connetion failed
     * 
     * @param throwable detail info about connecting process
     */
    void onConnectFailed(IOException throwable);

    /**
     * 断开连接中
     * 
     * Called when try to disconnecting the connection
     * 
     * @param isReconnect 是否自动重新连接
     *                    True: reconnect the connection after disconnection.
     *                    False: disconnect with no reconnection.
     * @param throwable detail info about disconnecting process
     */
    void onDisconnecting(final boolean isReconnect, final IOException throwable);

    /**
     * 正在连接服务
     * 
     * Called when try to create the connection
     * 
     * @param connectType 连接服务器类型：<br> 0: DEFAULT  <br> 1: assign ip. 指定IP<br>2: CDN IP
     */
    void onConnecting(int connectType);

    /**
     * 等待连接服务器
     * 
     * @param delayconnect 两次重新连接的间隔时间
     */
    void onWaitingConnect(int delayconnect);
}
