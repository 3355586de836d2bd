/*
 * Supplies the heartbeat packet of the given client id and judges a reply alive only when it
 * carries a packet with code 0.
 */
package com.mi.drariro.sdk.channel;

import com.mi.drariro.core.CoreLinkClient;
import com.mi.drariro.core.IHeartbeatProtocol;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.connection.IRequestData;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.data.DrariRoResponse;
import com.mi.drariro.sdk.data.RequestBuilder;

/** The link's heartbeat: the heartbeat packet of client id's channel; a reply with code 0 is alive. */
public class HeartBeatProtocol implements IHeartbeatProtocol {
    private final int id;

    public HeartBeatProtocol(int id) {
        this.id = id;
    }

    @Override
    public IRequestData getHeartbeatData(CoreLinkClient client) {
        return RequestBuilder.createHeartBeat(client, id);
    }

    @Override
    public boolean getHeartResponse(CoreLinkClient client, Response response) {
        // A reply that is not a DrariRoResponse, or one that has no packet, counts as not alive.
        PacketData data = response instanceof DrariRoResponse ? ((DrariRoResponse) response).getPacketData() : null;
        return data != null && data.getMnsCode() == 0;
    }
}
