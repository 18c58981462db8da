package com.miterix.api.ads;

import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

/**
 * The ad an app puts in its layout: it holds the ad view, hands the app's targeting on to it
 * and hears its events.
 */
public class MiterixAd extends RelativeLayout implements IaInternalListener {

	public enum IaAdType {
		Banner, Text, Interstitial
	}

	public enum IaAdAlignment {
		TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
	}

	private final MiterixAdView adView;

	/**
	 * @param context the app's Activity
	 */
	public MiterixAd(Context context, String appId, IaAdType adType, int refreshInterval) {
		super(context);
		adView = new MiterixAdView(context, appId, adType, refreshInterval, "", "", (byte) 0, IaAdAlignment.CENTER);
		adView.setInternalListener(this);
		addView(adView, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAge(int age) {
		adView.setAge(age);
	}

	public void setGender(String gender) {
		adView.setGender(gender);
	}

	public void setAdKeywords(String keywords) {
		adView.setAdKeywords(keywords);
	}

	public void setRequiredAdWidth(int width) {
		adView.setRequiredAdWidth(width);
	}

	public void setRequiredAdHeight(int height) {
		adView.setRequiredAdHeight(height);
	}

	public void setOptionalAdWidth(int width) {
		adView.setOptionalAdWidth(width);
	}

	public void setOptionalAdHeight(int height) {
		adView.setOptionalAdHeight(height);
	}

	public void setAdAlignment(IaAdAlignment alignment) {
		adView.setAdAlignment(alignment);
	}

	public void cleanUp() {
		adView.cleanUp();
	}

	/**
	 * Shows a full-screen interstitial ad over the app.
	 */
	public static void displayInterstitialAd(Context context, String appId) {
		Intent intent = new Intent(context, MiterixFullScreenView.class);
		intent.putExtra(MiterixFullScreenView.APP_ID, appId);
		context.startActivity(intent);
	}
}
