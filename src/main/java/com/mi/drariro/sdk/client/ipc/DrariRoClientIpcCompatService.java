package com.mi.drariro.sdk.client.ipc;

import com.mi.drariro.ipc.DrariRoIpcClientService;
import com.mi.drariro.sdk.DrariRoClient;
import com.mi.drariro.sdk.client.DrariRoCompat;

/**
 * The type DrariRo client service.
 */
public class DrariRoClientIpcCompatService extends DrariRoIpcClientService{

    /**
     * Volatile for the double-checked creation in getDrariRoClient.
     */
    private volatile DrariRoClient mDrariRoClient;

    @Override
    public DrariRoClient getDrariRoClient() {
        if (mDrariRoClient == null) {
            synchronized (this) {
                if (mDrariRoClient == null) {
                    mDrariRoClient = DrariRoCompat.createDrariRoClient();
                }
            }
        }
        return mDrariRoClient;
    }

    @Override
    public void onDestroy() {
        // The client is cleared after destroy, so a later getDrariRoClient call builds a fresh one.
        super.onDestroy();
        synchronized (this){
            mDrariRoClient = null;
        }
    }

}
