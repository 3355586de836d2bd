package com.mi.drariro.sdk.session.common;

import com.mi.drariro.sdk.aidl.PacketData;

/** The older facades' send result: the code (0) and reply, or the code and message of a failure. */
public interface ResponseListener {
    /**
     * Reached only when the send worked; the code is then 0.
     */
    void onDataSendSuccess(int code, PacketData data);

    /**
     * Called instead of onDataSendSuccess, with the failure's own code and message.
     */
    void onDataSendFailed(int code, String message);
}
