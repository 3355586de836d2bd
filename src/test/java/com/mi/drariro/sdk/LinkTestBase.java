/*
 * Each Robolectric test of the client library runs against a LinkServer on loopback. Before each
 * test, the library is initialised with the test application and a server holding one account is
 * opened on the first port of PortConfig.PORTS. Tests make clients with builder() and start(),
 * which log each connect-status callback as text. After each test, every started client is
 * disconnected, the server is closed and the library looper is drained.
 */
package com.mi.drariro.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.config.PortConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import drariro.server.LinkServer;

/** The library's tests against the stand-in link server on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class LinkTestBase {
    protected static final String USER = "1001";
    protected static final String TOKEN = "service-token";
    protected static final String SECURITY = "user-security-01";
    protected LinkServer server;
    /**
     * Holds every client made by start, so that stopAll can disconnect it; a client built straight
     * from builder().build() is not in this list.
     */
    protected final List<DrariRoClient> clients = new ArrayList<>();
    /**
     * Holds connect-status events as text: "connecting <type>", "connected <type>" or
     * "disconnected <manual> <errorCode>". JUnit makes a new instance for each test, so each test
     * gets an empty queue.
     */
    protected final BlockingQueue<String> status = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        DrariRo.init(RuntimeEnvironment.getApplication());
        server = new LinkServer(PortConfig.PORTS[0]);
        server.addAccount(USER, TOKEN, SECURITY);
    }

    @After
    public void stopAll() throws Exception {
        for (DrariRoClient client : clients) {
            client.disconnect();
        }
        server.close();
        // Posts a countdown to the library looper and waits for it. The looper runs its messages
        // in order, so once the countdown runs, anything queued there before it has run too. The
        // wait gives up after 5 s and its result is not checked.
        CountDownLatch idle = new CountDownLatch(1);
        new Handler(CoreUtils.getDrariRoLooper()).post(idle::countDown);
        idle.await(5, TimeUnit.SECONDS);
    }

    /** A client of id 5 pointed at the server by its domain, telling its connect status. */
    protected DrariRoClient.Builder builder() {
        return new DrariRoClient.Builder().setId(5).setAppId(1001).setPlatformName("android").setAppName("test")
                .setVersionName("1.0").setVersionCode(1).setReleaseChannel("test").setPackageName("com.xiaomi")
                .setMaxReadDataMB(1).setMaxWriteDataMB(1).setDomain("localhost").setRequestTimeout(5000)
                .setConnectTimeout(3000).setDebug(true).setLog2FileEnable(false);
    }

    protected DrariRoClient start(DrariRoClient.Builder builder) {
        DrariRoClient client = builder.build();
        clients.add(client);
        client.addOnConnectStatusListener(new OnConnectStatusListener() {
            @Override
            public void onDisconnected(boolean manual, int errorCode, String errorMsg) {
                status.add("disconnected " + manual + " " + errorCode);
            }

            @Override
            public void onConnected(int connectType) {
                status.add("connected " + connectType);
            }

            @Override
            public void onConnecting(int connectType, boolean isReconnect) {
                status.add("connecting " + connectType);
            }
        });
        return client;
    }

    /** Runs the main looper, where listeners hear the client, until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 500 rounds. Each round idles the main looper, checks the condition and then
        // sleeps 10 ms, so there are about 5 s of sleep before it fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    /**
     * Each polled event that does not match is dropped, so events must be expected in the order
     * they arrive: with A then B queued, expect(B) consumes both and a later expect(A) fails.
     */
    protected void expect(String event) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e = status.poll(); e != null; e = status.poll()) {
                if (e.equals(event)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + event);
    }

    /** Waits for the server to receive the command; fails if it does not within 5 s. */
    protected void received(String command) throws InterruptedException {
        // Each poll waits up to 5 s for the next command, and commands that do not match are
        // discarded. The loop fails only when a poll times out, so steady unrelated traffic can
        // keep it waiting well past 5 s.
        for (String c = server.received.poll(5, TimeUnit.SECONDS); c != null; c = server.received.poll(5, TimeUnit.SECONDS)) {
            if (c.equals(command)) {
                return;
            }
        }
        fail("server did not receive " + command);
    }

    /**
     * The data is turned into bytes with the platform's default charset.
     */
    protected static PacketData packet(String command, String data) {
        PacketData packet = new PacketData();
        packet.setCommand(command);
        packet.setData(data.getBytes());
        return packet;
    }
}
