/*
 * Checks the banner's automatic refresh by moving the main looper's clock forward and counting the
 * banner requests the test server saw. Refresh runs on the main looper, stops while the window
 * lacks focus, resumes when focus returns, and ends for good after cleanUp. A second test checks
 * how requested refresh intervals are mapped.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class RefreshTest extends AdTestCase {

	private static final String BANNER_REQUEST = "GET /ads/clientRequestWVBannerOnly";

	private void waitSeconds(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void nextAdIsRequestedAfterTheIntervalPausedWithoutFocusAndCancelledByCleanUp() {
		MiterixAd ad = addAd(MiterixAd.IaAdType.Banner);
		MiterixAdView view = viewOf(ad);
		RhinoWebView page = loadAndFinish(view);
		String first = page.getLastLoadDataWithBaseURL().baseUrl;

		// At 29 seconds only the first request has gone out; the next is due at 30.
		waitSeconds(29);
		assertEquals(1, served(BANNER_REQUEST).size());
		waitSeconds(1);
		idleUntil(() -> served(BANNER_REQUEST).size() == 2 && !page.getLastLoadDataWithBaseURL().baseUrl.equals(first));
		String second = served(BANNER_REQUEST).get(1);
		// Each request carries its own t parameter, so the compared tails must differ.
		assertNotEquals(first.substring(first.indexOf("&t=")), second.substring(second.indexOf("&t=")));
		page.getWebViewClient().onPageFinished(view, page.getLastLoadDataWithBaseURL().baseUrl);

		activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
		// Without window focus no new request is made even after two minutes.
		waitSeconds(120);
		assertEquals(2, served(BANNER_REQUEST).size());
		activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		waitSeconds(1);
		idleUntil(() -> served(BANNER_REQUEST).size() == 3);

		ad.cleanUp();
		// After cleanUp, regaining focus no longer restarts the refresh.
		activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
		activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		waitSeconds(120);
		assertEquals(3, served(BANNER_REQUEST).size());
	}

	@Test
	public void intervalIsKeptWithinItsBoundsAndMinus22Pauses() {
		// Pairs of requested and expected interval: zero or negatives give 60, 5 is raised to 15,
		// 301 is capped at 300, and -22 gives 0, which pauses refresh.
		int[][] intervals = { { 0, 60 }, { -5, 60 }, { 5, 15 }, { 30, 30 }, { 301, 300 }, { -22, 0 } };
		for (int[] interval : intervals) {
			MiterixAd ad = new MiterixAd(activity, "app-7", MiterixAd.IaAdType.Banner, interval[0]);
			assertEquals("refresh " + interval[0], interval[1], viewOf(ad).getRefreshInterval());
		}
		MiterixAdView interstitial = new MiterixAdView(activity, "app-7", MiterixAd.IaAdType.Interstitial, 30, "", "", (byte) 0,
				MiterixAd.IaAdAlignment.CENTER);
		// An interstitial never refreshes, whatever interval it was given.
		assertEquals(0, interstitial.getRefreshInterval());
	}
}
