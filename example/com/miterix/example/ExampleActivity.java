package com.miterix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miterix.api.ads.MiterixAd;

/**
 * An app's screen as an app writes it: a banner ad in its layout, and a button that shows an interstitial.
 */
public class ExampleActivity extends Activity {

	static final String APP_ID = "example-app";

	private MiterixAd banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		Button interstitial = new Button(this);
		interstitial.setText("Show interstitial");
		interstitial.setOnClickListener(view -> MiterixAd.displayInterstitialAd(this, APP_ID));
		layout.addView(interstitial);

		banner = new MiterixAd(this, APP_ID, MiterixAd.IaAdType.Banner, 30);
		layout.addView(banner);
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		banner.cleanUp();
		super.onDestroy();
	}
}
