/*
 * One activity serves three full-screen cases, chosen by the extras of the intent that started it.
 * EXPANDED builds an ad view for the given URL and button flag. BROWSER loads the URL in a plain
 * JavaScript-enabled WebView. Any other intent builds an interstitial ad view from APP_ID. The
 * content fills a RelativeLayout, and each ad view reports back through this activity, whose
 * closeFullScreen finishes it.
 */
package com.miterix.api.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * The SDK's full-screen activity: an interstitial ad, an ad expanded to a URL, or a page the ad opened.
 */
public class MiterixFullScreenView extends Activity implements IaInternalListener {

	static final String APP_ID = "APP_ID";

	/**
	 * This field is static, so it holds only the container of the latest instance and is replaced
	 * on each onCreate.
	 */
	static ViewGroup mWebViewContainer;
	private static boolean isReady;

	static void setReady(boolean ready) {
		isReady = ready;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebViewContainer = new RelativeLayout(this);
		setContentView(mWebViewContainer, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Intent intent = getIntent();
		String url = intent.getStringExtra("URL");
		View content;
		// EXPANDED is checked before BROWSER, so an intent that carries both opens the expanded
		// ad.
		if (intent.getBooleanExtra("EXPANDED", false)) {
			MiterixAdView adView = new MiterixAdView(this, url, intent.getBooleanExtra("BUTTON", false));
			adView.setInternalListener(this);
			content = adView;
		} else if (intent.getBooleanExtra("BROWSER", false)) {
			WebView browser = new WebView(this);
			browser.getSettings().setJavaScriptEnabled(true);
			browser.setWebViewClient(new WebViewClient());
			browser.loadUrl(url);
			content = browser;
		} else {
			setReady(false);
			MiterixAdView adView = new MiterixAdView(this, intent.getStringExtra(APP_ID), MiterixAd.IaAdType.Interstitial,
					0, "", "", (byte) 0, MiterixAd.IaAdAlignment.CENTER);
			adView.setInternalListener(this);
			content = adView;
		}
		mWebViewContainer.addView(content, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void closeFullScreen() {
		finish();
	}
}
