/*
 * Tests the SDK's cross-process paths under Robolectric on top of LinkTestBase, using its server,
 * clients list, await, packet and received helpers. runService creates
 * DrariRoClientIpcCompatService and registers, for its component, a Binder that forwards each
 * transaction to the service's own binder, so bindService reaches it through transact as a remote
 * caller would. boundClient binds a DrariRoIpcClient to that service, waits until the id 7 set in
 * initCompat comes back, and records connect callbacks in events, which the tests then poll with
 * await. Other tests cover the static compat facade, the older DrariRoIpc with an app-defined
 * EchoService, DrariRoClientCompat, and the one-time removal of legacy cache files.
 */
package com.mi.drariro.ipc;

import static com.mi.drariro.core.CoreLinkClientTest.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.drariro.sdk.Call;
import com.mi.drariro.sdk.Callback;
import com.mi.drariro.sdk.DrariRoClient;
import com.mi.drariro.sdk.LinkTestBase;
import com.mi.drariro.sdk.SimpleCallback;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.base.GlobalCompat;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.callback.OnLoginStatusChangedListener;
import com.mi.drariro.sdk.callback.OnPacketReceivedListener;
import com.mi.drariro.sdk.callback.OnPushReceivedListener;
import com.mi.drariro.sdk.client.DrariRoClientCompat;
import com.mi.drariro.sdk.client.DrariRoCompat;
import com.mi.drariro.sdk.client.ipc.DrariRoClientIpcCompat;
import com.mi.drariro.sdk.client.ipc.DrariRoClientIpcCompatService;
import com.mi.drariro.sdk.data.ClientAppInfo;
import com.mi.drariro.sdk.data.LoginStatus;
import com.mi.drariro.sdk.exception.ResponseException;
import com.mi.drariro.sdk.service.DrariRoIpc;
import com.mi.drariro.sdk.service.DrariRoIpcService;
import com.mi.drariro.sdk.support.CacheStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The library across processes: the link's service behind its binder, and the older facades. */
public class IpcTest extends LinkTestBase {
    /**
     * Callbacks are added from other threads while await reads the list, so it is copy-on-write.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private DrariRoClientIpcCompatService service;

    @Before
    public void initCompat() {
        // The id 7 and app id 1001 set here recur below: boundClient waits for id 7 through the
        // binder, store 7 holds the cache, and 1001 appears in the legacy file and flag names.
        GlobalCompat.init(RuntimeEnvironment.getApplication(), new ClientAppInfo().setId(7).setAppId(1001)
                .setPlatformName("android").setAppName("test").setVersionName("1.0").setVersionCode(1)
                .setReleaseChannel("test").setPackageName("com.xiaomi").setDomain("localhost").setDebug(true)
                .setLog2FileEnable(false).setRequestTimeout(5000).setConnectTimeout(3000), null);
    }

    /** Runs the service and answers binds to it with its binder, reached as from another process. */
    private void runService() {
        // Created but not bound; onBind is called directly just below.
        service = Robolectric.buildService(DrariRoClientIpcCompatService.class).create().get();
        clients.add(service.getDrariRoClient());
        final IBinder local = service.onBind(null);
        // Forwarding through transact sends each call through parcel marshalling, as from another
        // process, instead of reaching the service's binder object directly.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands this binder to any bindService call for the service's component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DrariRoClientIpcCompatService.class), remote);
    }

    private DrariRoIpcClient<DrariRoClientIpcCompatService> boundClient() throws Exception {
        runService();
        DrariRoIpcClient<DrariRoClientIpcCompatService> client =
                new DrariRoIpcClient<>(DrariRoClientIpcCompatService.class, true);
        client.bindService();
        // Polls until getId reports 7, the id from initCompat, which needs the binder to answer.
        await(() -> client.getId(-1) == 7);
        client.addOnConnectStatusListener(new OnConnectStatusListener() {
            @Override
            public void onDisconnected(boolean manual, int code, String message) {
                events.add("disconnected");
            }

            @Override
            public void onConnected(int type) {
                events.add("connected");
            }

            @Override
            public void onConnecting(int type, boolean waiting) {
            }
        });
        return client;
    }

    @Test
    public void compatFacadeBindsConnectsLogsInAndOut() throws Exception {
        runService();
        // The facade is never bound explicitly here; connect alone is expected to lead to
        // isConnected.
        DrariRoClientIpcCompat.connect();
        await(DrariRoClientIpcCompat::isConnected);
        DrariRoClientIpcCompat.login(TOKEN, SECURITY, USER, false);
        await(DrariRoClientIpcCompat::isLogin);
        assertEquals(USER, DrariRoClientIpcCompat.getUserId());
        assertTrue(DrariRoClientIpcCompat.hasLoginAction());
        DrariRoClientIpcCompat.logout();
        await(() -> !DrariRoClientIpcCompat.isLogin());
        DrariRoClientIpcCompat.disconnect();
        await(() -> !DrariRoClientIpcCompat.isConnected());
        DrariRoClientIpcCompat.unbindService();
    }

