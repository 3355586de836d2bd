/*
 * Binder interface for the link service, with a Stub that runs calls in the service's process and
 * a Proxy that sends them from another process. Each method has a fixed call number. Proxy passes
 * that number and the arguments to BinderCalls.Sender.call, and Stub.dispatch switches on the same
 * number and calls the matching method. Callback listeners travel as binders and are wrapped again
 * on the receiving side. Both sides must agree on the descriptor, the numbers and the argument
 * order; any mismatch calls the wrong method or casts an argument to the wrong type.
 */
package com.mi.drariro.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.drariro.ipc.aidl.SyncResponse;
import com.mi.drariro.ipc.callback.ACallback;
import com.mi.drariro.ipc.callback.BinderCalls;
import com.mi.drariro.ipc.callback.ConnectStatusCallback;
import com.mi.drariro.ipc.callback.LoginStatusCallback;
import com.mi.drariro.ipc.callback.PacketReceivedCallback;
import com.mi.drariro.ipc.callback.PushReceivedCallback;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.data.ConnectStatus;

/**
 * The link's service, as other processes call it through its binder: the client's whole surface,
 * with the listeners as callback binders.
 */
public interface IDrariRoRemoteService extends IInterface {
    /**
     * The call numbers follow declaration order: getId is 0, up to setHeartDecreaseInterval at 32.
     * Inserting or reordering a method means renumbering dispatch and Proxy together.
     */
    int getId() throws RemoteException;

    String getLogPath() throws RemoteException;

    boolean isConnectedCalled() throws RemoteException;

    boolean isConnected() throws RemoteException;

    ConnectStatus getConnectStatus() throws RemoteException;

    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    void reconnect() throws RemoteException;

    /**
     * The callback reaches the service as a binder. In a different process the service holds a
     * Proxy wrapping it, not the caller's object.
     */
    void addConnectStatusCallback(ConnectStatusCallback callback) throws RemoteException;

    void removeConnectStatusCallback(ConnectStatusCallback callback) throws RemoteException;

    void removeAllConnectStatusCallbacks() throws RemoteException;

    /**
     * The five values cross in this order, and forceLogin travels as a boxed Boolean.
     */
    void login(String userId, String token, String cer, byte[] loginAttachContent, boolean forceLogin) throws RemoteException;

    void logout() throws RemoteException;

    String getUserId() throws RemoteException;

    boolean isLogin() throws RemoteException;

    boolean hasLoginAction() throws RemoteException;

    void addLoginStatusChangedCallback(LoginStatusCallback callback) throws RemoteException;

    void removeLoginStatusChangedCallback(LoginStatusCallback callback) throws RemoteException;

    void removeAllLoginStatusChangedCallbacks() throws RemoteException;

    void addPushReceivedCallback(PushReceivedCallback callback) throws RemoteException;

    void removePushReceivedCallback(PushReceivedCallback callback) throws RemoteException;

    void removeAllPushReceivedCallbacks() throws RemoteException;

    void addPacketReceivedCallback(PacketReceivedCallback callback) throws RemoteException;

    void removePacketReceivedCallback(PacketReceivedCallback callback) throws RemoteException;

    void removeAllPacketReceivedCallbacks() throws RemoteException;

    /**
     * A failure comes back inside the SyncResponse as data, so a RemoteException here means the
     * binder call itself failed, not the send.
     */
    SyncResponse sendSync(PacketData request, int timeout) throws RemoteException;

    /**
     * Returns without a result; the outcome later arrives on the ACallback binder in the caller's
     * process, as onResponse or onFailure.
     */
    void sendAsync(PacketData request, int timeout, ACallback callback) throws RemoteException;

    void clearCache() throws RemoteException;

    void clearLogFile() throws RemoteException;

    /**
     * The four heartbeat setters each send one int through the binder; dispatch unboxes it from an
     * Integer.
     */
    void setHeartInitInterval(int interval) throws RemoteException;

    void setHeartMaxInterval(int interval) throws RemoteException;

    void setHeartIncreaseInterval(int interval) throws RemoteException;

    void setHeartDecreaseInterval(int interval) throws RemoteException;

    /**
     * Service implementations extend Stub and supply the methods; Stub adds only lookup and
     * dispatch.
     */
    abstract class Stub extends BinderCalls.Receiver implements IDrariRoRemoteService {
        /**
         * Used both to find a same-process implementation through queryLocalInterface and to label
         * the Proxy's calls, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.mi.drariro.ipc.IDrariRoRemoteService";

        public Stub() {
            super(DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in the same process returns the implementation
         * itself, so calls are direct Java calls with no parceling. Any other binder is wrapped in
         * a new Proxy.
         */
        public static IDrariRoRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDrariRoRemoteService ? (IDrariRoRemoteService) local : new Proxy(obj);
        }

