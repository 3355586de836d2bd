package com.gu.xiaomi.adapter;

/** The mediation host's settings for one ad request. */
public class AdSettings {
    public static class RequestParams {
        /**
         * Sent by reportReward as slotId. A null value leaves the key out.
         */
        public String slotId;
    }
}
