package com.mi.drariro.sdk.protocol;

/** The frame's constants. */
public final class PortConfig {
    /** The four bytes that open every frame, both ways. */
    public static final byte[] HEADER_MARKER = {'D', 'R', 'L', 'K'};

    /**
     * This class holds constants only, so it is never instantiated.
     */
    private PortConfig() {
    }
}
