package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Stand-in part of the ad SDK: an ad shows as a plain coloured block. A tap on the block clicks
 * the ad. Its button (Close, or Skip on a splash) closes it. Loads answer on the UI thread, with
 * the fill and error that {@link com.xiaomi.ad.mediation.mimonew.MiMoNewSdk} is set to.
 */
public final class PlaceholderAd {
    /** What the viewer does with a shown ad. */
    public interface Actions {
        void click();

        void close();
    }

    private PlaceholderAd() {
    }

    /** Runs the load's answer on the UI thread, as the SDK does. */
    public static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void later(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    /** Adds the ad's view to the parent, or over the activity's content when parent is null. */
    public static View show(Activity activity, ViewGroup parent, int color, String button, final Actions actions) {
        final FrameLayout view = new FrameLayout(activity);
        view.setBackgroundColor(color);
        view.setMinimumHeight(90);
        view.setMinimumWidth(300);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.click();
            }
        });
        Button close = new Button(activity);
        close.setText(button);
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(view);
                actions.close();
            }
        });
        view.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        if (parent == null) {
            activity.addContentView(view, new FrameLayout.LayoutParams(-1, -1));
        } else {
            parent.addView(view, new FrameLayout.LayoutParams(-1, -2));
        }
        return view;
    }

    public static void remove(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
