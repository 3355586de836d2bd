package com.mi.drariro.kv;

public final class R {

    private R() {
    }
}
