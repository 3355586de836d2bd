/*
 * Lets callers supply their own long-connection heartbeat strategy, built from the client, the
 * protocol and the dead listener.
 */
package com.mi.drariro.core.heartbeat;

import com.mi.drariro.core.CoreLinkClient;
import com.mi.drariro.core.IHeartbeatProtocol;

/**
 * 心跳策略工厂
 */
public interface HeartbeatFactory {

    BaseHeartbeatStrategy create(CoreLinkClient coreLinkClient, IHeartbeatProtocol heartbeatProtocol, OnHeartbeatDeadListener listener);

}
