/*
 * Small static helpers for converting between dp and pixels, checking the API level, reading the
 * screen state and checking permissions.
 */
package com.miterix.api.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

final class MiterixUtils {

	private MiterixUtils() {
	}

	/**
	 * The result is rounded to the nearest pixel. At density 1.5, 320 dp gives 480 px, and 5 dp
	 * gives 7.5, which rounds to 8.
	 */
	static int convertDpToPixel(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	static int convertPixelToDp(Context context, int px) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	static boolean isKitKatUp() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	@SuppressWarnings("deprecation")
	static boolean isScreenOn(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A missing PowerManager counts as the screen being off.
		return powerManager != null && powerManager.isScreenOn();
	}

	static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
