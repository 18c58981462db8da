/*
 * Exercises the ad's MRAID and ORMMA JavaScript calls against a loaded banner, with Rhino running
 * the SDK's scripts and calling the view's real bridge objects. Before each test a banner is added
 * and loaded, and JavaScript listeners collect state changes and errors into a page array named
 * events. Every script runs through js(), which evaluates it and then idles the main looper so the
 * bridge's posted work finishes before the test checks views, intents, storage or the recorded
 * events. The checks cover expand, resize, show and hide, orientation, calendar, video, picture
 * saving and the size getters.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

/** The ad's MRAID and ORMMA calls, run through the scripts and the real bridges. */
public class MraidTest extends AdTestCase {

	/**
	 * Set fresh for each test by loadBanner, so tests share no state.
	 */
	private MiterixAd ad;
	private MiterixAdView view;
	private RhinoWebView page;

	@Before
	public void loadBanner() {
		ad = addAd(MiterixAd.IaAdType.Banner);
		view = viewOf(ad);
		page = loadAndFinish(view);
		// error listeners get the message and the action, and the action is what gets recorded,
		// e.g. 'error resize'.
		js("var events = []; mraid.addEventListener('stateChange', function(state) { events.push(state); });"
				+ "mraid.addEventListener('error', function(message, action) { events.push('error ' + action); });");
	}

	/** Runs the ad's code, then lets the view carry out what it asked for. */
	private Object js(String script) {
		Object result = page.eval(script);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private String events() {
		// Joins the page's recorded events into one comma-separated string, e.g.
		// "default,expanded,default".
		return (String) js("events.join()");
	}

	@Test
	public void expandInPlaceFillsTheContentWithACloseControlAndCloseReturnsTheAd() {
		js("mraid.expand()");
		ViewGroup content = activity.findViewById(android.R.id.content);
		// An in-place expand wraps the ad view in a container placed directly in the activity's
		// content view.
		assertSame(content, view.getParent().getParent());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		// The close control is added in a later posted step, so wait for the view to gain a child.
		idleUntil(() -> view.getChildCount() > 0);
		assertTrue(((ViewGroup) view.getChildAt(0)).getChildAt(0) instanceof Button);
		assertTrue(logged("onIaAdExpand"));

		// The back key closes the expansion just as the close control would.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(ad, view.getParent());
		// Drops any "default," entries and a leading comma, so "default,expanded,default" becomes
		// "expanded,default" whatever number of default events came first.
		assertEquals("expanded,default", events().replace("default,", "").replaceFirst("^,", ""));
		assertEquals("default", js("mraid.getState()"));
		assertTrue(logged("onIaAdExpandClosed"));
	}

	@Test
	public void expandToAUrlStartsTheFullScreenViewWithIt() {
		String url = System.getProperty("miterix.server") + "page/expanded";
		// useCustomClose(true) must arrive in the intent as the BUTTON extra, next to EXPANDED and
		// the URL.
		js("mraid.useCustomClose(true); mraid.expand('" + url + "')");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MiterixFullScreenView.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("EXPANDED", false));
		assertTrue(started.getBooleanExtra("BUTTON", false));
		assertEquals(url, started.getStringExtra("URL"));
	}

