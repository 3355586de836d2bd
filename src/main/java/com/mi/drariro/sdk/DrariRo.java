/*
 * Static entry point for the SDK. init stores the Application in DrariRoApp, records the
 * multi-process flag and, on the first call only, creates the plugin report listener and monitor
 * factory by class name. Report listeners added here are kept in callReportFactory. The basic-mode
 * flag is passed on to the plugin listener when one exists.
 */
package com.mi.drariro.sdk;

import android.app.Application;

import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.sdk.callback.OnCallReportListener;
import com.mi.drariro.sdk.report2.ReportListenerFactory;
import com.mi.drariro.sdk.utils.DrariRoApp;
import com.mi.drariro.sdk.utils.DrariRoUtils;

public final class DrariRo {

    /**
     * drariro call report 监听
     */
    public static final ReportListenerFactory callReportFactory = new ReportListenerFactory();

    /**
     * drariro call report 监听
     */
    public static OnCallReportListener sDrariRoCallReportListener;
    /**
     * milink事件监听
     */
    public static LinkEventListener.Factory sDrariRoMonitorFactory;

    /**
     * 插件时候初始化
     */
    private static boolean sIsInitPlugin;

    private static boolean sIsSupportMultiProcess = false;

    private DrariRo() {
        throw new UnsupportedOperationException("don't instantiate me..");
    }

    public static void addCallReportListener(OnCallReportListener listener) {
        // Null listeners are skipped here.
        if (listener != null) {
            callReportFactory.listeners.add(listener);
        }
    }

    public static void removeCallReportListener(OnCallReportListener listener) {
        if (listener != null) {
            callReportFactory.listeners.remove(listener);
        }
    }

    public static void init(Application application) {
        init(application, false);
    }

    /**
     * DrariRoApp is set up before plugin loading, and the multi-process flag is stored on every
     * call.
     */
    public static void init(Application application, boolean supportMultiProcess) {
        DrariRoApp.init(application);
        sIsSupportMultiProcess = supportMultiProcess;
        initPluginInstance();
    }

    public static boolean isIsSupportMultiProcess() {
        return sIsSupportMultiProcess;
    }


    /**
     * 获取插件示例
     *
     */
    private static void initPluginInstance() {
        // Later init calls return here, so they keep the plugin instances created by the first
        // call.
        if (sIsInitPlugin) {
            return;
        }
        sDrariRoCallReportListener = (OnCallReportListener) DrariRoUtils.newInstance("com.mi.drariro.callreport.DrariRoCallReportByOneTrack");
        sDrariRoMonitorFactory = (LinkEventListener.Factory) DrariRoUtils.newInstance("com.mi.drariro.monitor.drariro.DrariRoMonitorEventListenerFactory");
        sIsInitPlugin = true;
    }

    /**
     * Volatile so that isBasicModeEnable reads the latest value without taking the lock.
     */
    private static volatile boolean sBasicMode = false;

    public static boolean isBasicModeEnable() {
        return sBasicMode;
    }

    public static void setBasicModeEnable(boolean enable) {
        synchronized (DrariRo.class) {
            sBasicMode = enable;
        }

        // While no plugin listener is set, only the flag is stored.
        if (sDrariRoCallReportListener != null) {
            sDrariRoCallReportListener.setBasicModeEnable(enable);
        }
    }
}
