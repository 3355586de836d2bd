package com.gusdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import a.b.c.MiddleOnCallBack;
import a.b.c.middleClass;

/**
 * Stand-in for the game's own activity (the host program, not rebuilt here). As the game does,
 * it calls middleClass's init and passes its lifecycle on to middleClass. A back press asks to
 * exit through middleClass.otherExit.
 */
public class StartActivity extends Activity implements MiddleOnCallBack {
    /** The last event middleClass reported through FiveOnSet. */
    public String lastEvent;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(new FrameLayout(this));
        middleClass.getInstance().init(getApplicationContext(), this, true, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        middleClass.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        middleClass.getInstance().onResume(this, this);
    }

    @Override
    protected void onPause() {
        middleClass.getInstance().onPause(this, this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        middleClass.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        middleClass.getInstance().otherExit(this);
    }

    @Override
    public void FiveOnSet(String event, boolean ok) {
        lastEvent = event;
    }

    @Override
    public void ExitGame(boolean exit) {
        if (exit) {
            finish();
        }
    }
}
