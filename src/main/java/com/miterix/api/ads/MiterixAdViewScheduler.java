package com.miterix.api.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs one refresh task at a time on the main thread, after the given number of seconds.
 */
class MiterixAdViewScheduler {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MiterixRefreshTask pendingTask;

	synchronized void scheduleTask(MiterixRefreshTask task, int seconds) {
		cancelRefreshTask();
		pendingTask = task;
		handler.postDelayed(task, seconds * 1000L);
	}

	synchronized boolean getIsBusy() {
		return pendingTask != null;
	}

	synchronized void cancelRefreshTask() {
		if (pendingTask != null) {
			handler.removeCallbacks(pendingTask);
			pendingTask = null;
		}
	}

	synchronized void taskStarted(MiterixRefreshTask task) {
		if (pendingTask == task) {
			pendingTask = null;
		}
	}
}
