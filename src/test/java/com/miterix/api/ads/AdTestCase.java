package com.miterix.api.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test in an app's Activity, against the stand-in ad server (stubs/AdServer.java)
 * started once on a free port of this machine, with miterix.server pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public abstract class AdTestCase {

	private static final List<String> served = new CopyOnWriteArrayList<>();
	private static boolean started;
	private int firstServed;
	protected Activity activity;

	@Before
	public void startServerAndActivity() throws IOException {
		startServer();
		firstServed = served.size();
		// a new app process: the view's ids and location, which it keeps in static fields, are not known yet
		ReflectionHelpers.setStaticField(MiterixAdView.class, "clientID", "-1");
		ReflectionHelpers.setStaticField(MiterixAdView.class, "clientUniqueID", "-1");
		ReflectionHelpers.setStaticField(MiterixAdView.class, "coordinates", null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		showWindow(activity);
	}

	private static synchronized void startServer() throws IOException {
		if (started) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process server = new ProcessBuilder(java, "stubs/AdServer.java", "0").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String first = out.readLine();
		if (first == null || !first.startsWith("listening on ")) {
			throw new IOException("the stand-in server did not start: " + first);
		}
		System.setProperty("miterix.server", "http://127.0.0.1:" + first.substring("listening on ".length()) + "/");
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) {
					served.add(line);
				}
			} catch (IOException e) {
				// the server stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		started = true;
	}

	/** Does the window manager's part that Robolectric leaves out: the activity's window becomes visible. */
	static void showWindow(Activity activity) {
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The requests the stand-in served during this test that contain the text. */
	List<String> served(String text) {
		return served.subList(firstServed, served.size()).stream().filter(line -> line.contains(text)).collect(Collectors.toList());
	}

	/** Runs the main looper until the condition holds, while the SDK's threads do their work. */
	static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Puts an ad in the app's layout, as an app does. */
	MiterixAd addAd(MiterixAd.IaAdType type) {
		MiterixAd ad = new MiterixAd(activity, "app-7", type, 30);
		FrameLayout layout = new FrameLayout(activity);
		layout.addView(ad);
		activity.setContentView(layout);
		return ad;
	}

	static MiterixAdView viewOf(MiterixAd ad) {
		return (MiterixAdView) ad.getChildAt(0);
	}

	static RhinoWebView page(MiterixAdView view) {
		return Shadow.extract(view);
	}

	/** Waits for the ad page to reach the view, then plays the WebView's part: the page finishes loading. */
	static RhinoWebView loadAndFinish(MiterixAdView view) {
		RhinoWebView page = page(view);
		idleUntil(() -> page.getLastLoadDataWithBaseURL() != null);
		page.getWebViewClient().onPageFinished(view, page.getLastLoadDataWithBaseURL().baseUrl);
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	static boolean logged(String text) {
		return ShadowLog.getLogsForTag("MiterixAd").stream().anyMatch(log -> log.msg.contains(text));
	}
}
