package com.mi.drariro.core.heartbeat;

/**
 * 心跳策略接口
 * <p>
 */
public interface IHeartbeatStrategy extends IHeartbeatEngine {
    /**
     * 主动进行心跳发送
     */
    void heartbeat();
}
