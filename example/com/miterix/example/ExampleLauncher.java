package com.miterix.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts ExampleActivity on Robolectric, the Android host here, against the ad server that
 * miterix.server names, and prints what reached the banner's WebView and the SDK's log lines.
 * Robolectric's WebView runs no JavaScript, so the page's scripts do not run here.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void launch() throws InterruptedException {
		ShadowLog.stream = System.out;
		System.out.println("ad server: " + System.getProperty("miterix.server"));
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		// the window manager's part, which Robolectric leaves out: the window is shown, then gets the focus
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		controller.windowFocusChanged(true);

		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView adView = (WebView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
		ShadowWebView web = shadowOf(adView);
		for (int i = 0; i < 500 && web.getLastLoadDataWithBaseURL() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		if (web.getLastLoadDataWithBaseURL() == null) {
			throw new AssertionError("no ad reached the WebView");
		}
		System.out.println("request: " + web.getLastLoadDataWithBaseURL().baseUrl);
		System.out.println("page:\n" + web.getLastLoadDataWithBaseURL().data);
	}
}
