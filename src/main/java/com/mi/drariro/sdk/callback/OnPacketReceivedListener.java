package com.mi.drariro.sdk.callback;

import com.mi.drariro.sdk.aidl.PacketData;

/**
 * 请求监听器
 * 
 * Interface of listening response packet
 */
public interface OnPacketReceivedListener
{
    /**
     * 收到请求
     * 
     * Called after the response packet received
     * 
     * @param data 请求数据
     */
    void onPacketReceived(PacketData data);
}
