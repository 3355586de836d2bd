package com.example.mi;

/** Stand-in: the results of the unified ad service. */
public enum UnitAdResult {
    OPEN, CLICK, CLOSE, ERROR, REWARD, SHIELD, UN_INIT
}
