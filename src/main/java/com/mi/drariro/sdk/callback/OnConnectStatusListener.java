package com.mi.drariro.sdk.callback;

/**
 * 监听服务连接状态
 * 
 * Interface of listening the connection status, include conneting, connected, disconnected
 * 
 */
public interface OnConnectStatusListener
{
    /**
     * 连接已经断开了
     * 
     * Called after connection disconnected
     * 
     * @param isManualDisconnect 是否是用户手动断开连接，或是断线。true：用户手动断开连接，false：断线
     * @param errorCode  错误码
     * @param errorMsg 具体错误原因
     */
    void onDisconnected(boolean isManualDisconnect, int errorCode, String errorMsg);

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
     * 连接中
     * 
     * Called when try to create the connection
     * 
     * @param connectType 连接服务器类型：<br> 0: DEFAULT  <br> 1: assign ip. 指定IP<br>2: CDN IP
     * @param isReconnect 是否是重连
     *                    true：重连，false：首次连接
     */
    void onConnecting(final int connectType, boolean isReconnect);
}
