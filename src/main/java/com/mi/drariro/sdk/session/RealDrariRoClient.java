/*
 * Drives one link session. mHandler, on the DrariRo looper, runs connectNext, which takes the next
 * server from a round iterator built by serverList and either builds the RealLinkClient or points
 * the existing one at the new address. The link reports back through the inner Events listener.
 * Its handlers move currentState, post message 1 after a failure, and on a good handshake reply
 * call onReady, which saves the server lists, marks the link ready and runs the user or channel
 * login before telling the proxy. The session's own monitor guards currentState and the round
 * iterator and is also what callers wait on, so the state changes that waiters depend on do
 * notifyAll.
 */
package com.mi.drariro.sdk.session;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.core.bean.CoreConnectionInfo;
import com.mi.drariro.core.exception.ConnectFailException;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.kv.FileIoUtils;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.ConnectFailedNotifier;
import com.mi.drariro.sdk.ConnectedNotifier;
import com.mi.drariro.sdk.ConnectingNotifier;
import com.mi.drariro.sdk.DisconnectedNotifier;
import com.mi.drariro.sdk.DisconnectingNotifier;
import com.mi.drariro.sdk.DrariRoClient2;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnAutoLoginListener;
import com.mi.drariro.sdk.channel.ClientDataHelper;
import com.mi.drariro.sdk.channel.LogFileUtils;
import com.mi.drariro.sdk.channel.NoOpLinkCallback;
import com.mi.drariro.sdk.channel.PacketDecodeInterceptor;
import com.mi.drariro.sdk.channel.PacketLinkCall;
import com.mi.drariro.sdk.channel.PushAckCallback;
import com.mi.drariro.sdk.channel.RealLinkClient;
import com.mi.drariro.sdk.consts.DrariRoConsts;
import com.mi.drariro.sdk.data.LoginStatus;
import com.mi.drariro.sdk.data.PublicKey;
import com.mi.drariro.sdk.data.PublicKeySet;
import com.mi.drariro.sdk.data.RequestBuilder;
import com.mi.drariro.sdk.data.ServerProfile;
import com.mi.drariro.sdk.data.ServerProfileSet;
import com.mi.drariro.sdk.exception.ResponseException;
import com.mi.drariro.sdk.proto.SystemPacketProto;
import com.mi.drariro.sdk.session2.ChannelSession;
import com.mi.drariro.sdk.session2.UserSession;
import com.mi.drariro.sdk.support.CacheStore;
import com.mi.drariro.sdk.utils.DrariRoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A client's session on the link. It picks the server (the last good one, then the handshake's
 * and the backup lists, then the options' domain and backup servers), connects, marks the link
 * ready after the handshake, starts the heartbeat, and logs in: the user once it has a login,
 * else the anonymous channel. It turns the link's events into the proxy's notifications.
 * <p>
 * States: 0 not yet connected, 1 connecting, 3 closed by the user, 4 disconnected, 5 connect
 * failed, 6 handshaking, 7 ready. Message 0 on {@link #mHandler} connects, from the first
 * server; message 1 tries the next server after a failed one, until each has failed once.
 */
public class RealDrariRoClient extends BaseLink {
    private static final String TAG = "RealLink";

    /**
     * Changed under the session's monitor by connectNext, disconnect, reconnect, onReady and the
     * drop events; it is volatile so the write in onConnected, made outside that lock, is still
     * seen.
     */
    public volatile int currentState = 0;
    /**
     * connectNext, and the connect that login() asks for, only go ahead while this is true.
     */
    public final AtomicBoolean mConnectCalled = new AtomicBoolean(false);
    /**
     * Built on the first connect and reused after that, with each later server applied to it
     * through applyConnectionInfo.
     */
    public volatile RealLinkClient mLinkClient;
    /**
     * Runs on the DrariRo looper, so the connectNext calls posted here run one at a time on that
     * thread.
     */
    public final Handler mHandler;
    public volatile OnAutoLoginListener mAutoLoginListener;
    /**
     * These four values are copied into the builder only when the link is first built; changing
     * them later does not reach a link that already exists.
     */
    public volatile int mHeartInitInterval;
    public volatile int mHeartMaxInterval;
    public volatile int mHeartIncreaseInterval;
    public volatile int mHeartDecreaseInterval;
    /** The outcome of the last fast login. */
    public volatile LoginStatus loginResult;
    /** A login outcome that waits for the running fast login to end. */
    public volatile LoginStatus pendingLoginResult;

    private final ClientDataHelper accounts;
    /**
     * Its profiles list is cleared and refilled by every serverList call.
     */
    private final ServerProfileStore servers;
    /**
     * Set to true by login(...); login() does nothing while it is false, and waitForLogin stops
     * waiting once it turns false.
     */
    private final AtomicBoolean loginAction = new AtomicBoolean(false);
    /**
     * Stored by login(...) and read by fastLogin on every later attempt.
     */
    private volatile byte[] loginExtra;
    private volatile boolean passportLogin;
    /**
     * The current round's iterator; null means the next connectNext starts a fresh round from
     * serverList. It is guarded by the session's monitor.
     */
    private Iterator<ServerProfile> candidates;

    private final DrariRoClient2 proxy;

    public RealDrariRoClient(DrariRoClient2 proxy, List<Interceptor> interceptors,
                             List<LinkEventListener.Factory> listenerFactories, LinkOwner owner) {
        super(proxy.getOptions(), interceptors, listenerFactories, owner);
        this.proxy = proxy;
        this.accounts = options.getDrariRoDataHelper();
        this.servers = new ServerProfileStore(options);
        this.mHandler = new Handler(CoreUtils.getDrariRoLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 drops the round so the list is rebuilt from the first server; message
                // 1 keeps the round and moves on.
                if (msg.what == 0) {
                    synchronized (RealDrariRoClient.this) {
                        candidates = null;
                    }
                }
                connectNext();
            }
        };
    }

    /** The servers are kept per account: the user's service token, or "channel" for the anonymous one. */
    private String serverKey() {
        UserSession user = accounts.getAccountInfo();
        // With no b2 token the key is "channel", otherwise it is the user's service token, so
        // profiles saved under one account are not used for the other.
        return TextUtils.isEmpty(user.getB2Token()) ? "channel" : user.getServiceToken();
    }

    private List<ServerProfile> serverList() {
        String key = serverKey();
        // Emptied first, so each round holds only the profiles of the current account.
        servers.profiles.clear();
        servers.addProfile(servers.getRecentProfile(key));
        servers.addProfiles(servers.getHandshakeProfiles(key), servers.getBackupProfiles(key));
        servers.addDefaultProfiles();
        // Returns a copy, so the round's iterator is not disturbed when a later serverList clears
        // the store.
        return new ArrayList<>(servers.profiles);
    }

    /** Connects to the next server of this round; a round ends when each has failed once. */
    private void connectNext() {
        ServerProfile server;
        synchronized (this) {
            // Returns while a connect, a handshake or a ready link is current, so repeated
            // messages can't open a second connection; any state other than 1, 6 and 7 goes on.
            if (!mConnectCalled.get() || currentState == 1 || currentState == 6 || currentState == 7) {
                return;
            }
            if (candidates == null) {
                candidates = serverList().iterator();
            }
            // Once every server of the round has been tried, the round stays used up until
            // candidates is reset by message 0, disconnect, reconnect or onReady.
            if (!candidates.hasNext()) {
                DrariRoLog.get(options.getId()).w(TAG, "no server left to connect to.");
                return;
            }
            server = candidates.next();
            // Set inside the lock, so a second connectNext racing this one sees state 1 and
            // returns.
            currentState = 1;
        }
        // The connect itself runs outside the lock; only choosing the server and setting the state
        // need it.
        CoreConnectionInfo info = new CoreConnectionInfo(server.getServerIp(), server.getServerPort());
        DrariRoLog.get(options.getId()).i(TAG, "connect to %s:%d", info.getIp(), info.getPort());
        RealLinkClient link = mLinkClient;
        if (link == null) {
            link = mLinkClient = newLink(info);
        } else {
            link.applyConnectionInfo(info);
        }
        link.connect(true);
    }

    private RealLinkClient newLink(CoreConnectionInfo info) {
        RealLinkClient.ClientBuilder builder = new RealLinkClient.ClientBuilder(options);
        builder.heartInitInterval = mHeartInitInterval;
        builder.heartMaxInterval = mHeartMaxInterval;
        builder.heartIncreaseInterval = mHeartIncreaseInterval;
        builder.heartDecreaseInterval = mHeartDecreaseInterval;
        // The decode interceptor is the only interceptor this builder is given.
        List<Interceptor> decode = new ArrayList<>();
        decode.add(new PacketDecodeInterceptor());
        RealLinkClient link = (RealLinkClient) builder.withCoreConnectionInfo(info).addInterceptorList(decode).build();
        // Events becomes the link's listener, which is how the link's callbacks reach this
        // session.
        link.packetListener = new Events();
        return link;
    }

    public boolean hasLoginAction() {
        return loginAction.get();
    }

    public boolean isLoggedIn() {
        return loginStatus.get() == LoginStatus.LOGINED.getStatus();
    }

    private boolean isReady() {
        RealLinkClient link = mLinkClient;
        // In this class only onReady sets connectPending to true, so ready means connected and
        // past the handshake.
        return link != null && link.isConnected() && link.connectPending.get();
    }

    /** Closes the link for the user: no retry follows. */
    public void disconnect() {
        synchronized (this) {
            // State 3 makes onDisconnected keep 3 rather than change it to 4.
            currentState = 3;
            candidates = null;
            notifyAll();
        }
        // Removes a queued message 0, so a fresh round that was already asked for does not start.
        mHandler.removeMessages(0);
        RealLinkClient link = mLinkClient;
        if (link != null) {
            link.disconnect(true, null);
        }
    }

    /** Drops the link and connects again, from the first server. */
    public void reconnect() {
        RealLinkClient link = mLinkClient;
        synchronized (this) {
            candidates = null;
            // State 4 lets the message 0 below get past connectNext's state check, even if the
            // link was ready.
            currentState = 4;
        }
        if (link != null) {
            link.disconnect(true, null);
        }
        mHandler.sendEmptyMessage(0);
    }

    public void login(String userId, String serviceToken, String security, byte[] extra, boolean passport) {
        UserSession user = accounts.getAccountInfo();
        // A different user's b2 tokens are dropped before the new login is stored; the same user
        // keeps them.
        if (!TextUtils.equals(user.getUserId(), userId)) {
            user.clearB2Tokens();
        }
        user.setUserId(userId);
        user.setServiceToken(serviceToken);
        user.setSecurity(security);
        loginExtra = extra;
        passportLogin = passport;
        loginAction.set(true);
        login();
    }

    /** Logs the user in again with the login given last. */
    public void login() {
        if (!loginAction.get()) {
            return;
        }
        // The proxy hears LOGINING before the outcome, whether the login runs now or after
        // connecting.
        updateLoginStatus(LoginStatus.LOGINING, true, true);
        RealLinkClient link = mLinkClient;
        boolean ready;
        // Under the lock that onReady sets the readiness with, so this or onReady logs in, never both.
        synchronized (this) {
            ready = isReady();
        }
        // When ready, the fast login runs on the file IO executor, off the caller's thread;
        // otherwise a connect is asked for, and onReady logs in because loginAction is already
        // set. If no connect was ever called, nothing more happens here.
        if (ready) {
            FileIoUtils.executor.execute(new FastLoginTask(this, link));
        } else if (mConnectCalled.get()) {
            mHandler.sendEmptyMessage(0);
        }
    }

    /** Logs in with the account kept from an earlier login of this user, if there is one. */
    public boolean tryAutoLogin(String userId, String serviceToken, String security, byte[] extra, boolean passport) {
        UserSession user = accounts.getAccountInfo();
        // Needs the stored user id and a stored b2 token; otherwise it returns false and nothing
        // changes.
        if (TextUtils.isEmpty(userId) || !userId.equals(user.getUserId()) || TextUtils.isEmpty(user.getB2Token())) {
            return false;
        }
        // An empty service token or security falls back to the stored one; for example, an empty
        // security keeps the one saved earlier.
        login(userId, TextUtils.isEmpty(serviceToken) ? user.getServiceToken() : serviceToken,
                TextUtils.isEmpty(security) ? user.getSecurity() : security, extra, passport);
        return true;
    }

    public void onAutoLoginFailed() {
        // Only tells the listener; the login status is left as it is.
        OnAutoLoginListener listener = mAutoLoginListener;
        if (listener != null) {
            listener.onAutoLogin();
        }
    }

    /**
     * Logs the user in on the link. Returns 1 with {@link #loginResult} set when the server
     * answered, 2 when the request failed.
     */
    public static int fastLogin(RealDrariRoClient link, RealLinkClient client) {
        UserSession user = link.accounts.getAccountInfo();
        try {
            // execute returns the reply itself, so this waits for it; callers run it on the
            // executor or inside onReady.
            PacketData reply = LogFileUtils.toPacketData(new PacketLinkCall(client,
                    RequestBuilder.createRealNameFastLogin(link.loginExtra, link.passportLogin, link.options.getId()),
                    true, user.copy()).execute());
            // A reply that doesn't convert counts as a data error, yet still returns 1 as an
            // answer.
            if (reply == null) {
                link.loginResult = LoginStatus.DATA_ERROR;
            } else if (reply.getMnsCode() == 0) {
                SystemPacketProto.MnsCmdFastloginRsp rsp = SystemPacketProto.MnsCmdFastloginRsp.parseFrom(reply.getData());
                // On success the b2 token and security are saved, and the server's SUID is kept
                // under real_name_suid.
                user.data.saveB2Tokens(rsp.getB2Token().toByteArray(), rsp.getB2Security().toByteArray());
                CacheStore.getStore(link.options.getId()).edit().putString("real_name_suid", rsp.getSUID()).apply();
                link.loginResult = LoginStatus.LOGINED;
            } else {
                // Other codes map through statusOf, where any code it doesn't list becomes
                // DATA_ERROR.
                link.loginResult = statusOf(reply.getMnsCode());
            }
            return 1;
        } catch (InvalidProtocolBufferException e) {
            link.loginResult = LoginStatus.DATA_ERROR;
            return 1;
        } catch (CoreException e) {
            // A failed request returns 2, and a read timeout is told apart from it as BIZ_TIMEOUT.
            link.loginResult = e.getErrorCode() == DrariRoConsts.CODE_READ_TIMEOUT ? LoginStatus.BIZ_TIMEOUT : LoginStatus.REQ_FAILED;
            return 2;
        }
    }

    private static LoginStatus statusOf(int code) {
        switch (code) {
            case DrariRoConsts.CODE_SERVICE_TOKEN_EXPIRED:
                return LoginStatus.SERVICE_TOKEN_EXPIRED;
            case DrariRoConsts.CODE_B2_TOKEN_EXPIRED:
                return LoginStatus.B2_TOKEN_EXPIRED;
            case DrariRoConsts.CODE_KICKED_BY_SERVER:
                return LoginStatus.KICKED_BY_SERVER;
            case DrariRoConsts.CODE_SERVER_INTERNAL_ERROR:
                return LoginStatus.SERVER_INTERNAL_ERROR;
            default:
                return LoginStatus.DATA_ERROR;
        }
    }

    public void dispatchLoginResult(RealLinkClient client, LoginStatus result) {
        if (result != null) {
            // fromServer is true, so the login action and b2 token are left alone whatever the
            // outcome; the third argument only takes effect for an UNLOGIN from the user.
            updateLoginStatus(result, true, result == LoginStatus.LOGINED);
        }
    }

    public void onFastLoginFailed() {
        // Reports the outcome that fastLogin left in loginResult.
        updateLoginStatus(loginResult, true, true);
    }

    /**
     * Sets the login status and tells the proxy. A logout by the user (UNLOGIN, not from the
     * server) also tells the server when logged in, and drops the user's b2 token; the login
     * action stays only when asked to.
     */
    public void updateLoginStatus(LoginStatus status, boolean fromServer, boolean keepLoginAction) {
        if (status == LoginStatus.UNLOGIN && !fromServer) {
            RealLinkClient link = mLinkClient;
            UserSession user = accounts.getAccountInfo();
            // The logoff is sent only while logged in on a ready link; it is queued, and its
            // outcome is ignored.
            if (isLoggedIn() && isReady()) {
                new PacketLinkCall(link, RequestBuilder.createRealNameLogoff(options.getId()), true, user.copy())
                        .enqueue(new NoOpLinkCallback(link));
            }
            // The b2 token is dropped whether or not the logoff was sent.
            user.clearB2Tokens();
            loginAction.set(keepLoginAction);
        }
        onLoginStatusChanged(mLinkClient, status);
        // Calls wait on the session for the link until it is ready, and then for the login.
        if (isReady()) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /** Waits for a login that is under way, as long as the call may; fails with -1024 without it. */
    public void waitForLogin(boolean needLogin, long timeout) throws CoreException {
        if (!needLogin) {
            return;
        }
        // Example: with a timeout of 3000 and a wake-up after 1000 that brings no login, the loop
        // waits about 2000 more; with a timeout of 0 it does not wait at all.
        long end = System.currentTimeMillis() + timeout;
        synchronized (this) {
            // Checks again after every wake-up, so a notifyAll for some other change just waits
            // out the time left; it stops early once loginAction is cleared.
            for (long left = timeout; !isLoggedIn() && loginAction.get() && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and falls through to the check below.
                    break;
                }
            }
        }
        // Throws on a timeout, an interrupt or a missing login action, whichever left the user
        // logged out.
        if (!isLoggedIn()) {
            throw new ResponseException(DrariRoConsts.CODE_LOGIN_FAILED, "login needed.");
        }
    }

    /** Logs the anonymous channel in, taking the server's new public keys once if it asks to. */
    private void channelLogin(RealLinkClient client) {
        ChannelSession channel = accounts.getChannel();
        try {
            // At most two tries, and the second runs only after the server has answered with new
            // public keys.
            for (int attempt = 0; attempt < 2; attempt++) {
                PacketData reply = LogFileUtils.toPacketData(new PacketLinkCall(client,
                        RequestBuilder.createChannelFastLogin(channel.sessionKey, client.getDeviceInfo()), true, channel.copy())
                        .execute());
                // No reply ends the channel login without saving anything.
                if (reply == null) {
                    return;
                }
                // Parsed before the code is checked, so a bad body ends the login through the
                // catch, even on a key update.
                SystemPacketProto.MnsCmdChannelRsp rsp = SystemPacketProto.MnsCmdChannelRsp.parseFrom(reply.getData());
                if (reply.getMnsCode() == DrariRoConsts.CODE_SERVER_UPDATE_CHANNEL_PUBLIC_KEY) {
                    PublicKeySet keys = new PublicKeySet();
                    for (SystemPacketProto.ChannelPublicKey key : rsp.getPublicKeysList()) {
                        keys.add(new PublicKey(key.getId(), key.getKey()));
                    }
                    // Uses commit where the other writes use apply, and a public key is chosen
                    // again before the retry.
                    CacheStore.getStore(options.getId()).edit().putParcelable("channel_public_key", keys).commit();
                    channel.pickPublicKey();
                } else {
                    // Any other code ends the login, and only code 0 saves the channel's b2 token
                    // and security.
                    if (reply.getMnsCode() == 0) {
                        channel.data.saveB2Tokens(rsp.getB2Token().toByteArray(), rsp.getB2Security().toByteArray());
                    }
                    return;
                }
            }
        } catch (CoreException | InvalidProtocolBufferException e) {
            // Failures are only logged; onReady still goes on to tell the proxy.
            DrariRoLog.get(options.getId()).e(TAG, "channel login failed:%s", e.toString());
        }
    }

    private void onReady(RealLinkClient link, PacketData handshake) throws InvalidProtocolBufferException {
        // A bad handshake body throws before anything is saved, and onPacketReceived then treats
        // it as a refused handshake.
        SystemPacketProto.MnsCmdHandShakeRsp rsp = SystemPacketProto.MnsCmdHandShakeRsp.parseFrom(handshake.getData());
        String key = serverKey();
        // The handshake's redirect and backup lists replace the ones saved for this account and
        // feed the next serverList.
        CacheStore.getStore(options.getId()).edit()
                .putParcelable("handshake_ip_set_" + key, new ServerProfileSet(profiles(rsp.getRedirectList())))
                .putParcelable("backup_ip_set_" + key, new ServerProfileSet(profiles(rsp.getBackupList()))).apply();
        // The server that just completed the handshake becomes the recent one for this account.
        servers.saveRecentProfile(key, link.getHost(), link.getPort());
        boolean login;
        // notifyAll here wakes the callers waiting for readiness, and loginAction is read before
        // the lock is released.
        synchronized (this) {
            link.connectPending.set(true);
            // The round ends, so a later drop starts from the newly saved lists.
            candidates = null;
            currentState = 7;
            notifyAll();
            login = loginAction.get();
        }
        // Only a long connection starts the heartbeat.
        if (link.isLongConnection()) {
            link.startHeartbeatEngine();
        }
        // Listeners hear of the connection once its account is settled.
        if (login) {
            // run() on this thread, not on the executor that login() uses, so the login has
            // finished before the proxy is told.
            new FastLoginTask(this, link).run();
        } else {
            channelLogin(link);
        }
        // isLoggedIn reflects the fast login that just ran; the channel path does not change it.
        proxy.onReady(isLoggedIn());
    }

    private static List<ServerProfile> profiles(List<SystemPacketProto.ServerAddr> addresses) {
        // Keeps the order of the server's list, and any duplicates in it.
        List<ServerProfile> list = new ArrayList<>();
        for (SystemPacketProto.ServerAddr address : addresses) {
            list.add(new ServerProfile(address.getIp(), address.getPort()));
        }
        return list;
    }

    /** The link's events, as the session handles them. */
    private final class Events extends RealLinkClient.PacketListener {
        @Override
        public void onConnecting() {
            DrariRoUtils.runOnUI(new ConnectingNotifier(proxy));
        }

        @Override
        public void onConnected(String ip) {
            // The socket is up but not ready; state 6 keeps connectNext from starting another
            // connect during the handshake.
            currentState = 6;
        }

        @Override
        public void onPacketReceived(String seqId, PacketData data) {
            // Any packet that arrives here is handled as the handshake reply: a null packet, a
            // non-zero code or a bad body all fail the handshake.
            RealLinkClient link = mLinkClient;
            try {
                if (data != null && data.getMnsCode() == 0) {
                    onReady(link, data);
                    return;
                }
            } catch (InvalidProtocolBufferException e) {
                DrariRoLog.get(options.getId()).e(TAG, "bad handshake reply:%s", e.toString());
            }
            onHandshakeFailed("handshake refused");
        }

        @Override
        public void onHandshakeFailed(String reason) {
            RealLinkClient link = mLinkClient;
            link.disconnect(false, new ConnectFailException(DrariRoConsts.CODE_CONNECT_ERROR, reason));
            // Message 1 moves on to the next server of the current round.
            mHandler.sendEmptyMessage(1);
        }

        @Override
        public void onDisconnecting(boolean active, boolean willRetry, CoreException e) {
            DrariRoUtils.runOnUI(new DisconnectingNotifier(proxy, active, e));
        }

        @Override
        public void onDisconnected(boolean active, boolean willRetry, CoreException e) {
            synchronized (RealDrariRoClient.this) {
                // A close by the user keeps state 3, and any other drop becomes 4; unlike
                // onConnectFailed, no retry message is posted here.
                if (currentState != 3) {
                    currentState = 4;
                }
                RealDrariRoClient.this.notifyAll();
            }
            proxy.onDown();
            DrariRoUtils.runOnUI(new DisconnectedNotifier(proxy, active, e));
        }

        @Override
        public void onConnectFailed(boolean active, boolean willRetry, CoreException e) {
            synchronized (RealDrariRoClient.this) {
                currentState = 5;
                RealDrariRoClient.this.notifyAll();
            }
            proxy.onDown();
            DrariRoUtils.runOnUI(new ConnectFailedNotifier(proxy, e));
            // Tries the next server; when the round runs out, connecting stops until a message 0.
            mHandler.sendEmptyMessage(1);
        }

        @Override
        public void onCallReceiveFail(String seqId, CoreException e) {
        }

        @Override
        public void onPushArrived(PacketData data) {
            RealLinkClient link = mLinkClient;
            // Only push packets get an ack, built from the packet's seq with code 0; every packet
            // still goes to the proxy.
            if (data.isPushPacket()) {
                link.newCall(RequestBuilder.createPushAck(data.getSeqId(), 0), true).enqueue(new PushAckCallback(link));
            }
            proxy.onPacket(data);
        }
    }
}
