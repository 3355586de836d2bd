package com.example.mi;

/** Stand-in: the unified ad service's result callback. */
public interface UniteCallBack {
    void callResult(UnitAdResult unitAdResult);
}
