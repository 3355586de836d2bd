package com.xiaomi;

/**
 * Where the app's hidden texts are read. The project decodes none of them: each text is
 * returned exactly as it is given.
 */
public final class aaaOaaaaaOo {
    private aaaOaaaaaOo() {
    }

    public static String aaaaOaaaaaao(String text) {
        // Returns the argument itself, so null comes back as null.
        return text;
    }
}