        @Override
        protected Object dispatch(int method, Parcel data) throws RemoteException {
            switch (method) {
                case 0:
                    return getId();
                case 1:
                    return getLogPath();
                case 2:
                    return isConnectedCalled();
                case 3:
                    return isConnected();
                case 4:
                    return getConnectStatus();
                case 5:
                    connect();
                    return null;
                case 6:
                    disconnect();
                    return null;
                case 7:
                    reconnect();
                    return null;
                case 8:
                    // The binder argument is turned back into a ConnectStatusCallback before the
                    // call, so the implementation works with the interface type and not a raw
                    // IBinder.
                    addConnectStatusCallback(ConnectStatusCallback.Stub.asInterface((IBinder) BinderCalls.arg(data)));
                    return null;
                case 9:
                    removeConnectStatusCallback(ConnectStatusCallback.Stub.asInterface((IBinder) BinderCalls.arg(data)));
                    return null;
                case 10:
                    removeAllConnectStatusCallbacks();
                    return null;
                case 11:
                    // Java evaluates these five arguments left to right, so the reads happen in
                    // the order userId, token, cer, attach, forceLogin, which is the order
                    // Proxy.login passes them. If the incoming Boolean is null, unboxing it throws
                    // NullPointerException.
                    login((String) BinderCalls.arg(data), (String) BinderCalls.arg(data), (String) BinderCalls.arg(data), (byte[]) BinderCalls.arg(data), (Boolean) BinderCalls.arg(data));
                    return null;
                case 12:
                    logout();
                    return null;
                case 13:
                    return getUserId();
                case 14:
                    return isLogin();
                case 15:
                    return hasLoginAction();
                case 16:
                    addLoginStatusChangedCallback(LoginStatusCallback.Stub.asInterface((IBinder) BinderCalls.arg(data)));
                    return null;
                case 17:
                    removeLoginStatusChangedCallback(LoginStatusCallback.Stub.asInterface((IBinder) BinderCalls.arg(data)));
                    return null;
                case 18:
                    removeAllLoginStatusChangedCallbacks();
                    return null;
                case 19:
                    addPushReceivedCallback(PushReceivedCallback.Stub.asInterface((IBinder) BinderCalls.arg(data)));
                    return null;
                case 20:
                    removePushReceivedCallback(PushReceivedCallback.Stub.asInterface((IBinder) BinderCalls.arg(data)));
                    return null;
                case 21:
                    removeAllPushReceivedCallbacks();
                    return null;
                case 22:
                    addPacketReceivedCallback(PacketReceivedCallback.Stub.asInterface((IBinder) BinderCalls.arg(data)));
                    return null;
                case 23:
                    removePacketReceivedCallback(PacketReceivedCallback.Stub.asInterface((IBinder) BinderCalls.arg(data)));
                    return null;
                case 24:
                    removeAllPacketReceivedCallbacks();
                    return null;
                case 25:
                    // The timeout comes in as an Integer and is unboxed for sendSync. The returned
                    // SyncResponse goes back to the caller as the call's result.
                    return sendSync((PacketData) BinderCalls.arg(data), (Integer) BinderCalls.arg(data));
                case 26:
                    // The callback is read last because Proxy.sendAsync passes it after the packet
                    // and timeout.
                    sendAsync((PacketData) BinderCalls.arg(data), (Integer) BinderCalls.arg(data), ACallback.Stub.asInterface((IBinder) BinderCalls.arg(data)));
                    return null;
                case 27:
                    clearCache();
                    return null;
                case 28:
                    clearLogFile();
                    return null;
                case 29:
                    // The same unboxing applies to all four heartbeat setters; a null interval
                    // throws before the setter runs.
                    setHeartInitInterval((Integer) BinderCalls.arg(data));
                    return null;
                case 30:
                    setHeartMaxInterval((Integer) BinderCalls.arg(data));
                    return null;
                case 31:
                    setHeartIncreaseInterval((Integer) BinderCalls.arg(data));
                    return null;
                case 32:
                    setHeartDecreaseInterval((Integer) BinderCalls.arg(data));
                    return null;
                default:
                    // A number outside 0 to 32 fails here instead of doing nothing, so a peer
                    // using different numbers fails loudly.
                    throw new IllegalArgumentException("no method " + method);
            }
        }

