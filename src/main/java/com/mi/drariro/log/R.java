package com.mi.drariro.log;

public final class R {
    private R() {
    }
}
