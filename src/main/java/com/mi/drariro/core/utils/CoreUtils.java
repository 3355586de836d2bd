/*
 * Static helpers for the connection code: closing sockets quietly, finding a local IP address,
 * supplying a lazily started background thread and a main-thread handler, and turning arbitrary
 * throwables into CoreException values. The background thread's looper backs the handler that the
 * network helpers post their work to.
 */
package com.mi.drariro.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.mi.drariro.core.CoreLink;
import com.mi.drariro.core.exception.ConnectionClosedByManualException;
import com.mi.drariro.core.exception.ConnectionClosedByNetChangedException;
import com.mi.drariro.core.exception.ConnectionClosedByNetException;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.exception.EmptyException;
import com.mi.drariro.core.exception.ErrorCode;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * 类似 Utils 的类
 */
public class CoreUtils {

    /**
     * Both are created lazily under the class lock with double-checked locking. volatile makes the
     * published object visible to other threads.
     */
    private static volatile Handler sHandler;
    private static volatile HandlerThread sDrariRoHandlerThread;

    private CoreUtils() {
        throw new UnsupportedOperationException("don't instantiate me..");
    }

    /**
     * Null is ignored and any Throwable from close is swallowed, so callers can use this in
     * cleanup paths.
     */
    public static void closeSocket(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Throwable ignored) {
        }

    }

    public static ConnectivityManager getConnectivityManager() {
       return ((ConnectivityManager)CoreLink.getApp().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * 取得IP地址：v4和v6
     *
     * @param useIPv4 true/false;true:取得精简格式的V4地址 false:取得V6的具有范围的地址
     * @return 查询到的IP地址
     */
    public static String getIPAddress(boolean useIPv4) {
        // Collects every address of each interface that is up and not loopback. addFirst reverses
        // the collected order, so the addresses found last are tried first.
        try {
            LinkedList<InetAddress> adders = new LinkedList<InetAddress>();
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp() && !intf.isLoopback()) {
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        adders.addFirst(inetAddress);
                    }
                }
            }
            // The first valid address of the requested family is returned.
            for (InetAddress add : adders) {
                if (!add.isLoopbackAddress()) {
                    String hostAddress = add.getHostAddress();
                    if (TextUtils.isEmpty(hostAddress)) {
                        continue;
                    }

                    // The family is judged from the text alone: an IPv4 string has no colon, while
                    // an IPv6 one does.
                    boolean isIPv4 = hostAddress.indexOf(':') < 0;

                    // An address of the other family is skipped, and the next one is tried.
                    if (useIPv4) {
                        if (isIPv4) {
                            return hostAddress;
                        }
                        continue;
                    }
                    if (!isIPv4) {
                        int delim = hostAddress.indexOf('%'); // drop ip6 zone suffix
                        // IPv6 results are upper-cased with any zone suffix removed, so
                        // "fe80::1%wlan0" becomes "FE80::1".
                        return delim < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0, delim).toUpperCase();
                    }
                }
            }
        } catch (Throwable exp) {

        }
        // Reached when no address of the requested family exists or any lookup throws.
        return "";
    }

    /**
     * Starts the thread once, before its looper is handed out. HandlerThread.getLooper waits until
     * the started thread has prepared its looper.
     */
    private static HandlerThread getDrariRoHandlerThread() {
        if (sDrariRoHandlerThread == null) {
            synchronized (CoreUtils.class) {
                if (sDrariRoHandlerThread == null) {
                    sDrariRoHandlerThread = new HandlerThread("ml-comm-thread");
                    sDrariRoHandlerThread.start();
                }
            }
        }
        return sDrariRoHandlerThread;
    }

    public static Looper getDrariRoLooper() {
        return getDrariRoHandlerThread().getLooper();
    }

    private static Handler getUiHandler() {
        if (sHandler == null) {
            synchronized (CoreUtils.class) {
                if (sHandler == null) {
                    sHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sHandler;
    }

    /**
     * True only when the close was not manual and the exception is one of the two network-closure
     * types.
     */
    public static boolean isClosedByNet(boolean isClosedByManual, Exception t) {
        return !isClosedByManual
                && (t instanceof ConnectionClosedByNetException || t instanceof ConnectionClosedByNetChangedException);
    }

    /**
     * Null is ignored. On the main thread the runnable runs at once; on any other thread it is
     * posted to the main looper.
     */
    public static void runOnUiThread(Runnable r) {
        if (r == null) {
            return;
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            getUiHandler().post(r);
        }
    }

    /**
     * A CoreException passes through with its own code. Anything else is wrapped with the given
     * code and its message, or with a fixed message when t is null.
     */
    public static CoreException safeException(int code, Throwable t) {
        CoreException exp;
        if (t instanceof CoreException) {
            exp = (CoreException) t;
        } else {
            String msg = (null == t) ? "exception is null." : t.getMessage();
            exp = new CoreException(code, msg);
        }
        return exp;
    }

    /**
     * A CoreException passes through. Otherwise a manual close yields a
     * ConnectionClosedByManualException, and any other case yields an EmptyException.
     */
    public static CoreException safeProactiveException(boolean isClosedByManual, Throwable t) {
        CoreException exp;
        if (t instanceof CoreException) {
            exp = (CoreException) t;
        } else {
            if (isClosedByManual) {
                exp = new ConnectionClosedByManualException(ErrorCode.CONNECTION_CLOSED_BY_MANUAL, "connection disconnected by manual.");
            } else {
                exp = new EmptyException();
            }
        }
        return exp;
    }
}
