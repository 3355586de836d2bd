package com.mi.drariro.sdk.utils;

import android.app.Application;

import com.mi.drariro.core.CoreLink;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library's application, protocol version and packet numbering. The application is the
 * core's ({@link CoreLink}).
 */
public final class DrariRoApp {
    private static final AtomicInteger SEQ = new AtomicInteger();

    private DrariRoApp() {
    }

    public static void init(Application application) {
        CoreLink.init(application);
        // The core is set up first, so that getApp returns this same application here.
        DrariRoAppLifecycle.get().init(application);
    }

    public static Application getApp() {
        return CoreLink.getApp();
    }

    /** A packet number that is positive and unique in this process. */
    public static int getUniqueSeqId() {
        // Starts at 1 and never gives 0 or a negative. After Integer.MAX_VALUE it goes back to 1.
        return SEQ.updateAndGet(n -> n == Integer.MAX_VALUE ? 1 : n + 1);
    }

    /** Version 4 and above carries the GCM tag in the frame header. */
    public static byte getDrariRoProtocolVersion() {
        return 4;
    }

    public static int getDrariRoVersionCode() {
        return 1;
    }

    public static String getDrariRoVersion() {
        return "1.0";
    }
}
