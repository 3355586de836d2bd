package com.mi.drariro.sdk.client;

import com.mi.drariro.sdk.aidl.PacketData;

/**
 * Receives server push packets one at a time, as forwarded by DrariRoClientCompat.
 */
public interface IPushPacketListener {

    /**
     * 接收到推送请求，会在收到推送请求时回调
     * <p>When received the push packet, this method will be invoked</p>
     *
     * @param packet PacketData
     */
    void onReceive(final PacketData packet);

}
