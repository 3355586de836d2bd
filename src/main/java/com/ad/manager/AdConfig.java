package com.ad.manager;

/** The helper's settings. */
public class AdConfig {
    private static AdConfig instance;
    /** Exit through the platform's exit dialog instead of the helper's own. */
    public boolean miExit;

    /**
     * Synchronized, so threads racing on the first call get the same instance.
     */
    public static synchronized AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }
}
