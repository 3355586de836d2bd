/*
 * Covers client features around the link, mostly with the base builder's client, whose logs and
 * cache are keyed by id 5. Tests check foreground tracking, builder validation, log output,
 * routing of pushes and packets, heartbeat timing, idle close of a short link, loss and return of
 * the network, foreground-only reconnect, server choice from the handshake and from options, cache
 * clearing, call reports and the network monitor. Virtual time moves with pass and network state
 * changes with setNetwork, both taken from CoreLinkClientTest.
 */
package com.mi.drariro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.mi.drariro.core.CoreLinkClientTest.pass;
import static com.mi.drariro.core.CoreLinkClientTest.setNetwork;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.net.NetworkInfo;

import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.kv.DrariRoKVStore;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnCallReportListener;
import com.mi.drariro.sdk.callback.OnPacketReceivedListener;
import com.mi.drariro.sdk.callback.OnPushReceivedListener;
import com.mi.drariro.sdk.config.PortConfig;
import com.mi.drariro.sdk.data.DrariRoIpConfig;
import com.mi.drariro.sdk.data.DrariRoOptions;
import com.mi.drariro.sdk.data.ServerProfile;
import com.mi.drariro.sdk.support.CacheStore;
import com.mi.drariro.sdk.utils.DrariRoAppLifecycle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import drariro.server.LinkServer;

public class LinkFeaturesTest extends LinkTestBase {
    @Test
    public void initTracksTheAppInTheForeground() {
        // With no activity started, the app counts as in the background; setup brings an activity
        // to resumed, and pause with stop takes it out of the foreground.
        assertFalse(DrariRoAppLifecycle.get().isAppForeground());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(DrariRoAppLifecycle.get().isAppForeground());
        activity.pause().stop();
        assertFalse(DrariRoAppLifecycle.get().isAppForeground());
    }

    @Test(expected = IllegalArgumentException.class)
    public void clientNeedsItsAppId() {
        // Every other required field is set but the app id, so build must throw
        // IllegalArgumentException.
        new DrariRoClient.Builder().setAppName("a").setVersionName("1").setVersionCode(1).setReleaseChannel("c")
                .setPackageName("p").build();
    }

