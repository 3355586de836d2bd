/*
 * Builds and shows a confirm dialog titled with the app's label. Only the OK button ends the game;
 * Cancel has no listener and just closes the dialog.
 */
package com.ad.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** The helper's own exit flow: asks the player, and a confirmed exit ends the game. */
public class ExitDialogTask implements Runnable {
    private final AdHelper helper;

    public ExitDialogTask(AdHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        // Reads the activity stored by AdHelper.init, so running this task before init throws on
        // the null activity.
        Activity activity = AdHelper.activity;
        new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // exitGame finishes the activity and then kills the process, so nothing
                        // runs after this click.
                        helper.exitGame();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
