package com.mi.drariro.compat;

@SuppressWarnings("unused")
public final class R {
    private R() {
    }
}
