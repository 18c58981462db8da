package com.miterix.api.ads;

import android.util.Log;

/**
 * The SDK's own listener of a view's events: each event is reported in the log,
 * and a full screen is closed only where the listener owns one.
 */
interface IaInternalListener {

	default void closeFullScreen() {
	}

	default void onIaDismissScreen() {
		Log.i("MiterixAd", "onIaDismissScreen");
	}

	default void onIaAdReceived() {
		Log.i("MiterixAd", "onIaAdReceived");
	}

	default void onIaDefaultAdReceived() {
		Log.i("MiterixAd", "onIaDefaultAdReceived");
	}

	default void onIaAdFailed() {
		Log.i("MiterixAd", "onIaAdFailed");
	}

	default void onIaInterstitialAdLoaded() {
		Log.i("MiterixAd", "onIaInterstitialAdLoaded");
	}

	default void onIaDefaultInterstitialAdLoaded() {
		Log.i("MiterixAd", "onIaDefaultInterstitialAdLoaded");
	}

	default void onIaFailedToLoadInterstitialAd() {
		Log.i("MiterixAd", "onIaFailedToLoadInterstitialAd");
	}

	default void onIaAdClicked() {
		Log.i("MiterixAd", "onIaAdClicked");
	}

	default void onIaAdExpand() {
		Log.i("MiterixAd", "onIaAdExpand");
	}

	default void onIaAdExpandClosed() {
		Log.i("MiterixAd", "onIaAdExpandClosed");
	}

	default void onIaAdResize() {
		Log.i("MiterixAd", "onIaAdResize");
	}

	default void onIaAdResizeClosed() {
		Log.i("MiterixAd", "onIaAdResizeClosed");
	}
}
