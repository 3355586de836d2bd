package com.gu.mobileada;

/** Stand-in for the ad service SDK's ad part: the class loader it hands to adapters. */
public class GudaAd {
    public static ClassLoader mClassLoader = GudaAd.class.getClassLoader();
}
