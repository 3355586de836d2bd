/*
 * Makes each packet call wait until a usable connection exists before the later interceptors run.
 * Calls that are not packet calls pass straight through. A packet call points the chain at the SDK
 * client and waits on the real client's monitor for a connected, pending link. It also waits for
 * login when the packet needs it, then gives the chain that link client and the time still left. A
 * handler message is posted to start connecting when the state or the background rules call for
 * it. A failure raises one of several exceptions: connect() was not called, the call was canceled,
 * there is no network, the connect was interrupted, or it timed out.
 */
package com.mi.drariro.sdk.channel;

import android.os.SystemClock;

import com.mi.drariro.core.CoreLinkClient;
import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.bean.NetState;
import com.mi.drariro.core.connection.IRequestData;
import com.mi.drariro.core.connection.RealRequestInterceptorChain;
import com.mi.drariro.core.exception.CanceledException;
import com.mi.drariro.core.exception.ConnectInterruptedException;
import com.mi.drariro.core.exception.UnavailableNetworkException;
import com.mi.drariro.core.net.CoreNetStateManager;
import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.DrariRoClient2;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.consts.DrariRoConsts;
import com.mi.drariro.sdk.data.LoginStatus;
import com.mi.drariro.sdk.exception.ConnectException;
import com.mi.drariro.sdk.exception.ConnectTimeoutException;
import com.mi.drariro.sdk.session.RealDrariRoClient;
import com.mi.drariro.sdk.utils.DrariRoAppLifecycle;

import java.io.IOException;

public class ConnectInterceptor implements Interceptor {

	public final DrariRoClient2 link;

