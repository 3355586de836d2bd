/*
 * Drives a CoreLinkClient under Robolectric against a LoopbackPeer on the loopback address. It
 * covers connect and disconnect, synchronous and queued calls, cancellation and timeouts,
 * heartbeats, short links, reconnection and network loss. Each test builds a client through
 * builder, which puts the peer's Protocol in all three protocol slots, and start, which installs a
 * listener that turns link callbacks into strings on the events queue. Tests wait on those strings
 * with expect and move the main looper's clock with pass, so the link's timers fire without real
 * waiting. tearDown disconnects the last client, closes the peer, then lets the link's own looper
 * drain.
 */
package com.mi.drariro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.mi.drariro.core.bean.CoreConnectionInfo;
import com.mi.drariro.core.bean.NetState;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.net.CoreNetStateManager;
import com.mi.drariro.core.utils.CoreUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoreLinkClientTest {
    /**
     * The numeric loopback address the peer listens on; connectsReportsItsStatesAndDisconnects
     * expects getConnectedIp to return exactly this string.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * One Protocol instance serves as reader, converter and heartbeat for every client built in a
     * test; it keeps no fields, so sharing it carries no state between calls.
     */
    private final LoopbackPeer.Protocol protocol = new LoopbackPeer.Protocol();
    /**
     * Listener callbacks come in on the link's threads, so they are handed to the test thread
     * through a blocking queue; each entry packs the callback and its flags into one string, such
     * as "disconnected true false -1011".
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private LoopbackPeer peer;
    /**
     * The client last built by start, which tearDown disconnects.
     */
    private CoreLinkClient client;
    /** The thread that told of the last connect; it clears the retries after that. */
    private volatile Thread connectThread;

    @Before
    public void setUp() throws Exception {
        CoreLink.init(RuntimeEnvironment.getApplication());
        // A new peer on a free port for each test, so no test sees another test's connections.
        peer = new LoopbackPeer();
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.disconnect(true);
        }
        // Closing the peer closes its server socket and every accepted socket, which ends each
        // serving thread's read loop.
        peer.close();
        // The network listener leaves on the link's thread: let it, while this test's app lives.
        CountDownLatch idle = new CountDownLatch(1);
        // The latch only counts down once every task posted to the link's looper before this one
        // has run, which includes the listener's removal; the wait gives up after five seconds.
        new Handler(CoreUtils.getDrariRoLooper()).post(idle::countDown);
        idle.await(5, TimeUnit.SECONDS);
    }

    private CoreLinkClient.Builder builder(int port) {
        // Tests chain further setters on the returned builder, which overrides these shared values
        // before start builds the client.
        return new CoreLinkClient.Builder(7).setCoreConnectionInfo(new CoreConnectionInfo(HOST, port))
                .setReaderProtocol(protocol).setRequestDataConverter(protocol).setHeartBeatProtocol(protocol)
                .setReadPackageBytes(64).setMaxReadDataMB(1).setMaxWriteDataMB(1).setTimeout(2000);
    }

    private CoreLinkClient start(CoreLinkClient.Builder builder) {
        // Stored in the field so tearDown can disconnect it even when an assertion fails midway.
        client = builder.build();
        client.setLinkListener(new CoreLinkClient.CoreLinkListener() {
            @Override
            public void onConnecting() {
                events.add("connecting");
            }

            @Override
            public void onConnected(String ip) {
                connectThread = Thread.currentThread();
                events.add("connected");
            }

            @Override
            public void onDisconnecting(boolean active, boolean willRetry, CoreException e) {
            }

            @Override
            public void onDisconnected(boolean active, boolean willRetry, CoreException e) {
                // A null exception is recorded as code 0, so a clean disconnect still yields a
                // three-field string.
                events.add("disconnected " + active + " " + willRetry + " " + (e == null ? 0 : e.getErrorCode()));
            }

            @Override
            public void onConnectFailed(boolean active, boolean willRetry, CoreException e) {
                events.add("failed " + willRetry + " " + e.getErrorCode());
            }

            @Override
            public void onCallReceive(String callId, byte[] head, byte[] body) {
                // Only the body is recorded; the lateReply test expects both a frame sent with seq
                // 0 and the reply to a timed-out call to arrive here.
                events.add("receive " + new String(body, StandardCharsets.UTF_8));
            }

            @Override
            public void onCallReceiveFail(String callId, CoreException e) {
            }
        });
        return client;
    }

    private void expect(String event) throws InterruptedException {
        // Any other event is skipped until the wanted one turns up. Each poll waits up to 5 s, so
        // the test fails only after 5 s pass with no event at all, however many unrelated events
        // came first.
        for (String e = events.poll(5, TimeUnit.SECONDS); e != null; e = events.poll(5, TimeUnit.SECONDS)) {
            if (e.equals(event)) return;
        }
        fail("no event " + event);
    }

    /** Waits for the link up, and for its connect to end, so that a drop is retried. */
    private void expectConnected() throws InterruptedException {
        expect("connected");
        // join returns when the thread that reported the connect ends, or after 5 s.
        connectThread.join(5000);
        // The client can report its link up before the peer's accept loop has added the socket,
        // and drop and close act only on sockets already added.
        peer.awaitAccepted();
    }

    /** Moves the clock that the link's timers run on. */
    public static void pass(long ms) throws InterruptedException {
        // The first sleep lets work already running on the link's threads settle before the clock
        // moves.
        Thread.sleep(300);
        // The clock moves in 100 ms steps, each idling the main looper so that timers due within
        // it run; pass(59_000) makes 590 steps. The 2 ms sleep gives other threads a chance to
        // react to each step.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
        // A final pause lets threads woken by the last step finish what they started.
        Thread.sleep(100);
    }

    private Response send(String text) throws CoreException {
        return client.newCall(new Request.Builder().setRequestData(new LoopbackPeer.Data(text)).build()).execute();
    }

    private static String text(Response response) {
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }

    /**
     * Returns 0 on a reply, or else the call's error code, so tests can compare codes directly;
     * for "silent" the peer never answers, so the per-call timeout decides the result.
     */
    private int code(String text, int timeout) {
        try {
            client.newCall(new Request.Builder().setRequestData(new LoopbackPeer.Data(text)).setTimeout(timeout).build()).execute();
            return 0;
        } catch (CoreException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void connectsReportsItsStatesAndDisconnects() throws Exception {
        // The connection listener may run on another thread, so it records into a synchronized
        // list.
        final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
        start(builder(peer.port()).setAutoHeart(false));
        client.setOnConnectionChangedListener(states::add);
        client.connect(true);
        expect("connected");
        assertTrue(client.isConnected());
        assertEquals(HOST, client.getConnectedIp());
        client.disconnect(true);
        // true marks the disconnect as requested and false means no retry is planned.
        expect("disconnected true false -1011");
        // One connect and one disconnect give four state changes, in this order.
        assertEquals(List.of(1, 2, 3, 4), states);
    }

    @Test
    public void callsMadeWhileConnectingWaitAndGetTheirReply() throws Exception {
        start(builder(peer.port()).setAutoHeart(false));
        client.connect(true);
        // No expect comes before this send, so the call is made while the link is still connecting
        // and must wait for it.
        assertEquals("hello", text(send("hello")));
        // An empty body still makes a full 8-byte header, and the peer echoes back an empty body.
        assertEquals("", text(send("")));
    }

    @Test
    public void asyncCallGetsItsReplyOnTheCallback() throws Exception {
        start(builder(peer.port()).setAutoHeart(false));
        client.connect(true);
        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        LinkCall call = client.newCall(new Request.Builder().setRequestData(new LoopbackPeer.Data("async")).build());
        call.enqueue(new LinkCallback() {
            @Override
            public void onFailure(LinkCall c, CoreException error) {
                replies.add("error " + error.getErrorCode());
            }

            @Override
            public void onResponse(LinkCall c, Response response) {
                replies.add(text(response));
            }
        });
        assertEquals("async", replies.poll(5, TimeUnit.SECONDS));
        try {
            // A call runs only once: executing it again after enqueue fails with -1022.
            call.execute();
            fail();
        } catch (CoreException e) {
            assertEquals(-1022, e.getErrorCode());
        }
    }

    @Test
    public void cancelledCallFailsWith1016AndATimedOutOneWith1005() throws Exception {
        start(builder(peer.port()).setAutoHeart(false));
        client.connect(true);
        expect("connected");
        final LinkCall call = client.newCall(new Request.Builder().setRequestData(new LoopbackPeer.Data("silent")).build());
        // Cancels 300 ms after the call starts; the peer never answers "silent", so only the
        // cancel can end execute.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            call.cancel();
        }).start();
        try {
            call.execute();
            fail();
        } catch (CoreException e) {
            assertEquals(-1016, e.getErrorCode());
        }
        // A 300 ms per-call timeout on another silent request yields the timeout code instead.
        assertEquals(-1005, code("silent", 300));
    }

    @Test
    public void lateReplyOfAFinishedCallAndUnsolicitedFramesReachTheListener() throws Exception {
        start(builder(peer.port()).setAutoHeart(false));
        client.connect(true);
        expect("connected");
        // The peer sends seq 0, which Protocol.getSeqId maps to an empty id, so no call matches
        // and the frame goes to onCallReceive.
        peer.push("news");
        expect("receive news");
        // The peer answers "slow" after 500 ms, past the 200 ms timeout, so the call fails first;
        // the reply that arrives later is then passed to the listener.
        assertEquals(-1005, code("slow", 200));
        expect("receive slow");
    }

    @Test
    public void perNetworkTimeouts() {
        // On WiFi the WiFi timeout replaces the general one; on 4G the general 8000 ms stays.
        start(builder(peer.port()).setTimeout(8000).setWifiTimeout(3000).setNetState(NetState.WIFI));
        assertEquals(3000, client.getRequestTimeout());
        start(builder(peer.port()).setTimeout(8000).setWifiTimeout(3000).setNetState(NetState.MOBILE_4G));
        assertEquals(8000, client.getRequestTimeout());
    }

    @Test
    public void eventListenersSeeEachStageOfACall() throws Exception {
        final List<String> stages = Collections.synchronizedList(new ArrayList<String>());
        start(builder(peer.port()).setAutoHeart(false).addEventListener(new LinkEventListener() {
            @Override
            public void callStart(LinkCall call) {
                stages.add("start");
            }

            @Override
            public void requestDataEnd(LinkCall call) {
                stages.add("sent");
            }

            @Override
            public void responseDataEnd(LinkCall call, long sent, long received) {
                stages.add("received");
            }

            @Override
            public void retryAndFlowUpEnd(LinkCall call) {
                stages.add("retry end");
            }

            @Override
            public void callEnd(LinkCall call, Response response) {
                stages.add("end");
            }

            @Override
            public void callFailed(LinkCall call, CoreException e) {
                stages.add("failed " + e.getErrorCode());
            }
        }));
        client.connect(true);
        send("x");
        // A successful call passes through these five stages in order, with no failure stage.
        assertEquals(List.of("start", "sent", "received", "retry end", "end"), stages);
    }

    @Test
    public void longHeartbeatBeatsEachIntervalAndARejectedReplyTearsTheLinkDown() throws Exception {
        start(builder(peer.port()));
        client.connect(true);
        // autoHeart is left on, so the first beat arrives without any clock movement.
        assertEquals("ping", peer.received.poll(5, TimeUnit.SECONDS));
        // From now on the peer answers pings with "bad", which getHeartResponse rejects because
        // only "pong" passes.
        peer.heartReply = "bad";
        // 59 s of clock bring no beat but one more second brings one, so the long interval here
        // lies between 59 and 60 s.
        pass(59_000);
        assertEquals(null, peer.received.poll(200, TimeUnit.MILLISECONDS));
        pass(1_000);
        assertEquals("ping", peer.received.poll(5, TimeUnit.SECONDS));
        // The rejected reply tears the link down with a retry planned.
        expect("disconnected false true -1013");
    }

    @Test
    public void manualHeartbeatBeatsWithTheEngineStopped() throws Exception {
        start(builder(peer.port()).setAutoHeart(false));
        client.connect(true);
        expect("connected");
        // heartbeat() sends a beat on demand even with autoHeart off.
        client.heartbeat();
        assertEquals("ping", peer.received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void shortLinkClosesWhenIdleAndTheNextRequestReopensIt() throws Exception {
        start(builder(peer.port()).setLongConnection(false).setMaxRetryConnectTimes(3));
        client.connect(true);
        expect("connected");
        // A minute of idle clock closes the short link with code -1014, with no retry planned even
        // though retries are allowed.
        pass(60_000);
        expect("disconnected false false -1014");
        // The next call reopens the link before it is sent.
        assertEquals("again", text(send("again")));
        assertTrue(client.isConnected());
    }

    @Test
    public void deadChannelReconnects() throws Exception {
        // No maximum set: the default sets no limit on the retries.
        start(builder(peer.port()).setAutoHeart(false));
        client.connect(true);
        expectConnected();
        // Only the accepted sockets close; the server socket stays open, so the retry can connect
        // again.
        peer.drop();
        expect("disconnected false true -1013");
        // Two seconds of clock are enough here for the retry timer to fire.
        pass(2000);
        expect("connected");
        assertEquals("back", text(send("back")));
    }

    @Test
    public void retriesStopAtTheLimit() throws Exception {
        start(builder(peer.port()).setAutoHeart(false).setMaxRetryConnectTimes(2));
        client.connect(true);
        expectConnected();
        // Closing the server socket too makes every retry fail.
        peer.close();
        expect("disconnected false true -1013");
        pass(1500);
        // The first retry fails with one more still planned.
        expect("failed true -1003");
        pass(2500);
        // The second retry fails with none left, since the limit is 2.
        expect("failed false -1003");
        pass(10_000);
        // contains sees only events that expect has not taken yet, so this checks that no new
        // connect attempt started during the ten extra seconds.
        assertFalse(events.contains("connecting"));
    }

    @Test
    public void lostNetworkClosesTheLink() throws Exception {
        start(builder(peer.port()).setAutoHeart(false).setMaxRetryConnectTimes(3));
        client.connect(true);
        expect("connected");
        Thread.sleep(200);
        // Clearing the active network closes the link with a retry planned.
        NetworkInfo network = setNetwork(null);
        expect("disconnected false true -1013");
        // The network state is kept for the whole process: give it back.
        setNetwork(network);
        // Once the old network is restored, the manager's latest state is no longer NONE.
        assertEquals(NetState.NONE != CoreNetStateManager.getInstance().getLatestNetState(), true);
    }

    /** Sets the active network (null: none) and broadcasts the change; returns the one before. */
    public static NetworkInfo setNetwork(NetworkInfo info) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo old = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so that looper is idled before pass gives
        // the link's threads time to act.
        shadowOf(Looper.getMainLooper()).idle();
        pass(100);
        return old;
    }

    @Test
    public void lowAvailabilityTearsTheLinkDownAfterTimeouts() throws Exception {
        // Two timed-out calls drop the link.
        start(builder(peer.port()).setAutoHeart(false).setMaxFailCount(2));
        client.connect(true);
        expect("connected");
        assertEquals(-1005, code("silent", 200));
        // After one timeout the link stays up.
        assertTrue(client.isConnected());
        assertEquals(-1005, code("silent", 200));
        expect("disconnected false true -1013");
    }
}
