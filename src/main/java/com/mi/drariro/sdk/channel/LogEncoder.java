package com.mi.drariro.sdk.channel;

import com.mi.drariro.log.printer.FileEncoder;

import java.nio.charset.StandardCharsets;

/** Writes log files as their UTF-8 bytes each XORed with a seed; the same XOR reads them back. */
public class LogEncoder implements FileEncoder {
    private final byte seed;

    public LogEncoder(byte seed) {
        this.seed = seed;
    }

    @Override
    public byte[] encode(String logData) {
        // The output is raw bytes without Base64, unlike ByteEncoder. Reading it back needs the
        // same seed.
        byte[] bytes = logData.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= seed;
        }
        return bytes;
    }
}
