/*
 * Drives the SDK's full-screen activity through Robolectric, with the WebView replaced by a
 * Rhino-backed shadow that runs the page's scripts. Each test triggers an ad action, takes the
 * intent the SDK started from the test activity's shadow, and builds that activity from it. The
 * tests then feed the WebView client page-finished events and URL loads, or run scripts, and check
 * the activity's finishing state, the SDK's logged callbacks and the requests the test server saw.
 * The main looper must be idled after each step because the SDK posts its work there.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Interstitials, click-through, expand to a URL and HTML5 video, through MiterixFullScreenView. */
public class FullScreenTest extends AdTestCase {

	/** Starts the activity the SDK asked for, as the system would. */
	private MiterixFullScreenView startFullScreen() {
		// Takes the intent off the shadow's started-activity queue, so each call consumes one
		// start request and a second call needs a second start.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MiterixFullScreenView.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the activity has already built its views and
		// begun loading when this returns.
		return Robolectric.buildActivity(MiterixFullScreenView.class, intent).setup().get();
	}

	private static MiterixAdView adViewIn(MiterixFullScreenView fullScreen) {
		// Reads the static container's first child rather than anything on the given instance, so
		// it returns whatever ad view the last created full-screen activity put there.
		return (MiterixAdView) MiterixFullScreenView.mWebViewContainer.getChildAt(0);
	}

	@Test
	public void interstitialLoadsInTheFullScreenViewAndSkipClosesIt() {
		MiterixAd.displayInterstitialAd(activity, "app-7");
		MiterixFullScreenView fullScreen = startFullScreen();
		MiterixAdView view = adViewIn(fullScreen);
		RhinoWebView page = page(view);
		// The SDK loads the ad HTML asynchronously, so wait until a loadDataWithBaseURL call has
		// reached the shadow.
		idleUntil(() -> page.getLastLoadDataWithBaseURL() != null);
		// A stub video player whose getState always answers 'IDLE' and whose addListener calls the
		// listener at once with 0, so every call the SDK makes on it is recorded in calls.
		page.eval("var calls = []; var iaVideoPlayer = { getState: function() { return 'IDLE'; },"
				+ " addListener: function(event, listener) { calls.push('listen ' + event); listener(0); },"
				+ " removeListener: function(event) { calls.push('unlisten ' + event); },"
				+ " setPlayPause: function() { calls.push('pause'); }, setPlay: function() { calls.push('play'); } };");
		// Rhino has no page lifecycle, so the page-finished event the SDK reacts to is fired by
		// hand with the base URL it loaded.
		page.getWebViewClient().onPageFinished(view, page.getLastLoadDataWithBaseURL().baseUrl);
		shadowOf(Looper.getMainLooper()).idle();

		// The fullscreen request must have been made exactly once for this app id.
		assertTrue(served("GET /ads/clientRequestWVFullScreenTouch?po=559&aid=app-7&").size() == 1);
		assertTrue(page.getLastLoadDataWithBaseURL().data.startsWith(MiterixScripts.interstitialHtmlOpenTags));
		assertTrue(logged("onIaInterstitialAdLoaded"));
		// Because the stub fires the time listener immediately, the SDK's sequence shows up in
		// order: listen, pause, play, then remove the listener.
		assertEquals("listen time,pause,play,unlisten time", page.eval("calls.join()"));
		// the player said it is idle: the next finish taps it to play
		List<Integer> touches = new ArrayList<>();
		// The listener records each touch action the view receives, which is how the synthetic tap
		// is observed.
		view.setOnTouchListener((v, event) -> touches.add(event.getAction()));
		page.getWebViewClient().onPageFinished(view, page.getLastLoadDataWithBaseURL().baseUrl);
		shadowOf(Looper.getMainLooper()).idle();
		// One tap is a down followed by an up, as a real finger would produce.
		assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);

