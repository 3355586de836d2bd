package com.gu.xiaomi.adapter;

import com.xiaomi.aaaOaaaaaOo;

/** The adapters' name for the app's hidden-text reader. */
public final class StringCipher {
    /**
     * Never instantiated, so the static decode is the only entry.
     */
    private StringCipher() {
    }

    public static String decode(String text) {
        return aaaOaaaaaOo.aaaaOaaaaaao(text);
    }
}
