/*
 * Links an ad page with its MiterixAdView in both directions. The setters push position and size
 * values into the page by loading a javascript: URL that calls window.mraidbridge.fireChangeEvent.
 * Each @JavascriptInterface method, which the WebView calls off the UI thread, posts its work to
 * the view through onView. JSON arguments are parsed inside the posted task, and a bad one reaches
 * the ad as an MRAID error instead of a view call.
 */
package com.miterix.api.ads;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MRAID bridge: pushes the view's values to window.mraidbridge, and carries the ad's
 * MRAID calls (MRAIDDisplayControllerBridge, MRAIDXControllerBridge) to the view on its UI thread.
 */
class IaJavascriptBridge {

	final MiterixAdView adView;

	IaJavascriptBridge(MiterixAdView adView, Context context, int screenWidth, int screenHeight) {
		this.adView = adView;
	}

	void setDefaultPosition(JSONObject position) {
		fireChangeEvent("defaultPosition", position);
	}

	void setCurrentPosition(JSONObject position) {
		fireChangeEvent("currentPosition", position);
	}

	void setMaxSize(JSONObject size) {
		fireChangeEvent("maxSize", size);
	}

	void setScreenSize(JSONObject size) {
		fireChangeEvent("screenSize", size);
	}

	private void fireChangeEvent(String property, JSONObject value) {
		// For example, setMaxSize with {"width":320,"height":480} loads
		// javascript:window.mraidbridge.fireChangeEvent({ maxSize : {"width":320,"height":480} });
		// the JSONObject's toString supplies the object literal.
		adView.loadUrl("javascript:window.mraidbridge.fireChangeEvent({ " + property + " : " + value + " });");
	}

	final void onView(Runnable call) {
		// View.post queues the call on the view's UI thread, which is needed because
		// JavascriptInterface methods arrive on a background thread.
		adView.post(call);
	}

	/** Parses a JSON argument from the page; an invalid one is raised to the ad as an error. */
	final JSONObject parse(String json, String action) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			// Returning null tells each caller to skip the view call, and the page learns of the
			// failure through raiseError.
			adView.raiseError("Invalid properties: " + json, action);
			return null;
		}
	}

	@JavascriptInterface
	public void open(final String url) {
		onView(() -> adView.open(url));
	}

	@JavascriptInterface
	public void expand(final String url, final boolean useCustomClose) {
		onView(() -> adView.expand(url, useCustomClose));
	}

	@JavascriptInterface
	public void close() {
		onView(() -> adView.close());
	}

	@JavascriptInterface
	public void setResizeProperties(final String properties) {
		onView(() -> {
			JSONObject json = parse(properties, "setResizeProperties");
			if (json != null) {
				adView.setResizeProperties(json);
			}
		});
	}

	@JavascriptInterface
	public void resize() {
		onView(() -> {
			// A null result from resize is reported to the ad as missing resize properties rather
			// than being ignored.
			if (adView.resize() == null) {
				adView.raiseError("Cannot resize: set the resize properties, with width and height, first", "resize");
			}
		});
	}

	@JavascriptInterface
	public void setOrientationProperties(final String properties) {
		onView(() -> {
			JSONObject json = parse(properties, "setOrientationProperties");
			if (json != null) {
				adView.setOrientationProperties(json);
			}
		});
	}

	@JavascriptInterface
	public void createCalendarEvent(final String event) {
		onView(() -> adView.createCalendarEvent(event));
	}

	@JavascriptInterface
	public void storePicture(final String url) {
		onView(() -> adView.storePicture(url));
	}

	@JavascriptInterface
	public void playVideo(final String url) {
		onView(() -> adView.playVideo(url));
	}
}
