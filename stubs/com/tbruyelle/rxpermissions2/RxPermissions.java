package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.reactivex.Observable;

/**
 * Stand-in for the runtime-permission library: asks the activity for the permissions that are
 * not yet granted and reports whether all of them are granted.
 */
public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Emits the grant state from before the request, unlike RxPermissions, which emits after the
     * user answers.
     */
    public Observable<Boolean> request(String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= isGranted(permission);
        }
        if (!granted) {
            activity.requestPermissions(permissions, 1);
        }
        return Observable.just(granted);
    }
}
