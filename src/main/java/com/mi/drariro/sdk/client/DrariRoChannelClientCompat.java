/*
 * Adapts a lazily created DrariRoClient to the IClientCompat interface. Most methods obtain the
 * client through getDrariRoClient() and forward to it, so the first such call creates the client
 * from global settings. Send methods go through the static DrariRoCompat helpers, which issue
 * connect() if needed before queuing or running the call. Setting an observer registers one shared
 * OnConnectStatusListener that turns connect status changes into numeric observer updates.
 * isChannel() decides whether those changes also count as login state; subclasses that return
 * false take login state from elsewhere.
 */
package com.mi.drariro.sdk.client;

import com.mi.drariro.sdk.DrariRoClient;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.data.ConnectStatus;
import com.mi.drariro.sdk.session.common.ResponseListener;

/**
 * DrariRo long connection channel
 * <p>connection state is reported as login state to the observer</p>
 *
 */
public class DrariRoChannelClientCompat implements IClientCompat {

    /**
     * A single instance, so setDrariroStateObserver can remove exactly what it added. Each
     * callback sends a server-state pair and, only when isChannel() is true, a login state:
     * connecting gives (1, 0) and 1, connected gives (2, 1) and 2, and disconnected gives (0, 2)
     * and 0. Each callback re-reads mDrariRoObserver, so events are dropped while it is null.
     */
    private final OnConnectStatusListener mConnectStatusListener = new OnConnectStatusListener() {
        @Override
        public void onConnected(int connectType) {
            if (mDrariRoObserver != null) {
                mDrariRoObserver.onServerStateUpdate(2, 1);
            }
            if (isChannel() && mDrariRoObserver != null) {
                mDrariRoObserver.onLoginStateUpdate(2);
            }
        }

        @Override
        public void onDisconnected(boolean isManualDisconnect, int errorCode, String errorMsg) {
            if (mDrariRoObserver != null) {
                mDrariRoObserver.onServerStateUpdate(0, 2);
            }
            if (isChannel() && mDrariRoObserver != null) {
                mDrariRoObserver.onLoginStateUpdate(0);
            }
        }

        @Override
        public void onConnecting(int connectType, boolean isReconnect) {
            if (mDrariRoObserver != null) {
                mDrariRoObserver.onServerStateUpdate(1, 0);
            }
            if (isChannel() && mDrariRoObserver != null) {
                mDrariRoObserver.onLoginStateUpdate(1);
            }
        }
    };
    
    /**
     * Created lazily by getDrariRoClient(); read it through that method, never directly.
     */
    private DrariRoClient mDrariRoClient;
    /**
     * Public and read by subclass listeners; it stays null until setDrariroStateObserver is
     * called, and until then those listeners report nothing.
     */
    public DrariRoObserver mDrariRoObserver;

    public DrariRoChannelClientCompat() {
    }

    @Override
    public void addOnConnectStatusListener(OnConnectStatusListener connectStateListener) {
        getDrariRoClient().addOnConnectStatusListener(connectStateListener);
    }

    /**
     * close(), disconnect() and logoff() all end in the same client disconnect().
     */
    @Override
    public void close() {
        getDrariRoClient().disconnect();
    }

    @Override
    public void connect() {
        getDrariRoClient().connect();
    }

    @Override
    public void disconnect() {
        getDrariRoClient().disconnect();
    }

    @Override
    public void forceReconnect() {
        getDrariRoClient().reconnect();
    }

    @Override
    public ConnectStatus getConnectStatus() {
        return getDrariRoClient().getConnectStatus();
    }

    /**
     * Synchronized so concurrent first callers share one client. Creation throws
     * IllegalArgumentException when no global ClientAppInfo is set; the field then stays null, so
     * the next call tries again.
     */
    public synchronized DrariRoClient getDrariRoClient() {
        if (mDrariRoClient == null) {
            mDrariRoClient = DrariRoCompat.createDrariRoClient();
        }
        return mDrariRoClient;
    }

    @Deprecated
    @Override
    public int getDrariRoConnectState() {
        return getDrariRoClient().getConnectStatus().getStatus();
    }

    @Override
    public int getDrariRoConnectStatus() {
        return getDrariRoClient().getConnectStatus().getStatus();
    }

    @Override
    public String getUserId() {
        return getDrariRoClient().getUserId();
    }

    @Override
    public boolean isConnected() {
        return getDrariRoClient().isConnected();
    }

    @Override
    public boolean isLogin() {
        return getDrariRoClient().isConnected();
    }

    @Override
    public boolean isDrariRoLogined() {
        return getDrariRoClient().isConnected();
    }

    @Override
    public void logoff() {
        getDrariRoClient().disconnect();
    }

    @Override
    public void removeAllOnConnectStatusListeners() {
        getDrariRoClient().removeAllOnConnectStatusListeners();
    }

    @Override
    public void removeOnConnectStatusListener(OnConnectStatusListener connectStateListener) {
        getDrariRoClient().removeOnConnectStatusListener(connectStateListener);
    }

    @Override
    public void sendAsync(PacketData packet) {
        // -1 is passed to newCall unchanged as the timeout, and the null listener means the
        // outcome is dropped.
        DrariRoCompat.sendAsync(getDrariRoClient(), packet, -1, null);
    }

    @Override
    public void sendAsync(PacketData packet, int timeout) {
        DrariRoCompat.sendAsync(getDrariRoClient(), packet, timeout, null);
    }

    @Override
    public PacketData sendSync(PacketData packet) throws DrariRoException {
        return DrariRoCompat.sendSync(getDrariRoClient(), packet, -1);
    }

    @Override
    public PacketData sendSync(PacketData packet, int timeout) throws DrariRoException {
        return DrariRoCompat.sendSync(getDrariRoClient(), packet, timeout);
    }

    @Override
    public void sendAsync(PacketData packet, ResponseListener listener) {
        DrariRoCompat.sendAsync(getDrariRoClient(), packet, -1, listener);
    }

    @Override
    public void sendAsync(PacketData packet, int timeout, ResponseListener listener) {
        DrariRoCompat.sendAsync(getDrariRoClient(), packet, timeout, listener);
    }

    @Override
    public void sendAsync(PacketData packet, SendPacketListener factory) {
        DrariRoCompat.sendAsync2(getDrariRoClient(), packet, -1, factory);
    }

    @Override
    public void sendAsync(PacketData packet, int timeout, SendPacketListener factory) {
        DrariRoCompat.sendAsync2(getDrariRoClient(), packet, timeout, factory);
    }

    @Override
    public void setDrariroLogLevel(int level) {
        //ignore
    }

    @Override
    public void setDrariroStateObserver(DrariRoObserver drariRoObserver) {
        // Adds the shared listener when an observer is given and removes it on null, so passing
        // null is how to stop observer updates. Replacing one observer with another only swaps the
        // field, because the listener reads it at event time.
        mDrariRoObserver = drariRoObserver;
        if (mDrariRoObserver != null) {
            getDrariRoClient().addOnConnectStatusListener(mConnectStatusListener);
        } else {
            getDrariRoClient().removeOnConnectStatusListener(mConnectStatusListener);
        }
    }

    /**
     * Overridden in DrariRoClientCompat to return false, so connection events there update only
     * server state.
     */
    public boolean isChannel() {
        return true;
    }
}
