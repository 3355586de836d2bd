package com.xiaomi.ad.mediation.rewardvideoad;

/** Stand-in: the reward a watched video grants. */
public class MMAdReward {
    public final String name;
    public final int count;

    MMAdReward(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