	@Test
	public void resizeMovesTheAdToALayerAtTheOffsetWithTheCloseRegionAndCloseRestoresIt() {
		int[] location = new int[2];
		// Screen position before resizing, which the resize offsets are measured from.
		view.getLocationOnScreen(location);
		js("mraid.setResizeProperties({ width: 300, height: 250, offsetX: 10, offsetY: 20, customClosePosition: 'bottom-left' });"
				+ "mraid.resize()");
		RelativeLayout layer = (RelativeLayout) view.getParent();
		assertSame(activity.findViewById(android.R.id.content), layer.getParent());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// The margins are the old screen position plus the offsets, e.g. a view at (0, 48) gives
		// margins (10, 68).
		assertEquals(location[0] + 10, params.leftMargin);
		assertEquals(location[1] + 20, params.topMargin);
		// The close region is the layer's second child, and customClosePosition 'bottom-left'
		// becomes these parent-alignment rules.
		View region = layer.getChildAt(1);
		int[] rules = ((RelativeLayout.LayoutParams) region.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
		assertEquals("resized", js("mraid.getState()"));

		// the user taps the middle of the close region, which lies at the layer's bottom-left
		assertTrue(region.getTop() > 0);
		// Events dispatched straight to the region use its own coordinates, so (25, 25) is
		// measured from its top-left corner.
		region.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 25, 25, 0));
		region.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 25, 25, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// After the close the view is back in the ad container and the state is default again.
		assertSame(ad, view.getParent());
		assertEquals("default", js("mraid.getState()"));
		assertTrue(logged("onIaAdResizeClosed"));
	}

	@Test
	public void resizeOffScreenIsKeptOnScreenUnlessAllowed() {
		// The offset pushes the ad far past the right edge, and allowOffscreen false makes the
		// view pull it back.
		js("mraid.setResizeProperties({ width: 100, height: 50, offsetX: 100000, offsetY: 0, allowOffscreen: false }); mraid.resize()");
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// Clamped so the right edge meets the screen edge: screen width minus the ad's 100 width.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() - 100, params.leftMargin);
	}

	@Test
	public void resizeWithoutPropertiesAndResizeWhileExpandedRaiseErrorsTheAdHears() {
		// Resizing before any resize properties are set is an error, and both the ormma and mraid
		// error listeners hear it, ormma first.
		js("ormma.addEventListener('error', function(message, action) { events.push('ormma ' + action); }); mraid.resize()");
		assertEquals("ormma resize,error resize", events());
		// The failed resize must not move the view into a resize layer.
		assertFalse(view.getParent() instanceof RelativeLayout && view.getParent() != ad);

		js("mraid.expand()");
		// The events array is reset so only errors from this resize are counted; resizing while
		// expanded must also be refused.
		js("events = []; mraid.resize()");
		assertEquals("error resize", events());
	}

	@Test
	public void ormmaResizeSetsTheSizeAndHideShowToggleTheView() {
		// ormma.resize sets the layout size directly, with no resize layer.
		js("var sizes = []; ormma.addEventListener('stateChange', function(state) { sizes.push(state); }); ormma.resize(200, 100)");
		assertEquals(200, view.getLayoutParams().width);
		assertEquals(100, view.getLayoutParams().height);
		assertEquals("resized", js("ormma.getState()"));

		js("ormma.hide()");
		// hide uses INVISIBLE, not GONE, so the view keeps its place in the layout.
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertEquals("hidden", js("ormma.getState()"));
		js("ormma.show()");
		assertEquals(View.VISIBLE, view.getVisibility());
		// Each ormma state change reached the listener in order: resized, hidden, then default on
		// show.
		assertEquals("resized,hidden,default", js("sizes.join()"));
	}

	@Test
	public void orientationIsForcedOrLockedToTheCurrentOne() {
		// forceOrientation maps straight onto the activity's requested orientation.
		js("mraid.setOrientationProperties({ forceOrientation: 'landscape' })");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// With orientation changes disallowed and none forced, the view locks to the current
		// orientation, portrait in this test setup.
		js("mraid.setOrientationProperties({ allowOrientationChange: false })");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(false, js("mraid.getOrientationProperties().allowOrientationChange"));
	}

	private void installActivityFor(Intent intent) {
		// A resolvable handler, so the package manager finds an activity for intents matching this
		// one and the SDK can start them.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.handler";
		info.activityInfo.name = "Handler";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void calendarEventStartsAnInsertIntentWithItsDetails() {
		installActivityFor(new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event"));
		// Offsets are given with a colon here; the two times are 2.5 hours apart, and the expected
		// begin and end differ by 9,000,000 ms.
		js("mraid.createCalendarEvent({ summary: 'Sale', description: 'Winter sale', location: 'Main St',"
				+ " start: '2026-12-24T10:00-05:00', end: '2026-12-24T12:30-05:00',"
				+ " recurrence: { frequency: 'weekly', expires: '2027-01-31T10:00-05:00' } })");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(1798124400000L, intent.getLongExtra("beginTime", 0));
		assertEquals(1798133400000L, intent.getLongExtra("endTime", 0));
		assertEquals("Sale", intent.getStringExtra("title"));
		assertEquals("Winter sale", intent.getStringExtra("description"));
		assertEquals("Main St", intent.getStringExtra("eventLocation"));
		// Only the shape of the rule is fixed: weekly, with an UTC UNTIL whose last day digit and
		// time may vary with the conversion.
		assertTrue(intent.getStringExtra("rrule"), intent.getStringExtra("rrule").matches("FREQ=WEEKLY;UNTIL=2027013\\dT\\d{6}Z"));

		// The same times with offsets written without a colon must parse to the same millisecond
		// values.
		js("mraid.createCalendarEvent({ summary: 'Sale', start: '2026-12-24T10:00-0500', end: '2026-12-24T12:30-0500' })");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(1798124400000L, intent.getLongExtra("beginTime", 0));
		assertEquals(1798133400000L, intent.getLongExtra("endTime", 0));
	}

	@Test
	public void playVideoStartsAVideoViewIntent() {
		String url = System.getProperty("miterix.server") + "page/video.mp4";
		// The video intent is only matched if its data and type both agree with this one.
		installActivityFor(new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(url), "video/*"));
		js("mraid.playVideo('" + url + "')");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("video/*", intent.getType());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void storePictureSavesThePngUnderDcimAndAddsItToTheMediaStore() {
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		js("mraid.storePicture('" + System.getProperty("miterix.server") + "image.png?w=4&h=4')");
		// Without the storage permission nothing is written.
		assertEquals(0, dcim.list().length);

		shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		js("mraid.storePicture('" + System.getProperty("miterix.server") + "image.png?w=4&h=4')");
		// The picture is fetched and saved off the calling step, so wait until the media-store
		// insert shows up.
		idleUntil(() -> !shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
		File[] saved = dcim.listFiles();
		assertEquals(1, saved.length);
		// Saved files are named Ad_ followed by digits and must not be empty.
		assertTrue(saved[0].getName().matches("Ad_\\d+\\.png") && saved[0].length() > 0);
		ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
		assertEquals(Media.EXTERNAL_CONTENT_URI, insert.getUri());
		// The insert points the media store at the saved file's absolute path.
		assertEquals(saved[0].getAbsolutePath(), insert.getContentValues().getAsString(Media.DATA));
	}

	@Test
	public void gettersGiveTheValuesTheViewPushedInDp() {
		// The view reports sizes in dp, so the screen width in pixels is converted before
		// comparing.
		int widthDp = MiterixUtils.convertPixelToDp(activity, activity.getWindowManager().getDefaultDisplay().getWidth());
		assertEquals(widthDp, ((Number) js("mraid.getScreenSize().width")).intValue());
		assertEquals(widthDp, ((Number) js("mraid.getMaxSize().width")).intValue());
		assertEquals(MiterixUtils.convertPixelToDp(activity, view.getWidth()), ((Number) js("mraid.getCurrentPosition().width")).intValue());
		// The default position is only checked to have been pushed at all.
		assertNotNull(js("mraid.getDefaultPosition().x"));
	}
}
