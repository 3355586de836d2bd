package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

/**
 * Stand-in for the ad SDK's entry. Its two settings stand for the ad network's answer, and only
 * tests change them: {@link #fill} is how many ads a load returns, {@link #loadError} makes every
 * load fail.
 */
public class MiMoNewSdk {
    public static int fill = 1;
    public static MMAdError loadError;
    public static boolean debugLog;
    public static String appId;

    public static void init(Context context, String id, String key, MIMOAdSdkConfig config,
                            IMediationConfigInitListener listener) {
        if (id == null || id.isEmpty() || key == null || key.isEmpty()) {
            listener.onFailed(-1);
            return;
        }
        appId = id;
        listener.onSuccess();
    }

    public static void setDebugLog(boolean value) {
        debugLog = value;
    }
}
