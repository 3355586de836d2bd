package com.ad.manager;

import com.xiaomi.gamecenter.sdk.OnExitListener;

/** Answers the platform's exit dialog: a confirmed exit ends the game. */
public class AdHelper$2 implements OnExitListener {
    private final AdHelper helper;

    public AdHelper$2(AdHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onExit(boolean confirmed) {
        if (confirmed) {
            helper.exitGame();
        }
    }
}