        /**
         * Used only when the binder is not local. Each method sends its number and arguments, then
         * casts the Object that call returns.
         */
        private static class Proxy extends BinderCalls.Sender implements IDrariRoRemoteService {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public int getId() throws RemoteException {
                // The result is cast to Integer and unboxed to int, so a null result throws
                // NullPointerException here. The boolean getters behave the same way.
                return (Integer) call(0);
            }

            @Override
            public String getLogPath() throws RemoteException {
                return (String) call(1);
            }

            @Override
            public boolean isConnectedCalled() throws RemoteException {
                return (Boolean) call(2);
            }

            @Override
            public boolean isConnected() throws RemoteException {
                return (Boolean) call(3);
            }

            @Override
            public ConnectStatus getConnectStatus() throws RemoteException {
                return (ConnectStatus) call(4);
            }

            @Override
            public void connect() throws RemoteException {
                // The void methods ignore whatever call returns.
                call(5);
            }

            @Override
            public void disconnect() throws RemoteException {
                call(6);
            }

            @Override
            public void reconnect() throws RemoteException {
                call(7);
            }

            @Override
            public void addConnectStatusCallback(ConnectStatusCallback callback) throws RemoteException {
                call(8, callback);
            }

            @Override
            public void removeConnectStatusCallback(ConnectStatusCallback callback) throws RemoteException {
                call(9, callback);
            }

            @Override
            public void removeAllConnectStatusCallbacks() throws RemoteException {
                call(10);
            }

            @Override
            public void login(String userId, String token, String cer, byte[] loginAttachContent, boolean forceLogin) throws RemoteException {
                // The argument order here must match the reads in dispatch case 11.
                call(11, userId, token, cer, loginAttachContent, forceLogin);
            }

            @Override
            public void logout() throws RemoteException {
                call(12);
            }

            @Override
            public String getUserId() throws RemoteException {
                return (String) call(13);
            }

            @Override
            public boolean isLogin() throws RemoteException {
                return (Boolean) call(14);
            }

            @Override
            public boolean hasLoginAction() throws RemoteException {
                return (Boolean) call(15);
            }

            @Override
            public void addLoginStatusChangedCallback(LoginStatusCallback callback) throws RemoteException {
                call(16, callback);
            }

            @Override
            public void removeLoginStatusChangedCallback(LoginStatusCallback callback) throws RemoteException {
                call(17, callback);
            }

            @Override
            public void removeAllLoginStatusChangedCallbacks() throws RemoteException {
                call(18);
            }

            @Override
            public void addPushReceivedCallback(PushReceivedCallback callback) throws RemoteException {
                call(19, callback);
            }

            @Override
            public void removePushReceivedCallback(PushReceivedCallback callback) throws RemoteException {
                call(20, callback);
            }

            @Override
            public void removeAllPushReceivedCallbacks() throws RemoteException {
                call(21);
            }

            @Override
            public void addPacketReceivedCallback(PacketReceivedCallback callback) throws RemoteException {
                call(22, callback);
            }

            @Override
            public void removePacketReceivedCallback(PacketReceivedCallback callback) throws RemoteException {
                call(23, callback);
            }

            @Override
            public void removeAllPacketReceivedCallbacks() throws RemoteException {
                call(24);
            }

            @Override
            public SyncResponse sendSync(PacketData request, int timeout) throws RemoteException {
                // The result is cast to SyncResponse, so the service side must return exactly that
                // type.
                return (SyncResponse) call(25, request, timeout);
            }

            @Override
            public void sendAsync(PacketData request, int timeout, ACallback callback) throws RemoteException {
                // The callback is passed as an interface object; dispatch case 26 reads it back as
                // an IBinder.
                call(26, request, timeout, callback);
            }

            @Override
            public void clearCache() throws RemoteException {
                call(27);
            }

            @Override
            public void clearLogFile() throws RemoteException {
                call(28);
            }

            @Override
            public void setHeartInitInterval(int interval) throws RemoteException {
                call(29, interval);
            }

            @Override
            public void setHeartMaxInterval(int interval) throws RemoteException {
                call(30, interval);
            }

            @Override
            public void setHeartIncreaseInterval(int interval) throws RemoteException {
                call(31, interval);
            }

            @Override
            public void setHeartDecreaseInterval(int interval) throws RemoteException {
                // Number 32 is the last case in dispatch.
                call(32, interval);
            }
        }
    }
}
