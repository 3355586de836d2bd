package com.mi.drariro.sdk;

public final class R {
    private R() {
    }
}
