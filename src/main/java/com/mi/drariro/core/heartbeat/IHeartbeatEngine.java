package com.mi.drariro.core.heartbeat;

/**
 * 心跳引擎
 * <p>
 */
public interface IHeartbeatEngine {

    /**
     * 启动出心跳引擎
     */
    void startHeartbeatEngine();

    /**
     * 停止心跳引擎
     */
    void stopHeartbeatEngine();
}
