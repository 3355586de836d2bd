/*
 * Turns key-value text into Base64 of its XORed UTF-8 bytes and back.
 */
package com.mi.drariro.sdk.channel;

import android.util.Base64;

import com.mi.drariro.kv.DrariRoKVStore;

import java.nio.charset.StandardCharsets;

/** Stores key-value text as Base64 of its UTF-8 bytes each XORed with a seed. */
public class ByteEncoder implements DrariRoKVStore.Encoder {
    private final byte seed;

    public ByteEncoder(byte seed) {
        this.seed = seed;
    }

    /**
     * Works in place, and XOR with the same seed twice gives back the original bytes.
     */
    private byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= seed;
        }
        return bytes;
    }

    @Override
    public String encode(String in) {
        return Base64.encodeToString(xor(in.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Override
    public String decode(String in) {
        try {
            return new String(xor(Base64.decode(in, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notEncoded) {
            return null;
        }
    }
}
