package com.mi.drariro.core;

@SuppressWarnings("unused")
public final class R {
    private R() {
    }
}