    @Test
    public void logsToLogcatOrToEncodedFilesAndClearsThem() throws Exception {
        DrariRoClient debug = start(builder());
        debug.connect();
        expect("connected 2");
        // The base client logs to logcat under a tag prefixed with its id.
        assertFalse(ShadowLog.getLogsForTag("[ID:5]DrariRoLog_RealLink").isEmpty());

        String dir = Files.createTempDirectory("logs").toString();
        // Id 6 with debug off and file logging on; the log path becomes the given directory plus
        // drariro/log/6/.
        DrariRoClient quiet = start(builder().setId(6).setDebug(false).setLog2FileEnable(true).setLogPath(dir));
        assertEquals(dir + "/drariro/log/6/", quiet.getLogPath());
        quiet.connect();
        // Connected before the test ends, so that the teardown does not meet its connect half-way.
        expect("connected 2");
        await(() -> {
            try {
                // Polls until the client's start-up line appears in its decoded log files; a
                // failed read only means another try.
                return readLogs(new File(quiet.getLogPath())).contains("DrariRoClient init");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        quiet.clearLogFile();
        // The check follows clearLogFile at once, so the files are cleared before it returns.
        assertFalse(readLogs(new File(quiet.getLogPath())).contains("DrariRoClient init"));
    }

    /** The text of the log files under dir, which the client writes XORed with its seed 110. */
    private static String readLogs(File dir) throws java.io.IOException {
        StringBuilder text = new StringBuilder();
        File[] files = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory, which counts as empty
        // here.
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                text.append(readLogs(file));
            } else {
                byte[] bytes = Files.readAllBytes(file.toPath());
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] ^= 110;
                }
                text.append(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    @Test
    public void pushesReachPushListenersAndAreAckedOtherPacketsReachPacketListeners() throws Exception {
        DrariRoClient client = start(builder());
        final List<String> got = new CopyOnWriteArrayList<>();
        client.addOnPushReceivedListener(new OnPushReceivedListener() {
            @Override
            public void onPushReceived(PacketData data) {
                got.add("push " + new String(data.getData()));
            }
        });
        client.addOnPacketReceivedListener(new OnPacketReceivedListener() {
            @Override
            public void onPacketReceived(PacketData data) {
                got.add("packet " + new String(data.getData()));
            }
        });
        client.connect();
        expect("connected 2");
        // push returns the id of the sent packet; with true, the client must ack that id and pass
        // the data only to push listeners.
        int id = server.push("news".getBytes(), true);
        await(() -> got.size() == 1);
        assertEquals(Integer.valueOf(id), server.acks.poll(5, java.util.concurrent.TimeUnit.SECONDS));
        // With false there is no ack check, and the data must reach the packet listener instead.
        server.push("note".getBytes(), false);
        await(() -> got.size() == 2);
        // Exactly one callback per packet, in the order the packets were sent.
        assertEquals(Arrays.asList("push news", "packet note"), got);
    }

    @Test
    public void heartbeatFollowsItsIntervalsAndTheirChanges() throws Exception {
        DrariRoClient client = start(builder().setHeartInitInterval(20_000).setHeartIncreaseInterval(10_000)
                .setHeartMaxInterval(40_000));
        client.connect();
        received("drariro.heartbeat");
        // Answered beats grow the interval from 20 s by 10 s: the next comes after 30 s. The
        // maximum, lowered now, keeps the one after that at 30 s instead of 40 s.
        client.setHeartMaxInterval(30_000);
        // Each round moves 29 s ahead and clears what the server has seen, then 1 s more, so a
        // beat must arrive in that last second, at 30 s.
        for (int beat = 0; beat < 2; beat++) {
            pass(29_000);
            server.received.clear();
            pass(1_000);
            received("drariro.heartbeat");
        }
    }

    @Test
    public void shortLinkClosesWhenIdleAndReopensForTheNextCall() throws Exception {
        // Link mode 1 with a 60 s keep-alive; virtual time moves on a second before connecting.
        DrariRoClient client = start(builder().setLinkMode(1).setShortConnectionKeepAlive(60_000));
        pass(1_000);
        client.connect();
        expect("connected 2");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        // The idle close is set through AlarmManager, whose Robolectric shadow records alarms
        // without firing them.
        await(() -> shadow.peekNextScheduledAlarm() != null);
        // Firing the idle alarm closes the link, reported with false and -1014; the call that
        // follows reopens it.
        shadow.fireAlarm(shadow.peekNextScheduledAlarm());
        expect("disconnected false -1014");
        assertEquals("back", new String(client.newCall(packet("echo", "back")).execute().getData()));
        // The reopened link arms its idle timer again, though its last one was set just now.
        assertNotNull(shadow.peekNextScheduledAlarm());
    }

    @Test
    public void lostNetworkClosesTheLinkAndItsReturnReconnects() throws Exception {
        DrariRoClient client = start(builder());
        client.connect();
        expect("connected 2");
        Thread.sleep(200);
        // Keeps what setNetwork returns and hands it back afterwards to bring the network back.
        NetworkInfo network = setNetwork(null);
        // Loss of the network is reported with false and -1013, the same as a server drop or close
        // in the tests below.
        expect("disconnected false -1013");
        setNetwork(network);
        expect("connected 2");
    }

    @Test
    public void withoutBackgroundActivityALostLinkWaitsForTheForeground() throws Exception {
        DrariRoClient client = start(builder().setBackgroundActivityEnable(false));
        client.connect();
        expect("connected 2");
        server.drop();
        expect("disconnected false -1013");
        // Ten seconds of virtual time with background activity off must not bring the link back;
        // starting an activity must.
        pass(10_000);
        assertFalse(client.isConnected());
        Robolectric.buildActivity(Activity.class).setup();
        expect("connected 2");
    }

    @Test
    public void serversComeFromTheHandshakeListAndTheLastGoodOneFirst() throws Exception {
        try (LinkServer other = new LinkServer(PortConfig.PORTS[1] + 1)) {
            // The main server's handshake names the other server; once the main one closes,
            // reconnect must reach the other.
            server.setRedirect(List.of(new InetSocketAddress("localhost", other.port())));
            DrariRoClient client = start(builder());
            client.connect();
            received("drariro.handshake");
            // Its account settled: a login cut by the close would still tell of the connection.
            expect("connected 2");
            server.close();
            expect("disconnected false -1013");
            client.reconnect();
            expect("connected 2");
            // The first thing the other server receives is the handshake.
            assertEquals("drariro.handshake", other.received.poll(5, java.util.concurrent.TimeUnit.SECONDS));
            assertEquals("x", new String(client.newCall(packet("echo", "x")).execute().getData()));
        }
    }

    @Test
    public void backupServersOfTheOptionsAreTried() throws Exception {
        server.close();
        try (LinkServer backup = new LinkServer(PortConfig.PORTS[1] + 2)) {
            // An empty domain leaves only the IP config's profile, which points at the backup,
            // since the main server is already closed.
            DrariRoClient client = start(builder().setDomain("").setIpConfig(new DrariRoIpConfig("localhost",
                    new ServerProfile("localhost", backup.port()))));
            client.connect();
            expect("connected 2");
            assertEquals("drariro.handshake", backup.received.poll(5, java.util.concurrent.TimeUnit.SECONDS));
        }
    }

    @Test
    public void clearCacheEmptiesTheClientsStore() throws Exception {
        DrariRoClient client = start(builder());
        client.connect();
        expect("connected 2");
        DrariRoKVStore store = CacheStore.getStore(5);
        // Waits until the client has cached something under id 5 after connecting; clearCache must
        // empty the store before it returns.
        await(() -> !store.getAll().isEmpty());
        client.clearCache();
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void callReportsReachTheReportListeners() throws Exception {
        final List<String> reports = new CopyOnWriteArrayList<>();
        OnCallReportListener listener = new OnCallReportListener() {
            @Override
            public void setBasicModeEnable(boolean enable) {
            }

            @Override
            public void onCallSuccess(DrariRoOptions options, String host, int port, String path, int code,
                                      long start, long end, long cost, String timeline) {
                reports.add("ok " + path);
            }

            @Override
            public void onCallFail(DrariRoOptions options, String host, int port, String path, int code,
                                   CoreException t, long start, long end, long cost, String timeline) {
                reports.add("fail " + path + " " + code);
            }
        };
        // The listener is registered on the library as a whole, so the finally block removes it to
        // keep it out of later tests.
        DrariRo.addCallReportListener(listener);
        try {
            DrariRoClient client = start(builder());
            client.connect();
            client.newCall(packet("echo", "x")).execute();
            // A successful call is reported with its command as the path.
            await(() -> reports.contains("ok echo"));
        } finally {
            DrariRo.removeCallReportListener(listener);
        }
    }

    @Test
    public void timedOutCallsStartTheNetworkMonitorOnTheServer() throws Exception {
        DrariRoClient client = start(builder().setGlobalNetMonitoringEnable(true));
        final List<Float> losses = new CopyOnWriteArrayList<>();
        // Records each loss value the monitor reports.
        client.mNetMonitorEventFactory.monitor.registerMonitorCallback((delayed, loss) -> losses.add(loss));
        client.connect();
        expect("connected 2");
        // One answered call first, then the server stops answering.
        client.newCall(packet("echo", "x")).execute();
        server.setAnswering(false);
        for (int i = 0; i < 2; i++) {
            // The link's answered calls count apart, so one timeout does not start the monitor.
            assertNull(client.mNetMonitorEventFactory.serverIp);
            try {
                // A 300 ms timeout makes the call fail with -1005; after two such timeouts the
                // monitor records the server address and starts reporting loss.
                client.newCall(packet("echo", "x"), 300).execute();
                fail();
            } catch (com.mi.drariro.sdk.exception.ResponseException e) {
                assertEquals(-1005, e.getErrorCode());
            }
        }
        await(() -> !losses.isEmpty());
        assertEquals("127.0.0.1", client.mNetMonitorEventFactory.serverIp);
        // Stops the monitor so it does not keep running after the test.
        client.mNetMonitorEventFactory.monitor.stopMonitor();
    }
}
