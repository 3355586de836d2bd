/*
 * Shows a non-cancelable alert when connectivity is lost and hides it when a network returns. A
 * process-wide singleton keeps the first Activity passed to register, listens for connectivity
 * broadcasts through it, and schedules showDialogTask on a main-looper Handler. The receiver and
 * the task share the handler, activity and dialog fields, all used on the main thread. register
 * must run before any broadcast arrives, since the task needs activity as the dialog's context.
 */
package com.ad.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

public class NetworkAlertManager {
    /**
     * Created lazily by getInstance and never reset.
     */
    private static NetworkAlertManager instance;
    Handler handler = new Handler(Looper.getMainLooper());
    Activity activity;
    AlertDialog dialog;

    /**
     * The lock is taken only while instance is still null, and the inner check stops a second
     * thread from building another one.
     */
    public static NetworkAlertManager getInstance() {
        if (instance == null) {
            synchronized (NetworkAlertManager.class) {
                if (instance == null) {
                    instance = new NetworkAlertManager();
                }
            }
        }
        return instance;
    }

    void register(Activity activity) {
        // Only the first activity is kept; later calls return without registering another
        // receiver.
        if (this.activity != null) return;
        this.activity = activity;
        // Hides the alert when a network is available, otherwise shows it after a short delay.
        BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(
                        com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("c182c71ffff055d93c4494d3")
                );
                // This is null when no network is active, which takes the show branch.
                NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isAvailable()) {
                    // Cancels a pending show, so a reconnect within the delay never displays the
                    // alert.
                    handler.removeCallbacks(showDialogTask);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } else {
                    // Each offline broadcast posts another run two seconds out; the task dismisses
                    // any showing dialog first, so only the latest stays visible.
                    handler.postDelayed(showDialogTask, 2000);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("c383cd03f5fa459e2448948431692cafbcd8fdb0a78e7491adbf21ffc18c4622913bec22"));
        // The receiver is tied to the stored activity, so broadcasts arrive through it.
        activity.registerReceiver(connectivityChangeReceiver, filter);
    }



    /**
     * Posted through handler, so it runs on the main looper, which keeps dialog creation and
     * display on the UI thread.
     */
    Runnable showDialogTask = new Runnable() {
        @Override
        public void run() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // A null positive listener lets the onShow hook attach its own click handler, and
            // setCancelable(false) blocks back-press and outside-touch dismissal.
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("446239963e29"))
                    .setMessage(com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("4a421e973913c72fefcb6202b59cc6262f0a55457523885b0267cd"))
                    .setPositiveButton(com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("4a431796273d"), null)
                    .setCancelable(false)
                    .create();

            // The positive button opens a system screen instead of closing the dialog.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The button exists only once the dialog is shown, which is why it is fetched
                    // here.
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Click callbacks already run on the UI thread, where runOnUiThread
                            // executes the runnable at once.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(
                                            com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("c383cd03f5fa459e394894de3b6825b2bcc8f7aabd827982b7")
                                    );
                                    activity.startActivity(intent);

                                }
                            });
                        }
                    });
                }
            });
            // The dialog stays up after the button starts the intent; it goes only on an
            // available-network broadcast or the next run.
            dialog.show();
        }
    };
}
