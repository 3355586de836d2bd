package com.gu.xiaomi.adapter;

import android.view.View;

import org.json.JSONObject;

/** What the mediation host shares with an adapter: the ad's data and the view it lays out. */
public class AdContext {
    /**
     * Both fields start null until the host or adapter sets them.
     */
    public JSONObject adJson;
    public View adView;
}
