/*
 * Switches plugins on in a WebView's settings, a deprecated call whose warning is suppressed.
 */
package com.miterix.api.ads;

import android.webkit.WebSettings;

final class IaSettings {

	private IaSettings() {
	}

	@SuppressWarnings("deprecation")
	static void setPlugins(WebSettings settings) {
		settings.setPluginState(WebSettings.PluginState.ON);
	}
}
