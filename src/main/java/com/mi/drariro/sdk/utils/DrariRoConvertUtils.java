package com.mi.drariro.sdk.utils;

public final class DrariRoConvertUtils {
    private DrariRoConvertUtils() {
    }

    /** Big-endian: the first byte is the highest. */
    public static int bytes2Int(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // The & 0xff stops negative bytes sign-extending. {0x01, 0x02} gives 258, and an empty
            // array gives 0.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
