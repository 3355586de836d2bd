package com.mi.drariro.sdk.base;

import android.app.Application;
import android.content.Context;

import com.mi.drariro.sdk.DrariRo;
import com.mi.drariro.sdk.callback.DeviceInfoProvider;
import com.mi.drariro.sdk.data.ClientAppInfo;
import com.mi.drariro.sdk.utils.DrariRoApp;

public final class GlobalCompat {
    private static DeviceInfoProvider sProvider;
    private static ClientAppInfo sClientAppInfo;

    private GlobalCompat() {
        throw new UnsupportedOperationException("u can not instantiate me!");
    }

    public static ClientAppInfo getClientAppInfo() {
        return sClientAppInfo;
    }

    public static Context getContext() {
        return DrariRoApp.getApp();
    }

    public static DeviceInfoProvider getProvider() {
        return sProvider;
    }

    /**
     * Defaults to multi-process mode, with singleProcess set to false.
     */
    public static void init(Application context, ClientAppInfo appInfo, DeviceInfoProvider provider) {
        init(context, false, appInfo, provider);
    }

    /**
     * DrariRo.init runs before the static fields are set, so getClientAppInfo and getProvider
     * return null until this returns. getContext comes from DrariRoApp, not from the passed
     * application.
     */
    public static void init(Application context, boolean singleProcess, ClientAppInfo appInfo, DeviceInfoProvider provider) {
        DrariRo.init(context, singleProcess);
        sClientAppInfo = appInfo;
        sProvider = provider;
    }
}
