package com.gu.mobilead;

/** Stand-in: the results an adapter reports to the ad mediation host. */
public enum GudaAdResult {
    SHOW, CLICK, CLOSE, ERROR, REWARD
}
