/*
 * Extends the core Response with an optional PacketData slot. The constructor passes command,
 * content, encrypt bytes and error flag to Response, and the packet data stays null until
 * setPacketData is called.
 */
package com.mi.drariro.sdk.data;

import com.mi.drariro.core.Response;
import com.mi.drariro.sdk.aidl.PacketData;

/**
 * 给带PacketData扩展
 */
public class DrariRoResponse extends Response
{
    private PacketData mPacketData;

    /**
     * 构造返回体。
     */
    public DrariRoResponse(final String cmd, final byte[] content, final byte[] encrypt, final boolean isInError) {
        super(cmd, content, encrypt, isInError);
    }

    public PacketData getPacketData() {
        return mPacketData;
    }

    public void setPacketData(PacketData packetData) {
        mPacketData = packetData;
    }



}
