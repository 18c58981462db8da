/*
 * Checks what the SDK puts into its banner and text ad requests, by reading the request lines the
 * test server saw. Targeting setters are called with valid and invalid values; valid ones replace
 * earlier ones, and invalid ones are logged and ignored. Location needs both a provider and the
 * coarse-location permission, and the network type is taken from the active connection.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What goes into the ad request: targeting, size, alignment, location and network. */
public class RequestTest extends AdTestCase {

	@Test
	public void targetingAndSizeReachTheRequestLaterValuesReplaceEarlierAndInvalidOnesAreRefused() {
		MiterixAd banner = new MiterixAd(activity, "app-7", MiterixAd.IaAdType.Banner, 30);
		MiterixAd text = new MiterixAd(activity, "app-7", MiterixAd.IaAdType.Text, 30);
		for (MiterixAd ad : new MiterixAd[] { banner, text }) {
			// Each setter is called several times: the last valid value wins, and each invalid one
			// (age 0 or 130, gender "x" or null, null keywords, height 0) is refused and logged,
			// leaving the value before it.
			ad.setAge(25);
			ad.setAge(40);
			ad.setAge(0);
			ad.setAge(130);
			ad.setGender("m");
			ad.setGender("f");
			ad.setGender("x");
			ad.setGender(null);
			ad.setAdKeywords("running shoes");
			ad.setAdKeywords(null);
			ad.setOptionalAdWidth(320);
			ad.setOptionalAdHeight(100);
			ad.setRequiredAdWidth(300);
			ad.setRequiredAdHeight(250);
			ad.setRequiredAdHeight(0);
		}
		// Alignment shows up as CSS in the loaded page, not as a request parameter.
		banner.setAdAlignment(MiterixAd.IaAdAlignment.TOP_LEFT);
		LinearLayout layout = new LinearLayout(activity);
		layout.addView(banner);
		layout.addView(text);
		activity.setContentView(layout);
		RhinoWebView page = loadAndFinish(viewOf(banner));

		String request = served("clientRequestWVBannerOnly").get(0);
		// Values are URL-encoded, so the space in the keywords becomes %20.
		assertTrue(request, request.contains("&rh=250&rw=300&a=40&g=f&k=running%20shoes&"));
		// The optional sizes were set, yet the request carries neither.
		assertFalse(request, request.contains("&ow=") || request.contains("&oh="));
		assertTrue(logged("You are trying to set invalid age (0<age<120)!"));
		assertTrue(logged("gender should be one of the following"));
		assertTrue(logged("you are trying to set Null keywords"));
		assertTrue(logged("You are trying to set invalid ad height (<0)!"));
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains(MiterixScripts.topLeftCss));
		// The required 250 height is in dp and the view's layout height is that converted to
		// pixels.
		assertEquals(MiterixUtils.convertDpToPixel(activity, 250), viewOf(banner).getLayoutParams().height);

		// The text ad loads on its own, so wait for its request to arrive.
		idleUntil(() -> !served("clientRequestWVTextOnly").isEmpty());
		String textRequest = served("clientRequestWVTextOnly").get(0);
		// The text request carries the same targeting but no required width.
		assertTrue(textRequest, textRequest.contains("&a=40&g=f&k=running%20shoes&") && !textRequest.contains("&rw="));
	}

	@Test
	public void locationIsSentWhereAProviderAndThePermissionExist() {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(32.5);
		location.setLongitude(-117.25);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Every provider is enabled with the same last-known location, so whichever provider the
		// SDK asks gives this position.
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setProviderEnabled(provider, true);
			shadowOf(manager).setLastKnownLocation(provider, location);
		}

		loadAndFinish(viewOf(addAd(MiterixAd.IaAdType.Banner)));
		// Without the permission no location is sent, and the refusal is logged.
		assertFalse(served("clientRequestWVBannerOnly").get(0).contains("&lg="));
		assertTrue(logged("Cannot access user's location."));

		shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
		loadAndFinish(viewOf(addAd(MiterixAd.IaAdType.Banner)));
		// The second ad's request is at index 1 and carries latitude and longitude joined by a
		// comma.
		assertTrue(served("clientRequestWVBannerOnly").get(1).contains("&lg=32.5,-117.25&"));
	}

	@Test
	public void networkIsSentAs3GOnCellAndWifiOtherwise() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A mobile connection is reported as 3G; the Wi-Fi one below as WIFI.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		loadAndFinish(viewOf(addAd(MiterixAd.IaAdType.Banner)));
		assertTrue(served("clientRequestWVBannerOnly").get(0).contains("&nt=3G&"));

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		loadAndFinish(viewOf(addAd(MiterixAd.IaAdType.Banner)));
		assertTrue(served("clientRequestWVBannerOnly").get(1).contains("&nt=WIFI&"));
	}
}
