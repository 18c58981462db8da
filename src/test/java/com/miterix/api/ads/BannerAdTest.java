/*
 * Checks the full round trip of a banner and a text ad: the request line each sends, the page the
 * view builds around the served ad, the logged event, the sizes set on the views, and the MRAID
 * state the page's scripts see. The last test checks that a banner added in onCreate sends nothing
 * until its window is both shown and focused.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BannerAdTest extends AdTestCase {

	@Test
	public void bannerIsRequestedWrappedLoadedAndSized() {
		RhinoWebView.webContentsDebugging = null;
		MiterixAd ad = addAd(MiterixAd.IaAdType.Banner);
		MiterixAdView view = viewOf(ad);
		RhinoWebView page = loadAndFinish(view);

		String request = served("clientRequestWVBannerOnly").get(0);
		// The pattern pins the parameter order from po through v, accepts any width, height and
		// time, and allows either listed value for nt and for f.
		assertTrue(request, request.matches("GET /ads/clientRequestWVBannerOnly\\?po=559&aid=app-7&v=2\\.1\\.0-Android-4\\.0\\.3\\.7&w=\\d+&h=\\d+"
				+ ".*&nt=(3G|WIFI)&f=(628|116)&bid=com\\.miterix\\.api\\.ads&t=\\d+"));
		String html = page.getLastLoadDataWithBaseURL().data;
		// The page must start with the plain open tags and the container div, then the four
		// scripts in bridge-before-API order, directly followed by the ad's own meta tag.
		assertTrue(html.startsWith(MiterixScripts.htmlOpenTags + "<div id=\"iaAndroidContainer\">" + MiterixScripts.ormma_bridge
				+ MiterixScripts.ormma_script + MiterixScripts.mraid_bridge + MiterixScripts.mraid_script + "<meta name=\"miterix-ad-type\""));
		assertTrue(html.endsWith("</div>\n" + MiterixScripts.centerCss + MiterixScripts.clearStyleScript + MiterixScripts.htmlCloseTags));

		assertTrue(logged("onIaAdReceived"));
		assertEquals(MiterixUtils.convertDpToPixel(activity, 320), view.getLayoutParams().width);
		assertEquals(MiterixUtils.convertDpToPixel(activity, 50), ad.getLayoutParams().height);
		// The scripts start at state loading with viewable false, so reading default and true here
		// shows that the SDK pushed both changes into the page.
		assertEquals("default", page.eval("mraid.getState()"));
		assertEquals("inline", page.eval("mraid.getPlacementType()"));
		assertEquals(true, page.eval("mraid.isViewable()"));
		// a release build's WebViews stay closed to remote debugging; a debug build's are opened
		assertEquals(null, RhinoWebView.webContentsDebugging);
		// The flag is set only now, after the first banner has loaded, so the second load is the
		// one that must switch debugging on.
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		loadAndFinish(viewOf(addAd(MiterixAd.IaAdType.Banner)));
		assertEquals(true, RhinoWebView.webContentsDebugging);
	}

	@Test
	public void textAdIsRequestedWithItsOwnPageAndPlacement() {
		MiterixAd ad = addAd(MiterixAd.IaAdType.Text);
		RhinoWebView page = loadAndFinish(viewOf(ad));

		String request = served("clientRequestWVTextOnly").get(0);
		assertTrue(request, request.startsWith("GET /ads/clientRequestWVTextOnly?po=600&aid=app-7&"));
		// Unlike the banner request, a text ad's request carries no f parameter.
		assertFalse(request, request.contains("&f="));
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<div id=\"iaAndroidContainer\">"));
		assertTrue(logged("onIaAdReceived"));
		assertEquals(MiterixUtils.convertDpToPixel(activity, 50), viewOf(ad).getLayoutParams().height);
	}

	/** An app that adds its banner in onCreate, before its window is shown. */
	public static class AppActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(new MiterixAd(this, "app-7", MiterixAd.IaAdType.Banner, 30));
		}
	}

	@Test
	public void bannerAddedInOnCreateIsRequestedOnceItsWindowIsShownAndFocused() {
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
		showWindow(app.get());
		// The window is visible but not yet focused, so no banner request may have gone out yet.
		assertTrue(served("clientRequestWVBannerOnly").isEmpty());
		app.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The wait needs exactly one request, so a second request for the same banner would make
		// it time out.
		idleUntil(() -> served("clientRequestWVBannerOnly").size() == 1);
	}
}
