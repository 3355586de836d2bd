package com.gu;

/** Stand-in for the ad service SDK's entry: the class loader it hands to its parts. */
public class GuSdk {
    public static ClassLoader mClassLoader = GuSdk.class.getClassLoader();
}
