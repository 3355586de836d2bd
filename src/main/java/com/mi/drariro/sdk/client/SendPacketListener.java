/*
 * Callback for one sent packet: either its response, or a failure's code and message.
 */
package com.mi.drariro.sdk.client;

import com.mi.drariro.sdk.aidl.PacketData;

public interface SendPacketListener {
    void onResponse(PacketData response);

    void onFailed(int code, String message);
}
