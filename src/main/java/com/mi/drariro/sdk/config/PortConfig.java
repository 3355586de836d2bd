package com.mi.drariro.sdk.config;

/** The link server's standard ports, tried in this order for each host. */
public final class PortConfig {
    /**
     * The entries are tried in the order they appear here.
     */
    public static final int[] PORTS = {15222, 15223};

    private PortConfig() {
    }
}
