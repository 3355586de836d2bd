/*
 * Logs the result of sending a push acknowledgement at info level, under the logger of the owning
 * client's id. Success and failure are only logged; neither changes any state.
 */
package com.mi.drariro.sdk.channel;

import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkCallback;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.log.DrariRoLog;

public class PushAckCallback implements LinkCallback {
    /**
     * The client is kept only to read its id for the logger in each callback.
     */
    public final RealLinkClient client;

    public PushAckCallback(RealLinkClient client) {
        this.client = client;
    }

    @Override
    public void onFailure(LinkCall call, CoreException e) {
        DrariRoLog.get(client.getId()).i("RealLinkClient", "send push ack onFailure:" + e);
    }

    @Override
    public void onResponse(LinkCall call, Response response) {
        DrariRoLog.get(client.getId()).i("RealLinkClient", "send push ack success...");
    }
}
