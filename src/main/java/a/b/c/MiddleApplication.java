/*
 * Application subclass that turns off the Mi payment check in attachBaseContext, before any
 * activity starts. Then, in onCreate, it loads the native library xm and starts the ad helper's
 * background setup with this application.
 */
package a.b.c;

import android.app.Application;
import android.content.Context;

import com.ad.manager.AdHelper;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

public class MiddleApplication extends Application {
	private void initSdk() {
		System.loadLibrary("xm");

		AdHelper.getInstance();
		AdHelper.initBackground(this);
	}

	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MiCommplatform.setNeedCheckPayment(false);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		initSdk();
	}
}
