package com.mi.drariro.sdk.channel;

import com.mi.drariro.core.connection.IReaderProtocol;

import java.nio.ByteBuffer;

/**
 * Splits the link's frames: the header is the marker and the frame length; the body is the rest,
 * from the protocol byte on (see LogFileUtils). The seq comes from the body.
 */
public class PacketReaderProtocol implements IReaderProtocol {
    /** Where the token length sits in the body: protocol, encode type, flag, app id, uid. */
    private static final int TOKEN_LENGTH_AT = 1 + 1 + 4 + 4 + 8;

    @Override
    public int getHeaderLength() {
        return 8;
    }

    @Override
    public int getBodyLength(byte[] header) {
        // The length at offset 4 counts the whole frame with its header, so the 8 header bytes
        // come off. A frame length of 40 leaves a 32-byte body.
        return ByteBuffer.wrap(header).getInt(4) - 8;
    }

    @Override
    public String getSeqId(byte[] header, byte[] body) {
        if (body == null || body.length < TOKEN_LENGTH_AT + 2) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(body);
        // Skips the 2-byte token length, the token itself and four more bytes to reach the seq. A
        // 16-byte token puts the seq at 18 + 2 + 16 + 4 = 40.
        int seqAt = TOKEN_LENGTH_AT + 2 + (buffer.getShort(TOKEN_LENGTH_AT) & 0xffff) + 4;
        if (body.length < seqAt + 4) {
            return null;
        }
        int seq = buffer.getInt(seqAt);
        // A seq of 0 counts as no seq, as does a body too short to hold one.
        return seq == 0 ? null : String.valueOf(seq);
    }
}
