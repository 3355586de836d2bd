package drariro.server;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.mi.drariro.sdk.proto.SystemPacketProto;
import com.mi.drariro.sdk.protocol.PortConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the long-connection library's link server, which this project does not have.
 * It listens on the loopback port it is given and speaks the link's protocol for real (the frame
 * and ciphers that com.mi.drariro.sdk.channel.LogFileUtils describes): it answers the
 * handshake, the channel login (with a channel key pair of its own, which it hands out with code
 * 129 to a client that used an unknown key), the fast login of the accounts it is given (code 100
 * for an unknown service token), heartbeats, pings and logoff. It echoes each business request's
 * data under the request's seq (code 101 for an unknown b2 token), sends a push when its caller
 * asks, and records push acks.
 * <p>
 * Run it: {@code LinkServer <port> [<userId> <serviceToken> <security>]...}
 */
public final class LinkServer implements Closeable {
    /** The client's handshake key and cipher nonce, which both ends share. */
    static final String HANDSHAKE_KEY = "drariro-shake-k1";
    static final byte[] IV = {100, 23, 84, 114, 72, 0, 4, 97, 73, 97, 2, 52, 84, 102, 18, 32};

    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    public final BlockingQueue<Integer> acks = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    private final KeyPair channelKey;
    /** Each server's channel key pair is its own, and so is the id clients know it by. */
    private final String channelKeyId;
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> b2Keys = new ConcurrentHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final List<InetSocketAddress> redirect = new CopyOnWriteArrayList<>();
    private final AtomicInteger pushIds = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    /** Whether business requests get their echo; a stalled server leaves them unanswered. */
    private volatile boolean answering = true;

