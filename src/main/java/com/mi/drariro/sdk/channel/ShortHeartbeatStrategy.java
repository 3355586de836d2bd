/*
 * Runs the short-connection dead timer on an alarm. Starting registers the alarm listener and arms
 * an alarm of shortKeepAlive for this strategy's alarm id, and each reset restarts that alarm.
 * When the alarm fires for this id, the base strategy is told the heartbeat is dead. started lets
 * start and stop act once per change of state, and lastResetTime throttles resets.
 */
package com.mi.drariro.sdk.channel;

import android.app.PendingIntent;
import android.os.SystemClock;

import com.mi.drariro.core.heartbeat.BaseShortHeartbeatStrategy;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.utils.DrariRoAlarmUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 短连接心跳策略
 */
public class ShortHeartbeatStrategy extends BaseShortHeartbeatStrategy {
	public final AtomicBoolean started = new AtomicBoolean(false);
	public final AtomicLong lastResetTime = new AtomicLong(0);

	public ShortHeartbeatStrategy(int keepAlive, int shortKeepAlive) {
		super(keepAlive, shortKeepAlive);
	}

	@Override
	public void resetDeadTimer() {
		long now = SystemClock.elapsedRealtime();
		// 每1s进行一次更新
		if (started.get() && (now - lastResetTime.get()) >= 1000) {
			DrariRoLog.get(getId()).i("DrariRoShortHeartbeatStrategy", "short connection timer reset.");
			// The time is stored before the alarm is restarted. For example, after a reset at 5000
			// ms, a reset at 5600 ms is skipped and one at 6000 ms restarts the timer.
			lastResetTime.getAndSet(now);
			int deadTimerId = getAlarmId();
			DrariRoAlarmUtils.stop(deadTimerId);
			DrariRoAlarmUtils.start(deadTimerId, shortKeepAlive);
		}
	}

	@Override
	public void startHeartbeatEngine() {
		if (started.compareAndSet(false, true)) {
			DrariRoLog.get(getId()).i("DrariRoShortHeartbeatStrategy", "short connection start heartbeat engine.");
			DrariRoAlarmUtils.registerAlarmReceiveListener(alarmListener);
			// resetDeadTimer acts only once started is true, so this call comes after the flag is
			// set; lastResetTime is 0 on a first start, so the throttle lets it through.
			resetDeadTimer();
		}
	}

	@Override
	public void stopHeartbeatEngine() {
		if (started.compareAndSet(true, false)) {
			DrariRoLog.get(getId()).i("DrariRoShortHeartbeatStrategy", "short connection stop heartbeat engine.");
			DrariRoAlarmUtils.unregisterAlarmReceiveListener(alarmListener);
			DrariRoAlarmUtils.stop(getAlarmId());
			// A start right after this stop arms the timer again despite the throttle.
			lastResetTime.set(0);
		}
	}

	public final int getAlarmId() {
		// The listener compares incoming request codes against this id, so each client id has its
		// own alarm.
		return getId() + 101;
	}

	public final DrariRoAlarmUtils.AlarmReceiveListener alarmListener = new DrariRoAlarmUtils.AlarmReceiveListener() {
		@Override
		public void onAlarm(long triggerAtTime, int requestCode, PendingIntent operation) {
			// The alarm id is delivered as the request code; alarms belonging to other ids are
			// ignored.
			if (requestCode != getAlarmId())
				return;

			// Reached only for this strategy's own alarm, meaning no reset came within
			// shortKeepAlive.
			notifyHeartbeatDead();
		}
	};

}
