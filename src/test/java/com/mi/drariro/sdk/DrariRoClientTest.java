/*
 * Tests the client end to end against the server from LinkTestBase, whose helpers start clients
 * and wait on what client and server report. Covered are connecting through the handshake and
 * channel steps, login and logout with their status callbacks, calls that need login, expired
 * tokens, auto-login from an earlier account, asynchronous calls, reconnecting, timeouts with no
 * server, and deflate compression. The logins list records every status the login listener
 * reports, in order.
 */
package com.mi.drariro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnLoginStatusChangedListener;
import com.mi.drariro.sdk.compression.DeflateCodec;
import com.mi.drariro.sdk.data.LoginStatus;
import com.mi.drariro.sdk.exception.ResponseException;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class DrariRoClientTest extends LinkTestBase {
    /**
     * Copy-on-write, so listener callbacks on other threads can add while the test thread reads.
     */
    private final List<LoginStatus> logins = new CopyOnWriteArrayList<>();

    private DrariRoClient loginClient() {
        DrariRoClient client = start(builder());
        client.addOnLoginStatusChangedListener(new OnLoginStatusChangedListener() {
            @Override
            public void onLoginStatusChanged(LoginStatus loginStatus) {
                logins.add(loginStatus);
            }
        });
        return client;
    }

    @Test
    public void connectsAfterTheHandshakeAndSendsUnderTheChannelAccount() throws Exception {
        DrariRoClient client = start(builder());
        client.connect();
        // The connection is reported as connecting, then connected, and the server sees the
        // handshake before the channel packet.
        expect("connecting 2");
        expect("connected 2");
        received("drariro.handshake");
        received("drariro.channel");
        await(client::isConnected);
        assertEquals("hi", new String(client.newCall(packet("echo", "hi")).execute().getData()));
        client.disconnect();
        // A disconnect asked for by the client is reported with true and -1011; drops caused
        // elsewhere in these tests report false with other codes.
        expect("disconnected true -1011");
        assertFalse(client.isConnected());
    }

    @Test
    public void userLogsInAndOut() throws Exception {
        DrariRoClient client = loginClient();
        client.connect();
        client.login(USER, TOKEN, SECURITY, false);
        received("drariro.fastlogin");
        await(client::isLogin);
        // Exactly these two statuses, in this order, before logout.
        assertEquals(List.of(LoginStatus.LOGINING, LoginStatus.LOGINED), logins);
        assertEquals("hi", new String(client.newCall(packet("echo", "hi")).execute().getData()));
        client.logout();
        received("drariro.loginoff");
        await(() -> logins.contains(LoginStatus.UNLOGIN));
        assertFalse(client.isLogin());
    }

    @Test
    public void unknownServiceTokenExpires() throws Exception {
        DrariRoClient client = loginClient();
        client.connect();
        // A token the server does not know ends in SERVICE_TOKEN_EXPIRED instead of a login.
        client.login(USER, "other-token", SECURITY, false);
        await(() -> logins.contains(LoginStatus.SERVICE_TOKEN_EXPIRED));
        assertFalse(client.isLogin());
    }

    @Test
    public void callThatNeedsLoginWaitsForItOrFails() throws Exception {
        DrariRoClient client = loginClient();
        client.connect();
        PacketData packet = packet("echo", "secret");
        packet.setNeedLogin(true);
        try {
            // Before login, a packet marked as needing login fails with -1024; after login the
            // same packet object succeeds.
            client.newCall(packet).execute();
            fail();
        } catch (ResponseException e) {
            assertEquals(-1024, e.getErrorCode());
        }
        client.login(USER, TOKEN, SECURITY, false);
        assertEquals("secret", new String(client.newCall(packet).execute().getData()));
    }

    @Test
    public void expiredB2TokenFailsTheCall() throws Exception {
        DrariRoClient client = start(builder());
        client.connect();
        received("drariro.channel");
        await(client::isConnected);
        // Waits briefly after connecting before the server expires its B2 tokens; the next call
        // then fails with code 101.
        Thread.sleep(200);
        server.expireB2Tokens();
        try {
            client.newCall(packet("echo", "x")).execute();
            fail();
        } catch (ResponseException e) {
            assertEquals(101, e.getErrorCode());
        }
    }

    @Test
    public void autoLoginUsesTheAccountOfAnEarlierLogin() throws Exception {
        final List<String> autoFailures = new CopyOnWriteArrayList<>();
        DrariRoClient first = loginClient();
        first.setOnAutoLoginListener(() -> autoFailures.add("failed"));
        // With no earlier login there is no saved account, so autoLogin fails and calls the
        // listener before it returns.
        first.autoLogin(USER, TOKEN, SECURITY, false);
        assertEquals(List.of("failed"), autoFailures);
        first.connect();
        first.login(USER, TOKEN, SECURITY, false);
        await(first::isLogin);
        first.disconnect();
        clients.clear();

        DrariRoClient second = loginClient();
        // Statuses from the first client are cleared so that only the second client's login counts
        // below.
        logins.clear();
        second.connect();
        // Empty token and security, so the account saved from the first client's login must supply
        // them.
        second.autoLogin(USER, "", "", false);
        await(second::isLogin);
        assertTrue(logins.contains(LoginStatus.LOGINED));
    }

    @Test
    public void asyncCallAnswersOnTheCallback() throws Exception {
        DrariRoClient client = start(builder());
        client.connect();
        final List<String> answers = new CopyOnWriteArrayList<>();
        client.newCall(packet("echo", "async")).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, PacketData response) {
                answers.add(new String(response.getData()));
            }

            @Override
            public void onFailure(Call call, ResponseException exception) {
                answers.add("failed " + exception.getErrorCode());
            }
        });
        await(() -> !answers.isEmpty());
        assertEquals(List.of("async"), answers);
    }

    @Test
    public void reconnectConnectsAgain() throws Exception {
        DrariRoClient client = start(builder());
        client.connect();
        expect("connected 2");
        client.reconnect();
        // After reconnect, connected is reported again and calls work on the new link.
        expect("connected 2");
        assertEquals("again", new String(client.newCall(packet("echo", "again")).execute().getData()));
    }

    @Test
    public void callsWithoutAServerFailAfterTheirTimeout() throws Exception {
        server.close();
        // The server is closed before the client starts; with a 1000 ms request timeout the call
        // fails, and the test accepts either -1004 or -1008.
        DrariRoClient client = start(builder().setRequestTimeout(1000));
        client.connect();
        try {
            client.newCall(packet("echo", "x")).execute();
            fail();
        } catch (ResponseException e) {
            assertTrue(e.getErrorCode() == -1004 || e.getErrorCode() == -1008);
        }
    }

    @Test
    public void largeDataIsDeflatedBothWays() throws Exception {
        DrariRoClient client = start(builder());
        client.connect();
        char[] big = new char[8000];
        java.util.Arrays.fill(big, 'z');
        // 8000 identical characters must come back unchanged through the echo command.
        assertEquals(new String(big), new String(client.newCall(packet("echo", new String(big))).execute().getData()));
        // A cut stream gives no data rather than a hang.
        DeflateCodec codec = new DeflateCodec();
        byte[] zipped = codec.compress(7, new String(big).getBytes());
        // Decompresses only the first half of the compressed bytes on its own thread; the 5 s
        // bound on get turns a hang into a test failure, and null is the expected result.
        FutureTask<byte[]> cut = new FutureTask<>(() -> codec.decompress(7, java.util.Arrays.copyOf(zipped, zipped.length / 2)));
        new Thread(cut).start();
        assertNull(cut.get(5, TimeUnit.SECONDS));
    }
}