    public LinkServer(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        channelKey = generator.generateKeyPair();
        channelKeyId = "server-" + Integer.toHexString(new SecureRandom().nextInt());
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Connection connection = new Connection(server.accept());
                    connections.add(connection);
                    new Thread(connection::serve, "link-server-connection").start();
                }
            } catch (IOException closed) {
            }
        }, "link-server");
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void addAccount(String userId, String serviceToken, String security) {
        accounts.put(serviceToken, new String[]{userId, security});
    }

    /** The servers that the handshake tells clients to use. */
    public void setRedirect(List<InetSocketAddress> servers) {
        redirect.clear();
        redirect.addAll(servers);
    }

    public void setAnswering(boolean answer) {
        answering = answer;
    }

    /** Forgets the b2 tokens it gave out, as when they expire. */
    public void expireB2Tokens() {
        b2Keys.clear();
    }

    /**
     * Sends data that no request asked for to every connection: a push, which the client acks
     * by its id, or a packet (seq 0). Returns the push's id.
     */
    public int push(byte[] data, boolean push) throws IOException {
        int id = pushIds.incrementAndGet();
        for (Connection connection : connections) {
            SystemPacketProto.DownstreamPacket.Builder packet = SystemPacketProto.DownstreamPacket.newBuilder()
                    .setSeq(push ? id : 0).setCmd("push").setPush(push);
            connection.send(0, connection.b2Security == null ? 7 : 2, connection.b2Security, packet, data);
        }
        return id;
    }

    /** Closes every connection, as a dropped network does. */
    public void drop() throws IOException {
        for (Connection connection : connections) {
            connection.socket.close();
        }
        connections.clear();
    }

    @Override
    public void close() throws IOException {
        server.close();
        drop();
    }

    private String randomKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append((char) ('a' + random.nextInt(26)));
        }
        return key.toString();
    }

    static Cipher aes(String key, boolean gcm, int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(gcm ? "AES/GCM/NoPadding" : "AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                gcm ? new GCMParameterSpec(128, IV) : new IvParameterSpec(IV));
        return cipher;
    }

    private byte[] rsaDecrypt(byte[] sealed) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, channelKey.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at < sealed.length; at += 128) {
            out.writeBytes(cipher.doFinal(sealed, at, Math.min(128, sealed.length - at)));
        }
        return out.toByteArray();
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    static byte[] inflate(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        inflater.end();
        return out.toByteArray();
    }

    /** One client's connection: it reads frames, and answers each on the same socket. */
    private final class Connection {
        final Socket socket;
        volatile String b2Security;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] marker = new byte[4];
                    in.readFully(marker);
                    if (!Arrays.equals(marker, PortConfig.HEADER_MARKER)) {
                        throw new IOException("not a frame");
                    }
                    byte[] body = new byte[in.readInt() - 8];
                    in.readFully(body);
                    handle(body);
                }
            } catch (IOException | GeneralSecurityException | DataFormatException e) {
                connections.remove(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void handle(byte[] body) throws IOException, GeneralSecurityException, DataFormatException {
            ByteBuffer frame = ByteBuffer.wrap(body);
            byte protocol = frame.get();
            byte encodeType = frame.get();
            int flag = frame.getInt();
            frame.position(frame.position() + 4 + 8);
            byte[] tokenBytes = new byte[frame.getShort()];
            frame.get(tokenBytes);
            String token = new String(tokenBytes, StandardCharsets.UTF_8);
            frame.getInt();
            int seq = frame.getInt();
            byte[] tag = new byte[protocol >= 4 ? frame.get() & 0xff : 0];
            frame.get(tag);
            byte[] payload = Arrays.copyOfRange(body, frame.position(), body.length);
            boolean reply = (flag & 0x10) == 0;
            if ((flag & 0x100) != 0) {
                received.add(new String(payload, StandardCharsets.UTF_8));
                sendPlain(seq, payload);
                return;
            }
            String key;
            switch (encodeType) {
                case 2:
                case 8:
                case 10:
                    key = token.isEmpty() ? b2Security : b2Keys.get(token);
                    if (key == null && !token.isEmpty()) {
                        fail(seq, 101, "b2 token expired");
                        return;
                    }
                    break;
                case 3:
                    String[] account = accounts.get(token);
                    if (account == null) {
                        fail(seq, 100, "service token expired");
                        return;
                    }
                    key = account[1];
                    break;
                case 5:
                    key = HANDSHAKE_KEY;
                    break;
                case 9:
                    if (!channelKeyId.equals(token)) {
                        send(seq, 7, null, SystemPacketProto.DownstreamPacket.newBuilder().setMnsCode(129),
                                SystemPacketProto.MnsCmdChannelRsp.newBuilder().addPublicKeys(
                                        SystemPacketProto.ChannelPublicKey.newBuilder().setId(channelKeyId).setKey(
                                                Base64.getEncoder().encodeToString(channelKey.getPublic().getEncoded())))
                                        .build().toByteArray());
                        return;
                    }
                    payload = rsaDecrypt(payload);
                    key = null;
                    break;
                default:
                    key = null;
            }
            if (key != null) {
                boolean gcm = protocol >= 4 && encodeType != 3;
                byte[] sealed = payload;
                if (gcm) {
                    sealed = Arrays.copyOf(payload, payload.length + tag.length);
                    System.arraycopy(tag, 0, sealed, payload.length, tag.length);
                }
                try {
                    payload = aes(key, gcm, Cipher.DECRYPT_MODE).doFinal(sealed);
                } catch (GeneralSecurityException e) {
                    // Without a token the key is the connection's, which a client that has not
                    // yet read its login reply does not use: it sent the packet as it is.
                    if (!token.isEmpty()) {
                        throw e;
                    }
                    key = null;
                }
            }
            SystemPacketProto.UpstreamPacket up = SystemPacketProto.UpstreamPacket.parseFrom(payload);
            byte[] data = up.getCompressed() ? inflate(up.getData().toByteArray()) : up.getData().toByteArray();
            received.add(up.getCmd());
            SystemPacketProto.DownstreamPacket.Builder down = SystemPacketProto.DownstreamPacket.newBuilder()
                    .setSeq(up.getSeq()).setCmd(up.getCmd());
            switch (up.getCmd()) {
                case "drariro.handshake":
                    SystemPacketProto.MnsCmdHandShakeRsp.Builder shake = SystemPacketProto.MnsCmdHandShakeRsp.newBuilder();
                    for (InetSocketAddress address : redirect) {
                        shake.addRedirect(SystemPacketProto.ServerAddr.newBuilder()
                                .setIp(address.getHostString()).setPort(address.getPort()));
                    }
                    send(seq, 5, key, down, shake.build().toByteArray());
                    break;
                case "drariro.channel":
                    String sessionKey = SystemPacketProto.MnsCmdChannelReq.parseFrom(data).getPrivacyKey();
                    send(seq, 9, sessionKey, down, loginReply(null));
                    break;
                case "drariro.fastlogin":
                    send(seq, 3, key, down, loginReply(accounts.get(token)[0]));
                    break;
                case "drariro.heartbeat":
                    send(seq, 7, null, down, new byte[0]);
                    break;
                case "drariro.loginoff":
                    b2Keys.remove(token);
                    b2Security = null;
                    break;
                case "drariro.push.ack":
                    acks.add(-up.getSeq());
                    break;
                default:
                    if (reply && answering) {
                        send(seq, encodeType, key, down, data);
                    }
            }
        }

        /** Gives the connection a new b2 token; a user's reply also carries its SUID. */
        private byte[] loginReply(String userId) {
            String b2Token = randomKey();
            String security = randomKey();
            b2Keys.put(b2Token, security);
            b2Security = security;
            if (userId == null) {
                return SystemPacketProto.MnsCmdChannelRsp.newBuilder()
                        .setB2Token(ByteString.copyFromUtf8(b2Token)).setB2Security(ByteString.copyFromUtf8(security))
                        .build().toByteArray();
            }
            return SystemPacketProto.MnsCmdFastloginRsp.newBuilder().setB2Token(ByteString.copyFromUtf8(b2Token))
                    .setB2Security(ByteString.copyFromUtf8(security)).setSUID(userId).build().toByteArray();
        }

        private void fail(int seq, int code, String message) throws IOException, GeneralSecurityException {
            send(seq, 7, null, SystemPacketProto.DownstreamPacket.newBuilder().setMnsCode(code).setErrorMsg(message), new byte[0]);
        }

        synchronized void send(int seq, int encodeType, String key, SystemPacketProto.DownstreamPacket.Builder packet,
                               byte[] data) throws IOException {
            try {
                boolean compressed = data.length > 1024;
                MessageLite down = packet.setData(ByteString.copyFrom(compressed ? deflate(data) : data))
                        .setCompressed(compressed).build();
                byte[] payload = down.toByteArray();
                byte[] tag = new byte[0];
                if (key != null) {
                    boolean gcm = encodeType != 3 && encodeType != 9;
                    payload = aes(key, gcm, Cipher.ENCRYPT_MODE).doFinal(payload);
                    if (gcm) {
                        tag = Arrays.copyOfRange(payload, payload.length - 16, payload.length);
                        payload = Arrays.copyOf(payload, payload.length - 16);
                    }
                }
                write(seq, (byte) encodeType, 0, tag, payload);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        void sendPlain(int seq, byte[] text) throws IOException {
            write(seq, (byte) 0, 0x100, new byte[0], text);
        }

        private synchronized void write(int seq, byte encodeType, int flag, byte[] tag, byte[] payload) throws IOException {
            int length = 4 + 4 + 1 + 1 + 4 + 4 + 8 + 2 + 4 + 4 + 1 + tag.length + payload.length;
            ByteBuffer frame = ByteBuffer.allocate(length).put(PortConfig.HEADER_MARKER).putInt(length).put((byte) 4)
                    .put(encodeType).putInt(flag).putInt(0).putLong(0).putShort((short) 0).putInt(0).putInt(seq)
                    .put((byte) tag.length).put(tag).put(payload);
            OutputStream out = socket.getOutputStream();
            out.write(frame.array());
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        LinkServer server = new LinkServer(Integer.parseInt(args[0]));
        for (int i = 1; i + 2 < args.length; i += 3) {
            server.addAccount(args[i], args[i + 1], args[i + 2]);
        }
        System.out.println("link server listening on loopback port " + server.port());
        while (true) {
            System.out.println("received " + server.received.take());
        }
    }
}
