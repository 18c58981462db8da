/*
 * Runs once each time it is scheduled. It first releases its slot in the scheduler, so the
 * scheduler stops reporting busy, and then builds and sends a fresh ad request.
 */
package com.miterix.api.ads;

/**
 * Asks the view for a fresh ad.
 */
class MiterixRefreshTask implements Runnable {

	private final MiterixAdView view;
	private final MiterixAdViewScheduler scheduler;

	MiterixRefreshTask(MiterixAdView view, MiterixAdViewScheduler scheduler) {
		this.view = view;
		this.scheduler = scheduler;
	}

	@Override
	public void run() {
		scheduler.taskStarted(this);
		view.createAdRequest();
		view.requestAd();
	}
}