		// The finished-loading URL must be swallowed without closing the activity; only the skip
		// URL on the next line ends it.
		page.getWebViewClient().shouldOverrideUrlLoading(view, "iaadfinishedloading://");
		assertFalse(fullScreen.isFinishing());
		page.getWebViewClient().shouldOverrideUrlLoading(view, "http://skip.miterix.example/miterix-skip");
		assertTrue(fullScreen.isFinishing());
		assertTrue(logged("onIaDismissScreen"));
	}

	@Test
	public void interstitialWithAnInvalidAnswerFailsAndCloses() {
		// An empty app id makes the request fail, which must both report the failure and close the
		// full-screen activity.
		MiterixAd.displayInterstitialAd(activity, "");
		MiterixFullScreenView fullScreen = startFullScreen();
		loadAndFinish(adViewIn(fullScreen));
		assertTrue(logged("onIaFailedToLoadInterstitialAd"));
		assertTrue(fullScreen.isFinishing());
	}

	@Test
	public void clickOpensThePageInTheBrowserActivityAndFiresClicked() {
		MiterixAdView view = viewOf(addAd(MiterixAd.IaAdType.Banner));
		// Base URL of the local test server, read from a system property.
		String url = System.getProperty("miterix.server") + "page/click?aid=app-7";
		// The click URL goes through shouldOverrideUrlLoading, which is where the SDK intercepts
		// navigation away from the ad.
		loadAndFinish(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		assertTrue(logged("onIaAdClicked"));
		// The click opens a new activity rather than closing the one holding the banner.
		assertFalse(activity.isFinishing());

		MiterixFullScreenView browser = startFullScreen();
		// In browser mode the container holds a plain WebView loading the clicked URL, not an ad
		// view.
		WebView page = (WebView) MiterixFullScreenView.mWebViewContainer.getChildAt(0);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void clickGoesToAnExternalViewerWhereTheActivityCannotStart() {
		MiterixAdView view = viewOf(addAd(MiterixAd.IaAdType.Banner));
		String url = System.getProperty("miterix.server") + "page/click";
		// Removing the full-screen activity and turning on activity checking makes starting it
		// fail, which forces the SDK down its fallback path.
		shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, MiterixFullScreenView.class));
		shadowOf(activity.getApplication()).checkActivities(true);
		// A resolvable ACTION_VIEW handler for the URL, so the fallback intent can be matched by
		// the package manager.
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.browser";
		viewer.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), viewer);

		loadAndFinish(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		// The started intent is the generic view intent for the URL, not the SDK's own activity.
		Intent external = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(url, external.getDataString());
		assertTrue(logged("onIaAdClicked"));
	}

	@Test
	public void expandToAUrlLoadsItsPageExpandedAndCloseEndsTheActivity() {
		MiterixAdView banner = viewOf(addAd(MiterixAd.IaAdType.Banner));
		RhinoWebView bannerPage = loadAndFinish(banner);
		// An MRAID expand with a URL makes the banner ask for a full-screen activity; idling lets
		// the bridge call run.
		bannerPage.eval("mraid.expand('" + System.getProperty("miterix.server") + "page/expanded')");
		shadowOf(Looper.getMainLooper()).idle();

		MiterixFullScreenView fullScreen = startFullScreen();
		MiterixAdView view = adViewIn(fullScreen);
		RhinoWebView page = loadAndFinish(view);
		// The expanded view fetches the page itself from the server, exactly once.
		assertEquals(1, served("GET /page/expanded").size());
		// The test server echoes the requested path in an h1, so this proves the fetched body was
		// what got loaded.
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<h1>/page/expanded</h1>"));
		assertEquals("expanded", page.eval("mraid.getState()"));

		// Closing from inside the expanded page must end the activity and report the expand as
		// closed.
		page.eval("mraid.close()");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fullScreen.isFinishing());
		assertTrue(logged("onIaAdExpandClosed"));
	}

	@Test
	public void html5VideoOpensFullScreenAndClosesByItsControlOrTheBridge() {
		MiterixAd ad = addAd(MiterixAd.IaAdType.Banner);
		MiterixAdView view = viewOf(ad);
		RhinoWebView page = loadAndFinish(view);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Single-element array so the lambda can flip a flag the test can read.
		boolean[] hidden = new boolean[1];

		FrameLayout video = videoLayer();
		// Hands the chrome client the video layer as a real WebView would when a page video goes
		// full screen.
		page.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		shadowOf(Looper.getMainLooper()).idle();
		// The SDK adds its own layer as the content view's last child, with the video at index 0
		// and a close control at index 1.
		FrameLayout layer = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
		assertSame(video, layer.getChildAt(0));
		// The ad view is hidden while the video covers the screen.
		assertEquals(View.GONE, view.getVisibility());
		// Tapping the close control must run the WebView's hide callback, show the ad again and
		// remove the layer, leaving one child.
		layer.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hidden[0]);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(1, content.getChildCount());

		hidden[0] = false;
		page.getWebChromeClient().onShowCustomView(videoLayer(), () -> hidden[0] = true);
		// The second way to close: the page calls the general bridge instead of the user tapping.
		page.eval("GeneralControllerBridge.closeHTML5VideoFullScreen()");
		// Idling for a second of clock time lets posted and delayed work from the bridge call run
		// before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(hidden[0]);
		assertEquals(1, content.getChildCount());
	}

	/** The full-screen video layer a WebView hands its chrome client: a frame with the focused video in it. */
	private FrameLayout videoLayer() {
		FrameLayout frame = new FrameLayout(activity);
		VideoView video = new VideoView(activity);
		// In touch mode a view only takes focus if it is focusable in touch mode, so without this
		// requestFocus below would have no effect.
		video.setFocusableInTouchMode(true);
		frame.addView(video);
		// The video view holds focus, as the view a WebView passes for its full-screen video does.
		video.requestFocus();
		return frame;
	}
}