    @Test
    public void sendsCrossTheBinderAndCarryFailuresBack() throws Exception {
        DrariRoIpcClient<DrariRoClientIpcCompatService> client = boundClient();
        client.connect();
        await(() -> events.contains("connected"));
        // The echo handler returns the request's bytes, so the reply body equals what was sent.
        assertEquals("sync", new String(client.sendSync(packet("echo", "sync"), 5000).getData()));
        client.sendAsync(packet("echo", "async"), 5000, new SimpleCallback() {
            @Override
            public void onResponse(PacketData request, PacketData response) {
                events.add(new String(request.getData()) + ">" + new String(response.getData()));
            }

            @Override
            public void onFailure(PacketData request, ResponseException exception) {
                events.add("failed " + exception.getErrorCode());
            }
        });
        await(() -> events.contains("async>async"));
        // With the server's tokens expired, the next send fails, and the failure crosses the
        // binder as a ResponseException with code 101.
        server.expireB2Tokens();
        try {
            client.sendSync(packet("echo", "x"), 5000);
            fail();
        } catch (ResponseException e) {
            assertEquals(101, e.getErrorCode());
        }
    }

    @Test
    public void sendsWaitForTheBinderOrFailWithoutIt() throws Exception {
        DrariRoIpcClient<DrariRoClientIpcCompatService> unbound =
                new DrariRoIpcClient<>(DrariRoClientIpcCompatService.class, false);
        try {
            // With no service registered yet, this synchronous send fails with -999.
            unbound.sendSync(packet("echo", "x"), 1000, 100);
            fail();
        } catch (ResponseException e) {
            assertEquals(-999, e.getErrorCode());
        }
        runService();
        for (String text : new String[]{"a", "b"}) {
            // Both async sends are made before the service exists and before connect and
            // bindService; the test expects them to wait and be delivered once the binder arrives.
            unbound.sendAsync(packet("echo", text), 5000, 5000, new SimpleCallback() {
                @Override
                public void onResponse(PacketData request, PacketData response) {
                    events.add(new String(response.getData()));
                }

                @Override
                public void onFailure(PacketData request, ResponseException exception) {
                    events.add("failed " + exception.getErrorCode());
                }
            });
        }
        unbound.connect();
        unbound.bindService();
        // No connect listener is added on this client, so exactly two entries means both replies
        // arrived.
        await(() -> events.size() == 2);
        assertTrue(events.contains("a") && events.contains("b"));
    }

    @Test
    public void listenersHearTheServiceThroughTheirCallbacks() throws Exception {
        DrariRoIpcClient<DrariRoClientIpcCompatService> client = boundClient();
        client.addOnLoginStatusChangedListener(new OnLoginStatusChangedListener() {
            @Override
            public void onLoginStatusChanged(LoginStatus status) {
                events.add(status.name());
            }
        });
        client.addOnPushReceivedListener(new OnPushReceivedListener() {
            @Override
            public void onPushReceived(PacketData data) {
                events.add("push " + new String(data.getData()));
            }
        });
        client.addOnPacketReceivedListener(new OnPacketReceivedListener() {
            @Override
            public void onPacketReceived(PacketData data) {
                events.add("packet " + new String(data.getData()));
            }
        });
        client.connect();
        await(() -> events.contains("connected"));
        client.login(USER, TOKEN, SECURITY, null, false);
        // LOGINED is the name of the status passed to the listener, as recorded by status.name().
        await(() -> events.contains("LOGINED"));
        // Per the events awaited, true reaches the push listener and false reaches the packet
        // listener.
        server.push("p".getBytes(), true);
        server.push("q".getBytes(), false);
        await(() -> events.contains("push p") && events.contains("packet q"));
    }

    @Test
    public void maintenanceReachesTheServicesClient() throws Exception {
        DrariRoIpcClient<DrariRoClientIpcCompatService> client = boundClient();
        client.connect();
        await(() -> events.contains("connected"));
        // Connecting has stored entries in store 7, so clearing it below has something to remove.
        assertFalse(CacheStore.getStore(7).getAll().isEmpty());
        client.clearCache();
        await(() -> CacheStore.getStore(7).getAll().isEmpty());
        client.clearLogFile();
        client.setHeartInitInterval(20_000);
        client.setHeartMaxInterval(40_000);
        client.setHeartIncreaseInterval(10_000);
        client.setHeartDecreaseInterval(5_000);
        // Drops earlier frames so the next check only matches a beat sent after the reconnect.
        server.received.clear();
        client.reconnect();
        received("drariro.heartbeat");
        // An answered beat grows the interval by the increase: 20 s + 10 s.
        pass(30_000);
        received("drariro.heartbeat");
    }

