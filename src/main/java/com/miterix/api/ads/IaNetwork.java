/*
 * Maps the active connection to an ORMMA network word: offline when there is none or it is not
 * connected, cell for a mobile type, and wifi for any other type.
 */
package com.miterix.api.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The ORMMA network word of the active connection.
 */
final class IaNetwork {

	private IaNetwork() {
	}

	@SuppressWarnings("deprecation")
	static String getNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "offline";
		}
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? "cell" : "wifi";
	}
}