	public ConnectInterceptor(DrariRoClient2 link) {
		this.link = link;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		if (!(chain.call() instanceof PacketLinkCall)) {
			return chain.proceed(chain.request());
		}

		RealRequestInterceptorChain realInterceptorChain = (RealRequestInterceptorChain) chain;

		// The chain uses the SDK client until a usable link client is found further down; only
		// then is it replaced.
		realInterceptorChain.updateClient(link);

		PacketLinkCall call = (PacketLinkCall) chain.call();
		chain.eventListener().connectStart(call);
		int rTimeout = chain.timeout();
		// startTime covers the whole interception, and the time left for later interceptors is
		// measured from it.
		long startTime = SystemClock.elapsedRealtime();

		IRequestData requestData = call.request().getRequestData();
		PacketData packetData = null;
		if (requestData instanceof PacketRequestData) {
			packetData = ((PacketRequestData) requestData).packetData;
		}

		RealDrariRoClient realLink = (RealDrariRoClient) link.mRealClient;
		long timeout = rTimeout;
		// needLogin is false when the request data is not PacketRequestData, so such calls never
		// wait for login.
		boolean needLogin = packetData != null && packetData.isNeedLogin();

		// 等待连接可用
		long waitStartTime = SystemClock.elapsedRealtime();
		// This check runs before any waiting, so a call made without connect() fails at once. In
		// state 3 that case gets the core's proactive exception instead of ConnectException.
		if (realLink.currentState == 3 && !realLink.mConnectCalled.get()) {
			throw CoreUtils.safeProactiveException(true, null);
		}
		if (!realLink.mConnectCalled.get()) {
			throw new ConnectException(DrariRoConsts.CODE_CONNECT_ERROR, "please call connect() first.");
		}

		RealLinkClient linkClient = realLink.mLinkClient;
		// The link is already connected and pending, so only the login wait remains, and it gets
		// the full timeout.
		if (linkClient != null && linkClient.isConnected() && linkClient.connectPending.get()) {
			realLink.waitForLogin(needLogin, timeout);
		} else if (CoreNetStateManager.getInstance().getLatestNetState() != NetState.NONE) {
			DrariRoLog.get(realLink.options.getId()).i("RealLink",
					"waitingForClient wait start, current state:" + realLink.currentState);
			synchronized (realLink) {
				DrariRoLog.get(realLink.options.getId()).d("RealLink", "waitingForClient lock start.");
				RealLinkClient current = realLink.mLinkClient;
				// Checked again under the lock, because another thread may have finished
				// connecting between the unlocked check and getting the monitor.
				if (current == null || !current.isConnected() || !current.connectPending.get()) {
					try {
						CoreLinkClient longClient = realLink.mLinkClient;
						// Message 0 is posted in states 5, 0 and 4. It is also posted in the
						// background when background activity is disabled and a long connection
						// exists. Removing it first keeps at most one message 0 queued.
						if (realLink.currentState == 5 || realLink.currentState == 0 || realLink.currentState == 4
								|| (!DrariRoAppLifecycle.get().isAppForeground()
								&& !realLink.options.isBackgroundActivityEnable() && longClient != null
								&& longClient.isLongConnection())) {
							// Login starts only when it is neither done nor in progress, so
							// concurrent calls do not start a second login.
							if (needLogin && realLink.loginStatus.get() != LoginStatus.LOGINED.getStatus()
									&& realLink.loginStatus.get() != LoginStatus.LOGINING.getStatus()) {
								realLink.login();
							}
							realLink.mHandler.removeMessages(0);
							realLink.mHandler.sendEmptyMessage(0);
						}
						// Object.wait(0) would block until notified with no limit, so a timeout of
						// zero or less becomes 100 ms. For example, a timeout of 0 gives
						// wait(100).
						int waitTimeout = timeout <= 0L ? 100 : (int) timeout;
						DrariRoLog.get(realLink.options.getId()).d("RealLink",
								"waitingForClient start wait(),timeout:" + waitTimeout);
						// wait releases the monitor and returns on a notify on realLink or once
						// waitTimeout passes, whichever comes first.
						realLink.wait(waitTimeout);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Kept, so the login wait below ends at once as well.
						Thread.currentThread().interrupt();
					}
				}
				DrariRoLog.get(realLink.options.getId()).i("RealLink",
						"waitingForClient wait end, current state:" + realLink.currentState);
				DrariRoLog.get(realLink.options.getId()).d("RealLink", "waitingForClient lock end.");
			}
			// Checked again because connect() state can change while this thread waits.
			if (realLink.currentState == 3 && !realLink.mConnectCalled.get()) {
				throw CoreUtils.safeProactiveException(true, null);
			}
			if (!realLink.mConnectCalled.get()) {
				throw new ConnectException(DrariRoConsts.CODE_CONNECT_ERROR, "please call connect() first.");
			}
			// The login wait gets only what the connection wait left over. For example, a timeout
			// of 5000 ms with a 1200 ms wait leaves 3800 ms.
			realLink.waitForLogin(needLogin, timeout - (SystemClock.elapsedRealtime() - waitStartTime));
			linkClient = realLink.mLinkClient;
		} else {
			linkClient = realLink.mLinkClient;
		}
		// Any link that is not both connected and pending counts as unusable.
		if (linkClient == null || !linkClient.isConnected() || !linkClient.connectPending.get()) {
			linkClient = null;
		}

		if (call.isCanceled()) {
			throw new CanceledException(DrariRoConsts.CODE_CALL_CANCELED, "call is canceled.");
		}

		// Computed from the interception start. For example, a 5000 ms timeout with 4200 ms
		// already spent leaves 800 ms for later interceptors.
		int remainTimeout = (int) (timeout - (SystemClock.elapsedRealtime() - startTime));

		if (linkClient == null || remainTimeout <= 0) {
			// If time is still left, the failure is not a timeout: it is reported as no network
			// when the network state is NONE, and otherwise as an interruption.
			if ((SystemClock.elapsedRealtime() - startTime) < timeout) {
				if (CoreNetStateManager.getInstance().getLatestNetState() == NetState.NONE) {
					throw new UnavailableNetworkException(DrariRoConsts.CODE_NONE_NETWORK,
							"network not available.");
				}

				throw new ConnectInterruptedException(
						DrariRoConsts.CODE_CONNECT_INTERRUPTED,
						"connect interrupted,may be active interruption."
				);
			}

			throw new ConnectTimeoutException(DrariRoConsts.CODE_CONNECT_TIMEOUT, "connect timeout.");
		}

		chain.eventListener().connectSuccess(call);

		// Filled from the account's request config only when the call was created without one; the
		// encoder and decoder read it later.
		if (call.clientInfo == null) {
			call.clientInfo = link.accountManager.getAccount().getRequestConfig();
		}

		realInterceptorChain.updateClient(linkClient);
		chain.updateTimeout(remainTimeout);

		return chain.proceed(chain.request());
	}

}
