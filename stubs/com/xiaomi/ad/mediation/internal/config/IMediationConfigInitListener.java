package com.xiaomi.ad.mediation.internal.config;

/** Stand-in: the ad SDK's init result. */
public interface IMediationConfigInitListener {
    void onSuccess();

    void onFailed(int code);
}
