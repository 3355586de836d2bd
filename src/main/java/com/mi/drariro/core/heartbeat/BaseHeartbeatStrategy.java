/*
 * Shared base for long-connection heartbeat strategies. It holds the client, the protocol that
 * builds heartbeat data and checks replies, and the listener to tell when heartbeats die.
 * Subclasses gate each send on canHeartbeat and report failure through notifyHeartbeatDead, which
 * hands the exception to the listener as it is.
 */
package com.mi.drariro.core.heartbeat;

import com.mi.drariro.core.CoreLinkClient;
import com.mi.drariro.core.IHeartbeatProtocol;
import com.mi.drariro.core.exception.CoreException;

/**
 * 心跳策略基类
 * <p>
 */
public abstract class BaseHeartbeatStrategy implements IHeartbeatStrategy {
    /**
     * coreLinkClient
     */
    public final CoreLinkClient mCoreLinkClient;

    /**
     * mHeartBeatProtocol
     */
    public final IHeartbeatProtocol mHeartBeatProtocol;

    /**
     * mHeartbeatDeadListener
     */
    private final OnHeartbeatDeadListener mHeartbeatDeadListener;

    /**
     * @param coreLinkClient 逻辑客户端
     */
    public BaseHeartbeatStrategy(CoreLinkClient coreLinkClient, IHeartbeatProtocol mHeartBeatProtocol, OnHeartbeatDeadListener heartbeatDeadListener) {
        this.mCoreLinkClient = coreLinkClient;
        this.mHeartBeatProtocol = mHeartBeatProtocol;
        this.mHeartbeatDeadListener = heartbeatDeadListener;
    }

    /**
     * 是否可以心跳
     *
     * @return 是否
     */
    public boolean canHeartbeat() {
        // Both conditions must hold, so a short connection, or a long one that is not connected,
        // never sends heartbeats.
        return mCoreLinkClient.isLongConnection() && mCoreLinkClient.isConnected();
    }

    /**
     * 获取id
     *
     * @return id
     */
    public int getId() {
        return mCoreLinkClient.getId();
    }

    /**
     * 通知心跳超时
     *
     * @param ex 抛出的异常
     */
    public void notifyHeartbeatDead(final CoreException ex) {
        // The listener is called without a null check, on whatever thread reports the failure, so
        // the constructor needs a non-null one.
        this.mHeartbeatDeadListener.onHeartbeatDead(ex);
    }
}
