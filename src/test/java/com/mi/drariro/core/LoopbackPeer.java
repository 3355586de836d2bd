package com.mi.drariro.core;

import com.mi.drariro.core.connection.IReaderProtocol;
import com.mi.drariro.core.connection.IRequestData;
import com.mi.drariro.core.connection.IRequestDataConverter;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A loopback TCP peer for the core's tests, and the frame they share: an int body length, an int
 * seq (0 for frames nobody asked for), then the body. The peer echoes each body under its seq,
 * answers "ping" with {@link #heartReply}, answers "slow" after 500 ms and leaves "silent"
 * unanswered.
 */
final class LoopbackPeer implements Closeable {
    /**
     * Port 0 lets the system pick a free port. Binding to loopback keeps the peer local to the
     * test.
     */
    final ServerSocket server;
    final List<Socket> sockets = new CopyOnWriteArrayList<>();
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    volatile String heartReply = "pong";

    LoopbackPeer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop ends when close() makes accept() throw.
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // Recorded before serving so that push() and drop() reach the connection. A
                    // copy-on-write list lets the test thread read it while this thread adds.
                    sockets.add(socket);
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // Reads the header in the order frame() writes it: length, seq, then body. End of
                // stream or a closed socket ends this thread.
                byte[] body = new byte[in.readInt()];
                int seq = in.readInt();
                in.readFully(body);
                String text = new String(body, StandardCharsets.UTF_8);
                String reply = text.equals("ping") ? heartReply : text;
                // Records the request, not the reply, so a ping shows up as "ping".
                received.add(text);
                if (text.equals("slow")) {
                    // Sleeps on this connection's thread, so later frames on the same connection
                    // wait as well.
                    Thread.sleep(500);
                }
                if (!text.equals("silent")) {
                    send(socket, seq, reply);
                }
            }
        } catch (IOException | InterruptedException closed) {
        }
    }

    static byte[] frame(int seq, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // ByteBuffer writes big-endian, matching DataInputStream.readInt. For example, frame(3,
        // "hi") is 10 bytes: length 2, seq 3, then "hi".
        return ByteBuffer.allocate(8 + body.length).putInt(body.length).putInt(seq).put(body).array();
    }

    /**
     * One lock across all sockets keeps a push and an echo from interleaving their bytes.
     */
    private static synchronized void send(Socket socket, int seq, String text) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(frame(seq, text));
        out.flush();
    }

    /** Waits until a connection is accepted: a client may see its link up before the peer does. */
    void awaitAccepted() throws InterruptedException {
        while (sockets.isEmpty()) Thread.sleep(10);
    }

    /** Sends a frame that no call asked for on the newest connection. */
    void push(String text) throws IOException, InterruptedException {
        awaitAccepted();
        // The newest connection is used because older ones may already be closed after a
        // reconnect.
        send(sockets.get(sockets.size() - 1), 0, text);
    }

    /** Closes the peer's end of every connection, as a dying network does. */
    void drop() throws IOException {
        for (Socket socket : sockets) socket.close();
    }

    @Override
    public void close() throws IOException {
        // The server closes first so that no new connection is accepted after drop().
        server.close();
        drop();
    }

    /** A request body under its seq. */
    static final class Data implements IRequestData {
        private static final AtomicInteger SEQ = new AtomicInteger();
        /**
         * The shared counter starts at 1, so a request never carries seq 0, which marks
         * unsolicited frames.
         */
        final int seq = SEQ.incrementAndGet();
        final String text;

        Data(String text) {
            this.text = text;
        }

        @Override
        public String getSeqId() {
            return String.valueOf(seq);
        }

        @Override
        public String requestKeyOrPath() {
            return text;
        }
    }

    /** The client's side of the frame, and its heartbeat. */
    static final class Protocol implements IReaderProtocol, IRequestDataConverter, IHeartbeatProtocol {
        @Override
        public int getHeaderLength() {
            return 8;
        }

        @Override
        public int getBodyLength(byte[] header) {
            return ByteBuffer.wrap(header).getInt(0);
        }

        @Override
        public String getSeqId(byte[] header, byte[] body) {
            // A null header counts as seq 0.
            int seq = header == null ? 0 : ByteBuffer.wrap(header).getInt(4);
            // Seq 0 maps to an empty id, which no call holds.
            return seq == 0 ? "" : String.valueOf(seq);
        }

        @Override
        public byte[] convert(LinkCall call) {
            // Only Data requests can be converted; any other type fails this cast.
            Data data = (Data) call.request().getRequestData();
            return frame(data.seq, data.text);
        }

        @Override
        public IRequestData getHeartbeatData(CoreLinkClient client) {
            return new Data("ping");
        }

        @Override
        public boolean getHeartResponse(CoreLinkClient client, Response response) {
            return "pong".equals(new String(response.getBody(), StandardCharsets.UTF_8));
        }
    }
}
