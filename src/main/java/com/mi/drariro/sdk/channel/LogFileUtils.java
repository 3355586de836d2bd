package com.mi.drariro.sdk.channel;

import android.os.Build;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.mi.drariro.core.Response;
import com.mi.drariro.kv.FileIoUtils;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.compression.CodecHolder;
import com.mi.drariro.sdk.data.DrariRoOptions;
import com.mi.drariro.sdk.data.DrariRoResponse;
import com.mi.drariro.sdk.proto.SystemPacketProto;
import com.mi.drariro.sdk.session2.BaseSession;
import com.mi.drariro.sdk.session2.RequestConfig;
import com.mi.drariro.sdk.support.EncryptUtils;
import com.mi.drariro.sdk.support.LegacyCacheCleaner;
import com.mi.drariro.sdk.support.V4CacheCleaner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The link's files (log folders, old caches) and the codec of its packet bodies.
 * <p>
 * A frame, both ways, big-endian: marker(4) | int length | byte protocol | byte encodeType |
 * int flag | int appId | long uid | short tokenLength | token | int 0 | int seq |
 * [protocol 4 on: byte tagLength | tag] | payload. The payload is an UpstreamPacket or a
 * DownstreamPacket, sealed by the encode type: 2, 8 and 10 with the account's b2 security (AES-GCM
 * from protocol 4, AES-CBC before), 3 with the user's security (AES-CBC), 5 with the handshake key
 * (as 2), 7 not at all, 9 with the channel public key (RSA) going up and the channel session key
 * (AES-CBC) coming down. A missing key leaves the payload as it is. Data over 1 KiB is deflated,
 * and the envelope says so. A frame flagged plain (0x100) carries plain text.
 */
public final class LogFileUtils {
    /** The handshake's key: the handshake runs before any account has one. */
    public static final String HANDSHAKE_KEY = "drariro-shake-k1";
    /**
     * The check is strictly greater: 1024 bytes stay raw and 1025 are deflated.
     */
    static final int COMPRESS_OVER = 1024;
    private static final String TAG = "LogFileUtils";

    private LogFileUtils() {
    }

    /** Removes the app's caches of older versions, once. */
    public static void init(String appId, int id) {
        // Runs on the shared file executor, not on the caller's thread.
        FileIoUtils.executor.execute(new LegacyCacheCleaner(id, appId));
    }

    public static void initForClient(int id) {
        FileIoUtils.executor.execute(new V4CacheCleaner(id));
    }

