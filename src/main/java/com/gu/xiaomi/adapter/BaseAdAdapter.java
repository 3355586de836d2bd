/*
 * Base of every adapter: the constructor fixes the slot and shared context, a load overload stores
 * the activity, callback and request settings, and the notify helpers report ad events as results
 * on that stored callback. A load must run before any notify helper, because those helpers use the
 * callback that load stores. reportReward is static and takes its values as arguments, so it needs
 * no loaded adapter.
 */
package com.gu.xiaomi.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.android.support.sdk.Guda;
import com.gu.mobilead.GudaAdCallback;
import com.gu.mobilead.GudaAdResult;
import com.gu.mobileada.GudaAd;

import org.json.JSONException;
import org.json.JSONObject;

/** Base of the ad adapters: keeps the request and reports the ad's events to the host. */
public abstract class BaseAdAdapter {
    protected final String adSlot;
    protected final AdContext adContext;
    protected Activity activity;
    protected GudaAdCallback callback;
    protected AdSettings.RequestParams requestParams;

    public BaseAdAdapter(String adSlot, AdContext adContext) {
        this.adSlot = adSlot;
        this.adContext = adContext;
    }

    public void load(Activity activity, GudaAdCallback callback, AdSettings.RequestParams requestParams) {
        this.activity = activity;
        this.callback = callback;
        this.requestParams = requestParams;
    }

    /**
     * Takes a container view but stores only the same three values as the other overload;
     * subclasses that need the container must keep it themselves.
     */
    public void load(Activity activity, ViewGroup viewGroup, GudaAdCallback callback, AdSettings.RequestParams requestParams) {
        this.activity = activity;
        this.callback = callback;
        this.requestParams = requestParams;
    }

    protected void notifyShown(boolean shown) {
        // The flag crosses as text, so the host receives "true" or "false".
        callback.result(GudaAdResult.SHOW, String.valueOf(shown));
    }

    protected void notifyClicked() {
        // Click and error share the same callback channel as show and differ only in their
        // GudaAdResult tag and message.
        callback.result(GudaAdResult.CLICK, "");
    }

    protected void notifyError(String message) {
        callback.result(GudaAdResult.ERROR, message);
    }

    /** Hands a granted reward to the ad service. */
    protected static void reportReward(Activity activity, String adSlot, AdSettings.RequestParams requestParams,
                                       int amount, String extra) {
        // A JSONException is caught and dropped, so if the JSON cannot be built the reward is not
        // reported and nothing tells the caller.
        try {
            JSONObject json = new JSONObject();
            json.put("slot", adSlot);
            json.put("slotId", requestParams.slotId);
            json.put("reward", amount);
            json.put("extra", extra);
            // The whole JSON object goes over in one call together with GudaAd's class loader.
            Guda.setOtherAdJsonObect(json, GudaAd.mClassLoader);
        } catch (JSONException e) {
        }
    }
}
