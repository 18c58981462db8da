/*
 * Exposes one call from the page, closing an HTML5 video's full screen, to the WebView's
 * JavaScript, and passes it on unchanged to the listener given at construction.
 */
package com.miterix.api.ads;

import android.webkit.JavascriptInterface;

/**
 * The page's GeneralControllerBridge.
 */
class IaGeneralJavascriptBridge {

	interface GeneralJavascriptBridgeInterface {
		void GeneralJSI_closeHTML5VideoFullScreen();
	}

	private final GeneralJavascriptBridgeInterface listener;

	IaGeneralJavascriptBridge(GeneralJavascriptBridgeInterface listener) {
		this.listener = listener;
	}

	@JavascriptInterface
	public void closeHTML5VideoFullScreen() {
		listener.GeneralJSI_closeHTML5VideoFullScreen();
	}
}
