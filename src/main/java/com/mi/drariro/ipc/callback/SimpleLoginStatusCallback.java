/*
 * Relays login status changes from the LoginStatusCallback binder stub to an
 * OnLoginStatusChangedListener, handing each change to DrariRoUtils.runOnUI.
 */
package com.mi.drariro.ipc.callback;

import android.os.RemoteException;

import com.mi.drariro.sdk.callback.OnLoginStatusChangedListener;
import com.mi.drariro.sdk.data.LoginStatus;
import com.mi.drariro.sdk.utils.DrariRoUtils;

public class SimpleLoginStatusCallback extends LoginStatusCallback.Stub {

    private final OnLoginStatusChangedListener mListener;

    public SimpleLoginStatusCallback(OnLoginStatusChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onLoginStatusChanged(final LoginStatus status) throws RemoteException {
        // Unlike the packet callbacks, a null status is still forwarded; only a null listener
        // makes the Runnable do nothing.
        DrariRoUtils.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onLoginStatusChanged(status);
                }
            }
        });
    }
}
