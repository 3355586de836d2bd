package com.ad.manager;

import com.xiaomi.gamecenter.sdk.OnExitListener;

/** Answers the platform's exit dialog: a confirmed exit ends the game. */
public class ExitConfirmListener implements OnExitListener {
    private final AdHelper helper;

    public ExitConfirmListener(AdHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onExit(boolean confirmed) {
        // A declined exit does nothing and the game keeps running.
        if (confirmed) {
            helper.exitGame();
        }
    }
}
