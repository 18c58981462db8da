package com.miterix.api.ads;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the browser's part in tests: the loaded page's scripts, and the scripts the view evaluates
 * (later, on the main looper, as a WebView does), run in Rhino with the view's bridges bound under
 * their names; alert() reaches the view's chrome client.
 */
@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {

	private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL);
	private static final String[] BRIDGES = { "MRAIDDisplayControllerBridge", "MRAIDXControllerBridge",
			"ORMMAUtilityControllerBridge", "ORMMADisplayControllerBridge", "ORMMAXControllerBridge", "GeneralControllerBridge" };
	private static final ContextFactory FACTORY = new ContextFactory() {
		@Override
		protected boolean hasFeature(Context cx, int feature) {
			return feature == Context.FEATURE_ENHANCED_JAVA_ACCESS || super.hasFeature(cx, feature);
		}
	};

	@RealObject
	private WebView webView;
	private Scriptable page;
	/** What the view last asked of the WebViews' remote debugging, which is the app's to turn on. */
	static Boolean webContentsDebugging;

	@Implementation
	public static void setWebContentsDebuggingEnabled(boolean enabled) {
		webContentsDebugging = enabled;
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		Context cx = enter();
		try {
			page = cx.initStandardObjects();
			page.put("window", page, page);
			page.put("host", page, Context.javaToJS(this, page));
			for (String name : BRIDGES) {
				if (getJavascriptInterface(name) != null) {
					page.put(name, page, Context.javaToJS(getJavascriptInterface(name), page));
				}
			}
			run(cx, "var document = { getElementById: function() { return null; } };"
					+ "window.addEventListener = function() {};"
					+ "function alert(message) { host.alert(String(message)); }");
			Matcher scripts = SCRIPT.matcher(data);
			while (scripts.find()) {
				run(cx, scripts.group(1));
			}
		} finally {
			Context.exit();
		}
	}

	@Implementation
	@Override
	protected void evaluateJavascript(final String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		new Handler(Looper.getMainLooper()).post(() -> eval(script));
	}

	/** Runs a script in the page now, as the ad's own code would, and gives its result. */
	public Object eval(String script) {
		Context cx = enter();
		try {
			return page == null ? null : run(cx, script);
		} finally {
			Context.exit();
		}
	}

	public void alert(String message) {
		getWebChromeClient().onJsAlert(webView, getLastLoadDataWithBaseURL().baseUrl, message, new JsResult(result -> { }));
	}

	private static Context enter() {
		Context cx = FACTORY.enterContext();
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_ES6);
		return cx;
	}

	private Object run(Context cx, String script) {
		try {
			return cx.evaluateString(page, script, "page", 1, null);
		} catch (RhinoException e) {
			System.err.println("page script error: " + e.getMessage());
			return null;
		}
	}
}
