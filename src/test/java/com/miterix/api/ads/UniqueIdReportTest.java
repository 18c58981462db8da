/*
 * Tests how the ad SDK reports client ids to the report endpoint and what it does with the answer.
 * Each test loads ads through the AdTestCase helpers, then checks the request lines that `served`
 * returns. It also checks what the SDK saved in the activity's files and shared preferences.
 * Together they cover the first report, skipping a report within a day, a failed report and the
 * order of threads at startup.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
public class UniqueIdReportTest extends AdTestCase {

	/**
	 * Each served line is the method, the URI, then a space and the form body, so this prefix
	 * picks out report posts only.
	 */
	private static final String REPORT = "POST /register/reportUniqueIds ";

	private SharedPreferences preferences(String name) {
		return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void idsAreReportedOnFirstRunSavedSentWithRequestsAndReportedAgainAfter24Hours() throws Exception {
		loadAndFinish(viewOf(addAd(MiterixAd.IaAdType.Banner)));
		String report = served(REPORT).get(0);
		// On first run no cuid is saved yet, so -1 goes out with install=true; asha and amd appear
		// together or not at all.
		assertTrue(report, report.matches(REPORT + "v=2\\.1\\.0-Android-4\\.0\\.3\\.7&cn=app-7(&asha=[0-9a-f]{40}&amd=[0-9a-f]{32})?&cuid=-1&install=true"));

		// With no cid in the form, the server answers with the absolute hashCode of cn, so this is
		// the cid the SDK should save.
		String cid = String.valueOf(Math.abs("app-7".hashCode()));
		String cuid = preferences("iaCuidSettings").getString("cuid", "-1");
		assertEquals(cid, new String(Files.readAllBytes(new File(activity.getFilesDir(), "ClientIDFile").toPath())));
		assertEquals(cuid, new String(Files.readAllBytes(new File(activity.getFilesDir(), "ClientUniqueIDFile").toPath())));
		assertTrue(preferences("iaInstallSettings").getBoolean("com.miterix.api.ads install", false));
		assertTrue(served("clientRequestWVBannerOnly").get(0).contains("&cid=" + cid + "&cuid=" + cuid + "&"));

		loadAndFinish(viewOf(addAd(MiterixAd.IaAdType.Banner)));
		// A second load within the day must not post a second report.
		assertEquals(1, served(REPORT).size());

		// the last report was a day and an hour ago
		File lastReport = new File(activity.getFilesDir(), "LastIdsReportedTimeFile");
		// The SDK reads this file as a decimal count of milliseconds, so backdating it makes the
		// next load due to report.
		Files.write(lastReport.toPath(), String.valueOf(System.currentTimeMillis() - Duration.ofHours(25).toMillis()).getBytes());
		loadAndFinish(viewOf(addAd(MiterixAd.IaAdType.Banner)));
		assertEquals(2, served(REPORT).size());
		assertTrue(served(REPORT).get(1), served(REPORT).get(1).endsWith("&cid=" + cid + "&cuid=" + cuid));
	}

	@Test
	public void aReportThatIsNotOkSavesNoIds() {
		// An empty app id makes the server answer "Invalid Input". In that case no ids are saved,
		// and the ad then fails.
		loadAndFinish(viewOf(new MiterixAd(activity, "", MiterixAd.IaAdType.Banner, 30) {
			{
				// Attaching the ad as the content view starts its load.
				activity.setContentView(this);
			}
		}));
		assertTrue(served(REPORT).get(0).contains("&cn=&"));
		assertFalse(new File(activity.getFilesDir(), "ClientIDFile").exists());
		assertEquals("-1", preferences("iaCuidSettings").getString("cuid", "-1"));
		assertFalse(served("clientRequestWVBannerOnly").get(0).contains("&cid="));
		assertTrue(logged("onIaAdFailed"));
	}

	@Test
	public void anAppThatTargetsAndroid7OrLaterReportsAndKeepsItsIds() {
		// Android 7 refuses world-writable preferences to the apps that target it
		activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		loadAndFinish(viewOf(addAd(MiterixAd.IaAdType.Banner)));
		assertTrue(preferences("iaInstallSettings").getBoolean("com.miterix.api.ads install", false));
		assertFalse(preferences("iaCuidSettings").getString("cuid", "-1").equals("-1"));
	}

	@Test
	public void aReportThatEndsBeforeTheViewWaitsForItDoesNotHoldUpTheAd() {
		final CountDownLatch reported = new CountDownLatch(1);
		// postData blocks for up to a second until notifySync has run. This makes the report
		// signal before the view starts to wait.
		MiterixAdView view = new MiterixAdView(activity, "app-7", MiterixAd.IaAdType.Banner, 30, "", "", (byte) 0, MiterixAd.IaAdAlignment.CENTER) {
			@Override
			protected void postData() {
				super.postData();
				try {
					// the report thread gets to its end before the view waits for it
					reported.await(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Wrapping the interrupt as an AssertionError makes the test fail.
					throw new AssertionError(e);
				}
			}

			@Override
			protected void notifySync() {
				super.notifySync();
				reported.countDown();
			}
		};
		FrameLayout layout = new FrameLayout(activity);
		layout.addView(view);
		activity.setContentView(layout);
		long start = System.currentTimeMillis();
		idleUntil(() -> !served("clientRequestWVBannerOnly").isEmpty());
		// A view stuck waiting for a signal it already missed would blow this five-second limit.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertTrue(served("clientRequestWVBannerOnly").get(0).contains("&cid="));
	}
}
