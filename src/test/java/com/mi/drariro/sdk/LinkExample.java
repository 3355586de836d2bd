/*
 * Runs the whole flow once in a single test and prints each result instead of asserting it. The
 * server is set up with one account, and the client logs in with exactly those credentials. A
 * blocking queue gathers what arrives on callback threads, so the test thread can wait on it with
 * a timeout. try-with-resources closes the server after the client has disconnected.
 */
package com.mi.drariro.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.config.PortConfig;
import com.mi.drariro.sdk.exception.ResponseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import drariro.server.LinkServer;

/**
 * The library in short, on Robolectric against the stand-in link server on loopback: connect,
 * log in, send, receive a push, disconnect. The server is found by the client's domain setting
 * (-Dlink.domain, default localhost) on the standard port. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkExample {
    @Test
    public void run() throws Exception {
        // Initialises the library with the application before any client is built.
        DrariRo.init(RuntimeEnvironment.getApplication());
        try (LinkServer server = new LinkServer(PortConfig.PORTS[0])) {
            server.addAccount("1001", "service-token", "user-security-01");
            // File logging is off, so this run writes its logs nowhere on disk.
            DrariRoClient client = new DrariRoClient.Builder().setId(1).setAppId(1001).setAppName("example")
                    .setPlatformName("android").setVersionName("1.0").setVersionCode(1).setReleaseChannel("example")
                    .setPackageName("com.xiaomi").setDomain(System.getProperty("link.domain", "localhost"))
                    .setLog2FileEnable(false).build();
            final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
            client.addOnPushReceivedListener(data -> heard.add("push: " + new String(data.getData())));

            client.connect();
            client.login("1001", "service-token", "user-security-01", false);
            PacketData hello = new PacketData();
            hello.setCommand("echo");
            hello.setData("hello".getBytes());
            // Marked as needing login; it follows the login call directly, and execute returns the
            // reply or throws.
            hello.setNeedLogin(true);
            System.out.println("sync reply: " + new String(client.newCall(hello).execute().getData()));
            System.out.println("logged in: " + client.isLogin());

            PacketData later = new PacketData();
            later.setCommand("echo");
            later.setData("later".getBytes());
            client.newCall(later).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, PacketData response) {
                    heard.add("async reply: " + new String(response.getData()));
                }

                @Override
                public void onFailure(Call call, ResponseException exception) {
                    heard.add("async failure: " + exception.getErrorCode());
                }
            });
            // Waits up to 5 s for the async reply and prints null if none has come.
            System.out.println(heard.poll(5, TimeUnit.SECONDS));
            // true sends the data as a push, which reaches push listeners; LinkFeaturesTest shows
            // that false sends it to packet listeners instead.
            server.push("news".getBytes(), true);
            for (int i = 0; i < 500 && heard.isEmpty(); i++) {
                // Runs the main looper's pending tasks each round, for up to 500 rounds of 10 ms,
                // until the push listener has added an entry.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println(heard.poll());
            client.disconnect();
            System.out.println("connected after disconnect: " + client.isConnected());
        }
    }
}
