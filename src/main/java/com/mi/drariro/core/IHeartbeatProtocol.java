package com.mi.drariro.core;

import com.mi.drariro.core.connection.IRequestData;

/**
 * Supplies heartbeat payloads and recognises their replies for a client.
 */
public interface IHeartbeatProtocol {
    /**
     * 获取心跳请求的数据
     *
     */
    IRequestData getHeartbeatData(CoreLinkClient client);

    /**
     * 检查心跳是否正常
     *
     * @param response 需要被检查心跳的数据
     * @return true 表示收到了心跳响应，重置请求次数以及取消计时器; false 表示无动作
     */
    boolean getHeartResponse(CoreLinkClient client, Response response);
}