    /** An app's own service for the older IPC, serving through a client of its own. */
    public static class EchoService extends DrariRoIpcService {
        /**
         * Static because Robolectric creates the service instance; the test sets it before
         * building the service.
         */
        static DrariRoClient client;

        @Override
        public void sendAsync(PacketData packetData, Callback callback) {
            client.newCall(packetData).enqueue(callback);
        }

        @Override
        public PacketData sendSync(PacketData packetData) {
            try {
                return client.newCall(packetData).execute();
            } catch (ResponseException e) {
                // A failed call is returned to the older IPC as null instead of an exception.
                return null;
            }
        }
    }

    @Test
    public void olderIpcSendsThroughTheAppsService() throws Exception {
        EchoService.client = DrariRoCompat.createDrariRoClient();
        clients.add(EchoService.client);
        EchoService.client.connect();
        EchoService echo = Robolectric.buildService(EchoService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Binds the service's own binder directly, without the forwarding Binder that runService
        // uses.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EchoService.class), echo.onBind(null));
        DrariRoIpc.bind(app, EchoService.class);
        await(() -> true);
        assertEquals("old", new String(DrariRoIpc.sendSync(packet("echo", "old")).getData()));
        DrariRoIpc.sendAsync(packet("echo", "older"), new Callback() {
            @Override
            public void onResponse(Call call, PacketData response) {
                events.add(new String(response.getData()));
            }

            @Override
            public void onFailure(Call call, ResponseException exception) {
                events.add("failed");
            }
        });
        await(() -> events.contains("older"));
        DrariRoIpc.unbind(app);
        // After unbind, a synchronous send returns null instead of throwing.
        assertNull(DrariRoIpc.sendSync(packet("echo", "late"), 0));
    }

    @Test
    public void compatClientsConnectSendAndListen() throws Exception {
        // A shared instance; its inner client is added to clients like every client created here.
        DrariRoClientCompat compat = DrariRoClientCompat.getInstance();
        clients.add(compat.getDrariRoClient());
        compat.setPushPacketListener(data -> events.add("push " + new String(data.getData())));
        compat.setPacketListener(packets -> events.add("packet " + new String(packets.get(0).getData())));
        compat.addOnConnectStatusListener(new OnConnectStatusListener() {
            @Override
            public void onDisconnected(boolean manual, int code, String message) {
            }

            @Override
            public void onConnected(int type) {
                events.add("connected");
            }

            @Override
            public void onConnecting(int type, boolean waiting) {
            }
        });
        compat.removeAllOnLoginStatusChangedListeners();
        compat.connect();
        await(() -> events.contains("connected"));
        assertEquals("s", new String(compat.sendSync(packet("echo", "s")).getData()));
        // The fully qualified name is used because this listener type is not imported.
        compat.sendAsync(packet("echo", "a"), 5000, new com.mi.drariro.sdk.session.common.ResponseListener() {
            @Override
            public void onDataSendSuccess(int code, PacketData data) {
                events.add("sent " + new String(data.getData()));
            }

            @Override
            public void onDataSendFailed(int code, String message) {
                events.add("failed " + code);
            }
        });
        server.push("p".getBytes(), true);
        server.push("q".getBytes(), false);
        // The async send, a push and a plain packet must each reach their own listener.
        await(() -> events.containsAll(List.of("sent a", "push p", "packet q")));
        compat.disconnect();
    }

    @Test
    public void legacyCachesAreClearedOnce() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The legacy file name starts with the app id 1001 given in initCompat.
        File legacy = new File(files, "1001optservers");
        File v4 = new File(files, "drariro/cache/old");
        assertTrue(legacy.createNewFile());
        assertTrue(v4.getParentFile().mkdirs() && v4.createNewFile());
        // Creating a client alone triggers the cleanup.
        clients.add(DrariRoCompat.createDrariRoClient());
        await(() -> !legacy.exists() && !v4.exists());
        // Both flags are set in store 7, and 1001 appears in the second one.
        await(() -> CacheStore.getStore(7).getBoolean("is_v4_old_cache_cleared", false)
                && CacheStore.getStore(7).getBoolean("is_v3_cache_cleared_1001", false));
    }
}
