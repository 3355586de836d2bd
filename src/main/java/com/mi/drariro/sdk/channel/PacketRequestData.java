package com.mi.drariro.sdk.channel;

import com.mi.drariro.core.connection.IRequestData;
import com.mi.drariro.sdk.aidl.PacketData;

/**
 * A packet on its way out. Its kind, named by the command, picks the encode type that
 * PacketEncoder seals it with: the handshake 5 (built-in key), the channel login 9 (channel
 * public key), the fast login 3 (the user's security), the heartbeat 7 (no cipher), the push ack
 * 8 (no token), anything else 2 (the account's b2 security).
 */
public class PacketRequestData implements IRequestData {
    public final PacketData packetData;
    public final byte priority;
    public byte encodeType;
    /** Sent with no envelope or cipher, as a ping is. */
    public boolean plain;

    public PacketRequestData(PacketData packetData, byte priority) {
        this.packetData = packetData;
        this.priority = priority;
        // The encode type is fixed from the command when the packet is made. The field is not
        // final, so it can be changed after that.
        this.encodeType = encodeTypeOf(packetData.getCommand());
    }

    /**
     * A null command and any unknown command both get 2. The match is exact and case-sensitive.
     */
    static byte encodeTypeOf(String command) {
        if (command == null) {
            return 2;
        }
        switch (command) {
            case "drariro.handshake":
                return 5;
            case "drariro.channel":
                return 9;
            case "drariro.fastlogin":
                return 3;
            case "drariro.heartbeat":
                return 7;
            case "drariro.push.ack":
                return 8;
            default:
                return 2;
        }
    }

    @Override
    public String getSeqId() {
        // A seq of 0 gives "0" here, but PacketReaderProtocol reads a 0 seq in a reply as no seq.
        return String.valueOf(packetData.getSeqId());
    }

    @Override
    public String requestKeyOrPath() {
        return packetData.getCommand();
    }
}
