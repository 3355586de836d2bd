package com.gu.mobilead;

/** Stand-in: the ad mediation host's callback that an adapter reports to. */
public interface GudaAdCallback {
    void result(GudaAdResult result, String message);
}