    /** Deletes what the log folder holds; the folder stays. */
    public static void clear(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        // listFiles returns null for a path that is not a readable folder, and then nothing is
        // deleted.
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getPath());
            }
        }
    }

    public static void delete(String fileOrDir) {
        File file = new File(fileOrDir);
        // Children are removed before their folder, since File.delete fails on a folder that is
        // not empty. Failures are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getPath());
            }
        }
        file.delete();
    }

    public static GeneratedMessageLite buildRequest(ChannelLinkClient client, PacketData packetData, byte encodeType,
                                                    RequestConfig config, String uid) {
        DrariRoOptions options = client.getOptions();
        // Null data goes out as an empty body and is never compressed.
        byte[] data = packetData.getData() == null ? new byte[0] : packetData.getData();
        boolean compressed = data.length > COMPRESS_OVER;
        if (compressed) {
            data = CodecHolder.zlibCodec.compress(options.getId(), data);
        }
        // A null command or uid becomes "", because protobuf lite setters throw on null.
        SystemPacketProto.UpstreamPacket.Builder builder = SystemPacketProto.UpstreamPacket.newBuilder()
                .setSeq(packetData.getSeqId())
                .setCmd(packetData.getCommand() == null ? "" : packetData.getCommand())
                .setData(ByteString.copyFrom(data))
                .setCompressed(compressed)
                .setUid(uid == null ? "" : uid);
        if (packetData.isNeedClientInfo()) {
            // Only a RealLinkClientApi supplies device info. Other clients leave the last field
            // empty.
            String device = client instanceof RealLinkClientApi ? ((RealLinkClientApi) client).getDeviceInfo() : "";
            // The fields are joined by "/": platform/package/version/language/model/device.
            builder.setClientInfo(options.getPlatformName() + "/" + options.getPackageName() + "/" + options.getVersionName()
                    + "/" + options.getLanguageCode() + "/" + Build.MODEL + "/" + device);
        }
        return builder.build();
    }

    /** The key a request of this encode type is sealed with, or null to send it as it is. */
    public static String getEncryptKey(ChannelLinkClient client, byte encodeType, RequestConfig config) {
        // The client is not read, so getDecryptKey can pass null. Unknown types return null, and
        // the payload goes out as it is.
        switch (encodeType) {
            case 2:
            case 8:
            case 10:
                return orNull(config.getB2Security());
            case 3:
            // Type 9 is sealed here with the config's security value, like type 3.
            case 9:
                return orNull(config.getSecurity());
            case 5:
                return HANDSHAKE_KEY;
            default:
                return null;
        }
    }

    /** The key a reply of this encode type is opened with. */
    static String getDecryptKey(byte encodeType, RequestConfig config) {
        // Type 9 replies open only with a BaseSession's session key. Other configs get null, and
        // the payload is left as it is.
        if (encodeType == 9) {
            return config instanceof BaseSession ? ((BaseSession) config).sessionKey : null;
        }
        // Type 3 reads the security value directly. The other types share the sending rule, so 5
        // uses the handshake key and 7 gets null.
        return encodeType == 3 ? orNull(config.getSecurity()) : getEncryptKey(null, encodeType, config);
    }

    private static String orNull(String key) {
        // An empty key counts as no key.
        return TextUtils.isEmpty(key) ? null : key;
    }

    public static String getPlainContent() {
        return "drariro.ping";
    }

    public static PacketData parseResponse(ChannelLinkClient client, byte[] body, RequestConfig config) {
        int id = client.getOptions().getId();
        try {
            // The body starts at the protocol byte. The marker and length are already stripped.
            ByteBuffer buffer = ByteBuffer.wrap(body);
            byte protocol = buffer.get();
            byte encodeType = buffer.get();
            int flag = buffer.getInt();
            // Skip appId (4 bytes) and uid (8 bytes).
            buffer.position(buffer.position() + 4 + 8);
            // Masked so the token length reads unsigned, 0 to 65535.
            int tokenLength = buffer.getShort() & 0xffff;
            // Skip the token and the int 0.
            buffer.position(buffer.position() + tokenLength + 4);
            int seq = buffer.getInt();
            byte[] tag = new byte[0];
            if (protocol >= 4) {
                // The tag length is unsigned, 0 to 255. Before protocol 4 there is no tag.
                tag = new byte[buffer.get() & 0xff];
                buffer.get(tag);
            }
            byte[] payload = Arrays.copyOfRange(body, buffer.position(), body.length);
            // Plain frames skip the key and protobuf. Only seq and data are set, and the codes
            // keep their defaults.
            if ((flag & 0x100) != 0) {
                PacketData plain = new PacketData();
                plain.setSeqId(seq);
                plain.setData(payload);
                return plain;
            }
            String key = getDecryptKey(encodeType, config);
            if (key != null) {
                // GCM only from protocol 4, and never for types 3 and 9, which stay CBC.
                boolean gcm = protocol >= 4 && encodeType != 3 && encodeType != 9;
                Cipher cipher = EncryptUtils.makeAesCipher(id, key.getBytes(StandardCharsets.UTF_8),
                        gcm ? "AES/GCM/NoPadding" : "AES/CBC/PKCS5Padding", false);
                if (gcm) {
                    // Java's GCM decryption expects the tag after the ciphertext. For example, a
                    // 40-byte payload and a 16-byte tag become 56 bytes.
                    byte[] sealed = Arrays.copyOf(payload, payload.length + tag.length);
                    System.arraycopy(tag, 0, sealed, payload.length, tag.length);
                    payload = sealed;
                }
                // A wrong key or tag throws here, so the whole parse returns null.
                payload = cipher.doFinal(payload);
            }
            SystemPacketProto.DownstreamPacket packet = SystemPacketProto.DownstreamPacket.parseFrom(payload);
            byte[] data = packet.getData().toByteArray();
            PacketData packetData = new PacketData();
            packetData.setSeqId(packet.getSeq());
            packetData.setCommand(packet.getCmd());
            packetData.setMnsCode(packet.getMnsCode());
            packetData.setBizCode(packet.getBizCode());
            packetData.setMnsErrorMsg(packet.getErrorMsg());
            packetData.setPushPacket(packet.getPush());
            // Inflated only when the sender flagged it as compressed.
            packetData.setData(packet.getCompressed() ? CodecHolder.zlibCodec.decompress(id, data) : data);
            return packetData;
        } catch (Exception e) {
            DrariRoLog.get(id).e(TAG, "parse packet error:%s", e.toString());
            return null;
        }
    }

    public static PacketData parsePacketData(RealLinkClient client, byte[] body, RequestConfig config) {
        return parseResponse(client, body, config);
    }

    /** The packet that PacketDecodeInterceptor opened from the reply, if any. */
    public static PacketData toPacketData(Response response) {
        // Null for other response types, or when no packet was opened.
        return response instanceof DrariRoResponse ? ((DrariRoResponse) response).getPacketData() : null;
    }
}
