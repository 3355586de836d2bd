/*
 * Lets a reconnect retry go ahead only when the core manager's own check allows it and the app is
 * either in the foreground or this instance was built with retryInBackground set.
 */
package com.mi.drariro.sdk.channel;

import com.mi.drariro.core.CoreLinkClient;
import com.mi.drariro.core.CoreRetryConnectManager;
import com.mi.drariro.sdk.utils.DrariRoAppLifecycle;

public class ForegroundRetryConnectManager extends CoreRetryConnectManager {

	public final boolean retryInBackground;

	public ForegroundRetryConnectManager(CoreLinkClient client, boolean retryInBackground) {
		super(client);
		this.retryInBackground = retryInBackground;
	}

	@Override
	public boolean canRetry() {
		boolean appForeground = DrariRoAppLifecycle.get().isAppForeground();

		// 是否是前台状态，或者支持后台保持连接的话就可以进行重试
		return super.canRetry() && (appForeground || retryInBackground);
	}
}
