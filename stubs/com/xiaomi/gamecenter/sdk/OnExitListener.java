package com.xiaomi.gamecenter.sdk;

/** Stand-in: the game-centre SDK's exit dialog callback. */
public interface OnExitListener {
    void onExit(boolean confirmed);
}
