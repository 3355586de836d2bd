package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Stand-in for the game-centre platform SDK (billing and the exit dialog). Billing is a service
 * this project does not rebuild: every payment answers unpaid unless a test calls
 * {@link #setPaidForTest(boolean)}.
 */
public class MiCommplatform {
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_FAILURE = -1;
    public static final int PAY_ERROR = -2;

    private static MiCommplatform instance;
    private static boolean needCheckPayment = true;
    private static boolean paid;

    public static void setNeedCheckPayment(boolean check) {
        needCheckPayment = check;
    }

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    /** For tests only: makes the next payments answer paid. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    /** Pays for a product; the result reaches the listener on the UI thread. */
    public void miUniPay(Activity activity, final String productCode, final OnPayProcessListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (productCode == null || productCode.isEmpty()) {
                    listener.finishPayProcess(PAY_ERROR);
                } else {
                    listener.finishPayProcess(paid ? PAY_SUCCESS : PAY_FAILURE);
                }
            }
        });
    }

    /** Asks the player whether to leave the game and reports the choice. */
    public void miAppExit(Activity activity, final OnExitListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit(false);
                    }
                })
                .show();
    }
}
