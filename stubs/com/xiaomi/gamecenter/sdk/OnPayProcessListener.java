package com.xiaomi.gamecenter.sdk;

/** Stand-in: the game-centre SDK's payment result callback. */
public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
