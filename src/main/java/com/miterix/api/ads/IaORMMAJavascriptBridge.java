package com.miterix.api.ads;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The ORMMA bridge (ORMMAUtilityControllerBridge, ORMMADisplayControllerBridge, ORMMAXControllerBridge):
 * open, expand and close as MRAID has them, and ORMMA's own hide, show and resize.
 */
class IaORMMAJavascriptBridge extends IaJavascriptBridge {

	IaORMMAJavascriptBridge(MiterixAdView adView, Context context, int screenWidth, int screenHeight) {
		super(adView, context, screenWidth, screenHeight);
	}

	@JavascriptInterface
	public void hide() {
		onView(() -> adView.hide());
	}

	@JavascriptInterface
	public void show() {
		onView(() -> adView.show());
	}

	@JavascriptInterface
	public void resize(final int width, final int height) {
		onView(() -> adView.resize(width, height));
	}
}
