package com.mi.drariro.sdk.callback;

import com.mi.drariro.sdk.aidl.PacketData;

/**
 * push 监听器
 * 
 * Interface of listening the push packet
 *
 */
public interface OnPushReceivedListener
{
    /**
     * 收到push 消息，会在收到push包时回调
     * 
     * Called after the push packet received
     * 
     * @param data 请求数据
     */
    void onPushReceived(PacketData data);
}
