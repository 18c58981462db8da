/*
 * Fetches an HTML ad over HTTP on a worker thread, wraps it with MRAID and ORMMA bridge scripts
 * and alignment CSS, loads it into this WebView, and then reads a status string that the page
 * reports through a JavaScript alert. A Handler on the constructing thread takes all UI work:
 * worker threads, bridges and touch listeners post message codes to it, and it moves the view
 * between ViewState values, moves the view into full-screen or resized containers and back, and
 * fires change events into the page. Refresh runs through setRefreshInterval and
 * setOriginalRefreshInterval, which schedule tasks on a scheduler or cancel them, with -22
 * standing for a pause. Before the first ad request, on first install or once 24 hours have
 * passed, postData reports hashed device ids, stores the client ids the server returns, and
 * displayAd waits on syncObj until that report ends or times out. The second constructor builds an
 * expanded view that loads a given URL instead of building an ad request.
 */
package com.miterix.api.ads;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements the general bridge interface so the page's bridge can close a full-screen HTML5 video
 * through GeneralJSI_closeHTML5VideoFullScreen.
 */
class MiterixAdView extends WebView implements
		IaGeneralJavascriptBridge.GeneralJavascriptBridgeInterface {
	
	/*
	 * Constants
	 */
	private final static int MESSAGE_RESIZE = 1000;
	/**
	 * Bundle keys for the size carried by MESSAGE_RESIZE and MESSAGE_MRAID_RESIZE; when a key is
	 * absent the handler falls back to the view's current layout params.
	 */
	private final static String RESIZE_WIDTH = "resize_width";
	private final static String RESIZE_HEIGHT = "resize_height";
	/**
	 * Message codes handled by mHandler; close, hide and show carry no data, while the error
	 * message carries the message text and action in its Bundle.
	 */
	private final static int MESSAGE_CLOSE = 1001;
	private final static int MESSAGE_HIDE = 1002;
	private final static int MESSAGE_SHOW = 1003;
	private final static int MESSAGE_EXPAND = 1004;
	private final static int MESSAGE_RAISE_ERROR = 1009;
	private final static int MESSAGE_MRAID_RESIZE = 1010;
	
	// MRAID 2.0
	private final static String RESIZE_PROP_CUSTOM_CLOSE_POSITION_TOP_RIGHT = "top-right";
	/**
	 * Values matched by addCustomCloseView to place the close region; resize() uses "top-right"
	 * when the ad gives no position.
	 */
	private final static String RESIZE_PROP_CUSTOM_CLOSE_POSITION_TOP_CENTER = "top-center";
	private final static String RESIZE_PROP_CUSTOM_CLOSE_POSITION_TOP_LEFT = "top-left";
	private final static String RESIZE_PROP_CUSTOM_CLOSE_POSITION_BOTTOM_RIGHT = "bottom-right";
	private final static String RESIZE_PROP_CUSTOM_CLOSE_POSITION_BOTTOM_CENTER = "bottom-center";
	private final static String RESIZE_PROP_CUSTOM_CLOSE_POSITION_BOTTOM_LEFT = "bottom-left";
	private final static String RESIZE_PROP_CUSTOM_CLOSE_POSITION_CENTER = "center";
	/**
	 * Keys read from mResizeProperties in resize(); width and height are required, while the
	 * offsets default to 0 and allowOffscreen defaults to true.
	 */
	private final static String RESIZE_PROP_WIDTH = "width";
	private final static String RESIZE_PROP_HEIGHT = "height";
	private final static String RESIZE_PROP_OFFSET_X = "offsetX";
	private final static String RESIZE_PROP_OFFSET_Y = "offsetY";
	private final static String RESIZE_PROP_ALLOW_OFF_SCREEN = "allowOffscreen";
	private final static String RESIZE_PROP_CUSTOM_CLOSE_POSITION = "customClosePosition";
	/**
	 * Bundle keys for the computed left and top margins of a MRAID 2.0 resize, rounded to whole
	 * pixels in resize().
	 */
	private final static String RESIZE_X = "resize_x";
	private final static String RESIZE_Y = "resize_y";
	
	/**
	 * Keys and values of mOrientationProperties, read in setOrientationProperties; "none" restores
	 * the orientation recorded at construction.
	 */
	private final static String ORIENTATION_PROPERTIES_ALLOW_ORIENTATION_CHANGE = "allowOrientationChange";
	private final static String ORIENTATION_PROPERTIES_FORCE_ORIENTATION = "forceOrientation";
	private final static String FORCE_ORIENTATION_PORTRAIT = "portrait";
	private final static String FORCE_ORIENTATION_LANDSCAPE = "landscape";
	private final static String FORCE_ORIENTATION_NONE = "none";
	/*
	 * Member Variables
	 */
	private boolean isAttachedToWindow;
	/**
	 * States that mHandler moves the view through. New ad HTML loads only in DEFAULT, both
	 * LOAD_DATA_MSG and performHttpRequest check for it, resize is refused in EXPANDED, and an
	 * interstitial goes to HIDDEN on close.
	 */
	private enum ViewState {
		// the ad has only just been loaded
		DEFAULT,
		RESIZED,
		EXPANDED,
		HIDDEN,

		// unused
		LEFT_BEHIND,
		OPENED
	}
	/**
	 * Read and written only on the handler's thread, apart from the DEFAULT checks made in the
	 * download thread.
	 */
	private ViewState mViewState = ViewState.DEFAULT;
	/**
	 * Size of the view in its default inline state, in pixels; set by onLayout from the computed
	 * ad size and used to restore the view after resize or expand.
	 */
	private int mInitLayoutHeight = 0;
	private int mInitLayoutWidth = 0;
	/**
	 * The touch region that closes a MRAID 2.0 resize; it is created by addCustomCloseView and
	 * cleared when the resized container is taken down.
	 */
	private View mCustomCloseRegionView = null;
	/**
	 * A non-null value marks a MRAID 2.0 resize in progress, and MESSAGE_CLOSE then moves the view
	 * back into adLayout; the older in-place resize leaves it null.
	 */
	private RelativeLayout mRelativeResizedScreen;
	/**
	 * The activity's content frame, found through android.R.id.content, which hosts the expanded
	 * or resized container.
	 */
	private FrameLayout rootFrameLayout;
	/**
	 * The black full-screen container that the view sits in while expanded in place; doCollapse
	 * removes it and sets it back to null.
	 */
	private LinearLayout linearFullScreen;
	/**
	 * Width and height of adLayout taken just before expanding, used by doCollapse to size the
	 * view again.
	 */
	int mOrigHeight;
	int mOrigWidth;
	/**
	 * Receives ad lifecycle callbacks; every call site checks it for null, so a view with no
	 * listener still works.
	 */
	private IaInternalListener internalListener;
	/**
	 * The parent the view had before it was moved for expand or resize, so close can put it back.
	 */
	private ViewGroup adLayout;
	private JSONObject mResizeProperties;
	private JSONObject mOrientationProperties;
	/**
	 * The activity's requested orientation at construction; setOrientationProperties returns to it
	 * when orientation change is allowed again or force is "none".
	 */
	private int mOrigScreenOrientation;
	String packageName;
	/**
	 * Raw ids read once at construction; postData sends only their SHA-1 and MD5 hex forms, and
	 * skips an id that is null.
	 */
	private String deviceID;
	private String androidID;
	private String sha1AndroidID;
	private String sha1DeviceID;
	private String md5AndroidID;
	private String md5DeviceID;
	/**
	 * Screen size in dp, derived from the pixel sizes in readScreenWidth and readScreenHeight and
	 * sent as the w and h request parameters.
	 */
	private int mScreenWidthDpi;
	private int mScreenHeightDpi;
	private IaGeneralJavascriptBridge mGeneralJavascriptBridge;
	protected float density;
	/**
	 * True only for the second constructor; such a view downloads expandedUrl, builds no ad
	 * request and does not schedule refreshes.
	 */
	private boolean isExpanded;
	private String expandedUrl;
	private boolean isAdButton;
	/**
	 * Close button image, downloaded on first need; the video close button reuses it once set,
	 * while finalizeExpand downloads it again each time.
	 */
	private Bitmap mCloseButtonBmp;
	
	private Context appContext;
	private boolean isAdClicked = false;
	
	/**
	 * Monitor shared by displayAd, which waits on it, and the postData thread, which notifies it
	 * when the report ends.
	 */
	protected Object syncObj = new Object();
	
	/**
	 * Created lazily by the refresh setters and set to null by cleanUp.
	 */
	MiterixAdViewScheduler refreshScheduler;
	private MiterixAd.IaAdType adType;
	private MiterixAd.IaAdAlignment adAlignment;
	private String location;
	private int age;
	private String gender;
	private String keywords;
	
	/**
	 * refreshInterval is the current delay in seconds after validation; originalRefreshInterval
	 * keeps the value the publisher passed so refresh can go back to it after a click, expand or
	 * pause.
	 */
	private boolean autorefreshEnabled;
	private int refreshInterval;
	private int originalRefreshInterval;
	/**
	 * Appended unchanged to the end of the base URL, so it must carry its own parameter
	 * separators.
	 */
	private String metaDataStr = "";
	/**
	 * Written by the download thread, first with the raw body and then with the wrapped page, and
	 * read by the handler on LOAD_DATA_MSG.
	 */
	private String responseStr;
	/**
	 * Taken from the response headers by getUngzippedContent; performHttpRequest fills in utf-8
	 * and text/html when they are missing.
	 */
	private String contentEncoding = "";
	private String contentType = "";
	private IaAdvancedWebChromeClient mAdvancedWebChromeClient;
	
	/**
	 * Static and shared by all instances; "-1" or empty means no id is known yet, and no cid or
	 * cuid parameter is added then.
	 */
	private static String clientID = "-1";
	private static String clientUniqueID = "-1";
	/**
	 * Time of the last successful id report, stored as a millisecond count in decimal text.
	 */
	private static String lastIdsReportedTime;
	private static boolean wasInstalled;
	
	/**
	 * Last location, shared by all instances; once it is non-null getCoordinates returns it
	 * without querying again, and the location listener keeps it current.
	 */
	private static Location coordinates;
	/**
	 * Timing for the 3-hour location refresh in createAdRequest; each constructor resets them, so
	 * a new view always reads location on its first request.
	 */
	private static boolean isGPSfirstTime;
	private static long startGPSTime;
	private static long startGPSTimeInSec;
	
	/**
	 * Taken from the WebView settings in displayAd and sent by the worker threads and httpGetRaw.
	 */
	private static String userAgent;
	
	/**
	 * Chooses the host in setBaseUrl and postData; 0 and any value not listed there select the
	 * production host. It is static, so the last view constructed sets it for all.
	 */
	private static byte testMode = 0;
	
	/**
	 * Handler message codes and the fade length in milliseconds; the download thread sleeps for
	 * the same time so the old ad fades out before the new one loads.
	 */
	private static final int FADE_OUT_MSG = 3;
	private static final int FADE_IN_MSG = 2;
	private static final int LOAD_DATA_MSG = 11;
	private static final int ANIMATION_DURATION = 500;

	/**
	 * appID is sent as aid and cn; an empty distributionID is replaced in setBaseUrl by a default
	 * that depends on the ad type.
	 */
	private String appID = "", distributionID = "";

	/**
	 * Status word parsed from the page's alert by handleJsAlert and compared with the ERROR_CODE
	 * values.
	 */
	private static String errorCode;
	/**
	 * Cleared by the first alert's posted runnable, so the default position is taken only once per
	 * view.
	 */
	boolean firstTime = true;
	private int screenWidth;
	private int screenHeight;
	
	private static final String INSTALL_FILE_NAME = "InstallFile";
	
	/**
	 * Ad size in dp: retrieved comes from the page's alert, required and optional are set by the
	 * publisher, and setting any of the latter sets isParameterChanged so the next request
	 * rebuilds the base URL.
	 */
	int retrievedAdWidth;
	int retrievedAdHeight;
	int optionalAdWidth;
	int optionalAdHeight;
	int requiredAdWidth;
	int requiredAdHeight;
	boolean isParameterChanged;

	/**
	 * Ad size in pixels after calcAdWidth and calcAdHeight convert from dp, or the measured size
	 * from onLayout.
	 */
	int calcAdWidth;
	int calcAdHeight;
	/**
	 * Written by postData: true when the server answered with a status other than OK.
	 */
	static boolean isUIDReportStatusFailed = false;

	/**
	 * Full request URL: the base URL plus ids, location, network, feature flag, package name and
	 * timestamp; it is also the base URL of the loaded page.
	 */
	private String adRequest = "";
	private String baseUrl;
	private IAwebViewClient iaWebClient;
	/**
	 * Follows window focus; while false, setOriginalRefreshInterval does nothing, so refresh stays
	 * paused.
	 */
	private boolean mIsVisible = true;
	
	/**
	 * Bounds in seconds applied by validateRefreshInterval, e.g. 5 becomes 15 and 400 becomes 300.
	 */
	private static final int MIN_REFRESH_INTERVAL = 15;
	private static final int MAX_REFRESH_INTERVAL = 300;
	/**
	 * Used when the publisher passes 0 or a negative interval other than -22.
	 */
	static final int DEFAULT_REFRESH_INTERVAL = 60;
	static final int DEFAULT_AD_WIDTH = 320;
	static final int DEFAULT_AD_HEIGHT = 50;
	static final int RECTANGLE_AD_WIDTH = 300;
	static final int RECTANGLE_AD_HEIGHT = 250;
	/**
	 * Standard heights in dp that calcFinalAdHeight snaps a measured height to.
	 */
	private static final int AD_HEIGHT_BANNER = 50;
	private static final int AD_HEIGHT_LEADERBOARD = 90;
	private static final int AD_HEIGHT_RECTANGLE = 250;	
	private static final int[] AD_HEIGHTS_ARR = new int[] { AD_HEIGHT_BANNER, AD_HEIGHT_LEADERBOARD, AD_HEIGHT_RECTANGLE };
	/**
	 * Hours after which isIdsReportRequiredByElapsedHours asks for another id report.
	 */
	static final int HOURS_TO_REPORT = 24;

	private IaJavascriptBridge iaJavascriptBridge;
	private IaORMMAJavascriptBridge mORMMAJavascriptBridge;
	private static final int DISPLAY_AD_MSG = 25;

	/**
	 * Compared with the number that getAdType parses from the response; together with the
	 * interstitial type it turns on the VAST autoplay, skip button and autoclick paths.
	 */
	static final int GETTER_ADTYPE_VAST = 9;
	/**
	 * Text after "playerState" in the last alert that carried it; performVastAutoclick compares it
	 * with the paused and idle values.
	 */
	String playerState = "";
	/**
	 * Default position and size in pixels, -1 until the first status alert records them.
	 */
	private float mDefaultX = -1;
	private float mDefaultY = -1;
	private int mDefaultHeight = -1;
	private int mDefaultWidth = -1;
	/**
	 * Set before a download starts and cleared in onPageFinished; while true, expand and resize
	 * requests are ignored and focus gain does not start a refresh.
	 */
	boolean mIsRefreshingFlag = false;
	/**
	 * Ad type number parsed from the last response, -1 before any response.
	 */
	private int mGetterAdType = -1;
	boolean mVerifiedVastIsPlaying = false;
	
	/**
	 * Added to the base URL for the test hosts only.
	 */
	private final String VERBOSE = "verbose=true&";
	/**
	 * Version prefix; constructVersion appends the rest once, and the result is sent as v.
	 */
	private String version = "2.1.0-";
	private static final String SDK_VERSION = "4.0.3";
	
	/**
	 * Static, filled by setAffiliateClass through reflection; null when none of the classes it
	 * tries is present.
	 */
	private static Class<?> affiliateCls = null;
	private static String affiliateVersion = null;
	
	/*
	 * FAD TAGs
	 */
	private static final String PLAYER_STATE_IDLE			= "IDLE";
	/**
	 * playerState values that make performVastAutoclick send a synthetic tap.
	 */
	private static final String PLAYER_STATE_PAUSED			= "PAUSED";
	
	/*
	 * CEED TAGS
	 */
	private static final String XML_CLIENT_ID						= "cid";
	/**
	 * Root attribute and child element names read from the id report's XML reply.
	 */
	private static final String XML_CLIENT_UNIQUE_ID				= "cuid";
	private static final String XML_STATUS							= "status";
	
	/**
	 * Private files that hold the client id, client unique id and last report time across
	 * launches.
	 */
	private static final String CLIENT_ID_FILE_NAME			= "ClientIDFile";
	private static final String CLIENT_UNIQUE_ID_FILE_NAME	= "ClientUniqueIDFile";
	private static final String LAST_IDS_REPORTED_TIME_FN	= "LastIdsReportedTimeFile";
	
	/**
	 * Preference files: the install flag is stored per package name, and the client unique id is
	 * stored under "cuid".
	 */
	private static final String SHARED_INSTALL_SETTINGS = "iaInstallSettings";
	private static final String SHARED_CLIENT_UNIQUE_ID_SETTINGS = "iaCuidSettings";

	/**
	 * Guards the file-existence check in isFileExists.
	 */
	private static final Object lock = new Object();
	private static final String DEFAULT_CONTENT_TYPE		= "text/html";
	private static final String DEFAULT_CONTENT_ENCODING	= "utf-8";
	/**
	 * Location is read again once this many seconds have passed since the last read.
	 */
	private static final long GPS_REFRESH_INTERVAL			= 3 * 60 * 60; // in seconds
	
	
	/**
	 * Status words the page reports; Internal Error and Invalid Input are failures, House Ad is a
	 * default ad, and OK or Unknown App Id counts as a received ad.
	 */
	private final static String ERROR_CODE_OK			= "OK";
	private final static String ERROR_CODE_HOUSE_AD		= "House Ad";
	private final static String ERROR_CODE_INVALID_INPUT = "Invalid Input";
	private final static String ERROR_CODE_UNKNOWN_APP_ID = "Unknown App Id";
	private final static String ERROR_CODE_INTERNAL_ERROR = "Internal Error";
	/**
	 * Bundle keys for MESSAGE_RAISE_ERROR.
	 */
	private final static String ERROR_ACTION = "action";
	private final static String ERROR_MESSAGE = "message";


	/**
	 * Implement jellybean message listener here
	 */
	@Override
	public void GeneralJSI_closeHTML5VideoFullScreen() {
		// Runs on the UI thread after 1000 ms, which gives the page's pause call time to run
		// before the custom view is torn down.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mAdvancedWebChromeClient != null) {
					mAdvancedWebChromeClient.onHideCustomView();
				}
			}
		}, 1000);
	}
	/**
	 * Handles page finish and all link clicks for both the inline and the expanded view.
	 */
	private class IAwebViewClient extends WebViewClient {
		private Handler mHandler;
		private boolean didFinishLoad = true;

		void setHandler(Handler mHandler) {
			this.mHandler = mHandler;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// On every SDK but KitKat this runs on each page finish; on KitKat only while a
			// download is being loaded, so pages loaded later do not repeat the status query.
			if (mIsRefreshingFlag || Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
				if (isExpanded) {
					finalizeExpand();
				} else {
					if (getParent() == null) {
						// A view with no parent does not query status; this return also leaves
						// mIsRefreshingFlag as it was.
						return;
					}
					
					// Asks the page to alert a string of the form
					// "<cid>error<code>width<w>height<h>adtype<type>", which handleJsAlert parses
					// with those words as markers.
					view.loadUrl("javascript:alert(GetIaCid() + 'error' + GetIaError() + 'width' + GetIaAdWidth() + 'height' + GetIaAdHeight() + 'adtype' + GetIaType())");
				}
			}
			// Ends the download phase so expand and resize requests are accepted again.
			mIsRefreshingFlag = false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is consumed, since this returns true, so the WebView never
			// navigates by itself; links go to the full-screen activity through open().
			if (didFinishLoad) {
				// The skip suffix closes the full-screen screen and reports a dismiss; it is not
				// opened as a link.
				if (url.endsWith("miterix-skip")) {
					if(internalListener != null) {
						internalListener.closeFullScreen();
						internalListener.onIaDismissScreen();
					}
				} else if (url.startsWith("iaadfinishedloading")) {
					if (adType == MiterixAd.IaAdType.Interstitial) {
						MiterixFullScreenView.setReady(true);
					}
				} else {
					open(url);
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Sends page alerts to handleJsAlert; returning true tells the WebView the alert is handled,
	 * so no dialog appears.
	 */
	final class IAwebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// handleJsAlert must confirm or cancel the result, or the page stays blocked on the
			// alert.
			MiterixAdView.this.handleJsAlert(message, result);
			return true;
		}
	}
	
	/**
	 * Chrome client for video embedded inside the HMTL ad
	 */
	@SuppressWarnings("deprecation")
	final class IaAdvancedWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			MiterixAdView.this.handleJsAlert(message, result);
			return true;
		}
		
		/**
		 * mParentView is the activity content frame used for inline ads, and is kept so the video
		 * layout can be removed on hide; mFullScreenLayout holds the platform's video view.
		 */
		FrameLayout mParentView;
		FrameLayout mFullScreenLayout;

		/**
		 * Non-null while a custom video view is shown; onShowCustomView refuses a second one until
		 * onHideCustomView clears it.
		 */
		View mCustomView;
		WebChromeClient.CustomViewCallback mCustomViewCallback;

		/**
		 * The focused child of the custom view, which the back-key listener is attached to.
		 */
		View mVideoDisplayView;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Hides the ad, puts the platform's video view in a full-screen layout and adds a
			// close image to it, after 5 seconds for a VAST interstitial and at once otherwise.
			super.onShowCustomView(view, callback);

			/*
			 *  if a view already exists then immediately terminate the new one
			 */
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomView = view;
			mCustomViewCallback = callback;
			// The custom view is cast to FrameLayout and its focused child is taken as the video
			// surface.
			mVideoDisplayView = ((FrameLayout) mCustomView).getFocusedChild();
			if (mVideoDisplayView instanceof VideoView) {
				final VideoView videoView = (VideoView) mVideoDisplayView;
				// Only a VAST interstitial starts playback as soon as it is prepared and treats a
				// tap as "skip and open the ad link".
				if (mGetterAdType == GETTER_ADTYPE_VAST && adType == MiterixAd.IaAdType.Interstitial) {
					videoView
							.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

								@Override
								public void onPrepared(MediaPlayer mp) {
									// Starts playing as soon as the media is ready, with no user
									// action.
									videoView.start();
								}
							});
					// A tap stops playback, closes full screen and sends the page to
					// iaVideoSettings.iaVastVideoLink when the page defines it.
					videoView.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							videoView.stopPlayback();
							GeneralJSI_closeHTML5VideoFullScreen();
							loadUrl("javascript:" +
									"(" +
									"\tfunction() { " +
									"\t\tif (iaVideoSettings != null && iaVideoSettings.iaVastVideoLink != null) { " +
									"\t\t\twindow.location = iaVideoSettings.iaVastVideoLink; " +
									"\t\t}" +
									"\t} " +
									")();");
							// Returning false lets the tap reach the video view as well.
							return false;
						}
					});
				}
			}

			// Hide the non-video view, add the video view, and show it
			MiterixAdView.this.setVisibility(View.GONE);
			mFullScreenLayout = new FrameLayout(appContext);
			mFullScreenLayout.addView(view);
			
			// An interstitial already fills its full-screen activity, so the video goes into that
			// activity's container; an inline ad uses the host activity's content frame.
			if (adType == MiterixAd.IaAdType.Interstitial) {
				MiterixFullScreenView.mWebViewContainer.addView(mFullScreenLayout, 
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, 
								ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				// Throws if the ad has no parent, since getParent() is cast and used directly.
				mParentView = (FrameLayout) ((ViewGroup) getParent()).getRootView().findViewById(android.R.id.content);
				mParentView.addView(mFullScreenLayout, 
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
			}
			mFullScreenLayout.setVisibility(View.VISIBLE);

			// Tapping it pauses the page video, which leads through the bridge to
			// onHideCustomView, removes the image and posts MESSAGE_CLOSE.
			final ImageView ivCloseFullScreen = new ImageView(appContext);
			ivCloseFullScreen.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					closeHTML5VideoFullScreenViaJS();
					mFullScreenLayout.removeView(ivCloseFullScreen);
					mHandler.sendEmptyMessage(MESSAGE_CLOSE);
				}
			});
			
			// The bitmap is cached after the first successful download, so a later ad reuses it
			// whichever of the two images it is; the skip image is chosen only for a VAST
			// interstitial.
			if (mCloseButtonBmp == null) {
				new AsyncTask<Void, Void, Bitmap>() {

					@Override
					protected Bitmap doInBackground(Void... params) {
						try {
							if (mGetterAdType == GETTER_ADTYPE_VAST && adType == MiterixAd.IaAdType.Interstitial) {
								mCloseButtonBmp = BitmapFactory.decodeStream(
								    (InputStream) new URL("http://cdn2.adstatics.example/m2m-statics/skip_btn.png").getContent());
							} else {
								mCloseButtonBmp = BitmapFactory.decodeStream(
									    (InputStream) new URL("http://cdn2.adstatics.example/m2m-statics/ia_x.png").getContent());
							}
							
						} catch (Exception e) {}
						
						// A failed download returns the cached value, which is still null the
						// first time, so the image view shows nothing.
						return mCloseButtonBmp;
					}
					
					@Override
					protected void onPostExecute(Bitmap result) {
						ivCloseFullScreen.setImageBitmap(result);
					}

				}.execute();
			} else {
				ivCloseFullScreen.setImageBitmap(mCloseButtonBmp);
			}
			
			// Delay before the close image is added: 5000 ms for a VAST interstitial, 0 otherwise,
			// still posted so it is added on a later pass of the message loop.
			int buttonCountdown = 0;
			if (mGetterAdType == GETTER_ADTYPE_VAST && adType == MiterixAd.IaAdType.Interstitial) {
				buttonCountdown = 5000; // 5 seconds
			}
			
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					FrameLayout.LayoutParams closeFullScreenLayoutParams = new FrameLayout.LayoutParams(50, 50, Gravity.TOP | Gravity.RIGHT);
					mFullScreenLayout.addView(ivCloseFullScreen, closeFullScreenLayoutParams);		
				}
			}, buttonCountdown);
			
			// Back, pressed once, while EXPANDED pauses the video and removes the close image; in
			// any other state the key goes on to default handling.
			mVideoDisplayView.setOnKeyListener(new OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (event.getRepeatCount() == 0) {
							switch (mViewState) {
							case EXPANDED:
								closeHTML5VideoFullScreenViaJS();
								mFullScreenLayout.removeView(ivCloseFullScreen);
								return true;
							default:
								break;
							}
						}
						break;
					default:
						break;
					}

					return false;
				}
			});
		}

		@Override
		public void onHideCustomView() {
			// Undoes onShowCustomView in reverse: hides and empties the video layout, detaches it,
			// shows the ad again, and only then tells the platform the custom view is gone.
			super.onHideCustomView();
			// Guards against a second call, e.g. from both the close message and the bridge, after
			// the view is already torn down.
			if (mCustomView != null) {
				mCustomView.setVisibility(View.GONE);
				mFullScreenLayout.setVisibility(View.GONE);
				mFullScreenLayout.removeAllViews();
				if (mParentView != null) {
					mParentView.removeView(mFullScreenLayout);
				}
				mCustomView = null;
				mFullScreenLayout = null;
				mParentView = null;
				MiterixAdView.this.setVisibility(View.VISIBLE);
				mCustomViewCallback.onCustomViewHidden();
				mCustomViewCallback = null;
			}
		}
		
		/**
		 * Pauses the first video element, if any, and calls the page's GeneralControllerBridge,
		 * which comes back to GeneralJSI_closeHTML5VideoFullScreen and onHideCustomView one second
		 * later.
		 */
		private void closeHTML5VideoFullScreenViaJS() {
			loadUrl("javascript:"
					+ "(function() { \n"
					+ "\tvar videos = document.getElementsByTagName('video'); \n"
					+ "\t \n"
					+ "\tif (videos.length > 0) { \n"
					+ "\t\tvar video = videos[0]; \n"
					+ "\t\tif (video != null) { \n"
					+ "\t\t\tvideo.pause(); \n"
					+ "\t\t} else { \n"
					+ "\t\t} \n"
					+ "\t} else {\n" + "\t}\n"
					+ "\tGeneralControllerBridge.closeHTML5VideoFullScreen(); \n"
					+ "})();");
		}
		
		@Override
		public Bitmap getDefaultVideoPoster() {
			return BitmapFactory.decodeResource(getResources(), android.R.color.black);
		}
		
		@Override
		public View getVideoLoadingProgressView() {
			// Shows a plain spinner item layout while the video loads.
			return LayoutInflater.from(appContext).inflate(
					android.R.layout.simple_spinner_item, null);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Returning true marks page console messages as handled.
			return true;
		}
	}
	
	/**
	 * Constructor for creating the Miterix Ad View
	 * State:		Default
	 * @param context
	 */
	MiterixAdView(Context context, String aid, MiterixAd.IaAdType type, int refresh, String distID, String metaData, byte test, MiterixAd.IaAdAlignment alignment) {
		// The context must be an Activity, because its requested orientation is read through a
		// cast. Ids, orientation defaults, the refresh interval and density are set up here, while
		// the request itself waits for DISPLAY_AD_MSG, which runs displayAd on the handler's
		// thread once construction has returned.
		super(context);
		mViewState = ViewState.DEFAULT;
		appContext = context;
		// The device id stays null when the telephony call throws, e.g. without permission, and
		// postData then leaves out its hashes.
		deviceID = getDeviceID();
		androidID = getAndroidDeviceID();
		packageName = context.getPackageName();
		mOrigScreenOrientation = ((Activity) appContext)
				.getRequestedOrientation();
		// Defaults before the ad sets its own: orientation change allowed, nothing forced.
		mOrientationProperties = new JSONObject();
		try {
			mOrientationProperties.put(ORIENTATION_PROPERTIES_ALLOW_ORIENTATION_CHANGE, true);
			mOrientationProperties.put(ORIENTATION_PROPERTIES_FORCE_ORIENTATION, FORCE_ORIENTATION_NONE);
		} catch (JSONException e) {}
		
		iaWebClient = new IAwebViewClient();
		iaWebClient.setHandler(mHandler);
		// Static, so constructing a view makes the next request of any instance read the location
		// again.
		startGPSTime = System.currentTimeMillis(); // in millis
		startGPSTimeInSec = TimeUnit.MILLISECONDS.toSeconds(startGPSTime);
		isGPSfirstTime = true;

		this.appID = aid;
		this.adType = type;
		this.adAlignment = alignment;
		this.refreshInterval = refresh;
		this.originalRefreshInterval = refresh;
		this.distributionID = distID;
		this.metaDataStr = metaData;
		// Static: the test mode of the last view constructed applies to every instance.
		testMode = test;
		this.isExpanded = false;
		
		// Looks for a known affiliate class and, if one exists, reads its version through
		// reflection to add to the version string; any failure leaves affiliateVersion as it was.
		setAffiliateClass();
		if (MiterixAdView.affiliateCls != null) {
			try {
				affiliateVersion = String.valueOf(affiliateCls.getMethod("getAffiliateVersion").invoke(affiliateCls.newInstance()));
			} catch (Exception e) {
				
			}
		} 

		// Clamps the interval into range; originalRefreshInterval keeps the raw value and is
		// clamped later by validateOrigRefreshInterval.
		validateRefreshInterval(refresh);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		this.density = metrics.density;
		// Deferred to the handler so displayAd runs after the constructor has finished.
		this.mHandler.sendEmptyMessage(DISPLAY_AD_MSG);
	}
	
	/**
	 * Constructor for creating the InternalFullAdScreen
	 * State:		Expanded
	 * @param context
	 * @param url
	 * @param buttonStatus
	 */
	MiterixAdView(Context context, String url, boolean buttonStatus) {
		// Builds the expanded-page view: no ad type, refresh interval or orientation data is set,
		// isExpanded makes displayAd skip the ad request, and performHttpRequest loads url
		// directly.
		super(context);
		appContext = context;
		expandedUrl = url;
		isAdButton = buttonStatus;
		isExpanded = true;
		// This client gets no handler, unlike the one built by the first constructor.
		iaWebClient = new IAwebViewClient();
		this.mHandler.sendEmptyMessage(DISPLAY_AD_MSG);
	}
	
	/**
	 * Created when the instance is built, so it is bound to the constructing thread's Looper;
	 * cleanUp sets it to null, and most senders check for that.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only the resize, MRAID resize and error messages carry data in this Bundle.
			Bundle data = msg.getData();
			switch (msg.what) {
			case FADE_IN_MSG:
				startCustomAnimation(fadeInAnimation);
				break;
			case FADE_OUT_MSG:
				startCustomAnimation(fadeOutAnimation);
				break;
			case LOAD_DATA_MSG:
				// New HTML loads only in the default state, so an expanded or resized ad is not
				// replaced; the request URL is the base, so relative links in the ad resolve
				// against the ad server.
				if (mViewState == ViewState.DEFAULT) {
					loadDataWithBaseURL(getAdRequest(), responseStr,
							contentType, contentEncoding, null);
				}
				break;
			case DISPLAY_AD_MSG:
				// Runs the first request on the handler's thread; this is the only place displayAd
				// is started.
				displayAd(appContext);
				break;
			case MESSAGE_CLOSE:
			{
				// An interstitial always hides itself and closes its screen, and the state becomes
				// HIDDEN, so the switch below does nothing for it.
				if (adType == MiterixAd.IaAdType.Interstitial) {
					setVisibility(View.INVISIBLE);
					MiterixAdView.this.loadUrl("javascript:window.mraidbridge.fireChangeEvent({ state:'hidden' });");
					MiterixAdView.this.loadUrl("javascript:window.ormmaview.fireChangeEvent({ state: 'hidden' });");
					mViewState = ViewState.HIDDEN;
					if (internalListener != null) {
						internalListener.closeFullScreen();
					}
				}	
				
				// Only a resized or expanded view has anything to undo; other states still reach
				// the video hide and size event after the switch.
				switch (mViewState) {
				case RESIZED:
					// MRAID 2.0 resize: move the view from the resized container back into its old
					// parent with the default size, and refresh again after 1 second.
					if (mRelativeResizedScreen != null) {
						mRelativeResizedScreen.removeAllViews();
						mCustomCloseRegionView = null;
					
						RelativeLayout.LayoutParams defaultStateParams = new RelativeLayout.LayoutParams(
								mInitLayoutWidth, mInitLayoutHeight);
						// adLayout and rootFrameLayout were set when MESSAGE_MRAID_RESIZE moved
						// the view.
						adLayout.addView(MiterixAdView.this, defaultStateParams);
						rootFrameLayout.removeView(mRelativeResizedScreen);
						mRelativeResizedScreen = null;
						
						loadUrl("javascript:window.setStyleCss()");
						loadUrl("javascript:window.mraidbridge.fireChangeEvent({ state : 'default'})");
						
						if (internalListener != null) {
							internalListener.onIaAdResizeClosed();
						}
						mViewState = ViewState.DEFAULT;
						// Passing true forces a 1-second interval with no validation, so a new ad
						// is requested soon after the resize closes.
						setRefreshInterval(1, true);
					} else {
						// Older in-place resize: the layout params were only changed, so restore
						// the default size, if attached, and report default to the page.
						invokeJS("javascript:window.setStyleCss()");
						invokeJS("javascript:window.ormmaview.fireChangeEvent({ state: 'default'," + " size: { width: " + screenWidth + ", height: " + screenHeight + "}" + "});");

						ViewGroup.LayoutParams lp = getLayoutParams();
						// Layout params are only reset once the view has been attached to a
						// window.
						if (isAttachedToWindow) {
							lp.height = mInitLayoutHeight;
							lp.width = mInitLayoutWidth;
						}
						setVisibility(View.VISIBLE);
						requestLayout();
						if (internalListener != null) {
							internalListener.onIaAdResizeClosed();
						}
						mViewState = ViewState.DEFAULT;
					}
					break;
				// Reports default, shows the view and, unless the ad draws its own close button,
				// removes the close bar that finalizeExpand added.
				case EXPANDED:
					loadUrl("javascript:window.mraidbridge.fireChangeEvent({ state : 'default' });");
					invokeJS ("javascript:window.ormmaview.fireChangeEvent({ state: 'default'," + " size: { width: " + mInitLayoutWidth + ", height: " + mInitLayoutHeight + "}" + "});");
					mViewState = ViewState.DEFAULT;
					setVisibility(View.VISIBLE);
					if (internalListener != null) {
						internalListener.onIaAdExpandClosed();
					}

					// With the ad's own button in use there is no close bar to remove.
					if (!isAdButton) {
						//dismiss IAI from webview!!
						removeAllViews();
					}

					// An in-place expand is undone by moving the view back; a separate
					// expanded-page instance instead closes its full-screen screen.
					if (!isExpanded)
					{
						doCollapse();
					}
					// Only a view that is not an expanded-page instance goes back to its original
					// refresh interval.
					if (isExpanded && internalListener != null) {
						internalListener.closeFullScreen();
					} else {
						setRefreshInterval(originalRefreshInterval, false);
					}
					break;
				default:
					break;
				}

				// A full-screen video is closed along with the ad.
				if (mAdvancedWebChromeClient != null) {
					mAdvancedWebChromeClient.onHideCustomView();
				}
				// Tells the page its size is the default size again, for every close.
				invokeJS ("javascript:window.mraid.sendChangeSizeEvent(" + mInitLayoutWidth + ", " + mInitLayoutHeight + ");");
				break;
			}	
			case MESSAGE_SHOW:
			{
				// Reports the default state before showing, matching MESSAGE_HIDE below.
				invokeJS ("javascript:window.ormmaview.fireChangeEvent({ state: 'default' });");
				setVisibility(View.VISIBLE);
				break;
			}
			case MESSAGE_HIDE:
			{
				// Hiding also closes any full-screen screen through the listener.
				setVisibility(View.INVISIBLE);
				invokeJS ("javascript:window.ormmaview.fireChangeEvent({ state: 'hidden' });");
				if (internalListener != null) {
					internalListener.closeFullScreen();
				}
				break;
			}
			case MESSAGE_EXPAND:
			{
				// Expand runs only in DEFAULT or RESIZED and not during a download; doExpand moves
				// the view and finalizeExpand reports the new state.
				if (!mIsRefreshingFlag && (mViewState == ViewState.DEFAULT || mViewState == ViewState.RESIZED)) {
					doExpand();
					finalizeExpand();
				}
				break;
			}
			case MESSAGE_RESIZE:
			{
				// In-place resize changes only the layout params; the view stays in its parent.
				if (!mIsRefreshingFlag) {
					switch (mViewState) {
					case EXPANDED:
						Log.i("MiterixAd", "MRAID 2.0 error: Cannot resize while in expanded state.");
						break;
					default:
						ViewGroup.LayoutParams lp = getLayoutParams();
						// A missing Bundle key keeps the current size, so the resize(int, int)
						// entry always passes both.
						lp.height = data.getInt(RESIZE_HEIGHT, lp.height);
						lp.width = data.getInt(RESIZE_WIDTH, lp.width);
						// The ORMMA event gets the new size before finalizeResize sends the MRAID
						// events.
						loadUrl("javascript:window.ormmaview.fireChangeEvent({ state: 'resized'," + " size: { width: " + lp.width + ", height: " + lp.height + "}" + "});");
						finalizeResize(lp.width, lp.height);
						break;
					}
				}
				break;
			}
			case MESSAGE_RAISE_ERROR:
			{
				String strMsg = data.getString(ERROR_MESSAGE);
				String action = data.getString(ERROR_ACTION);
				loadUrl("javascript:window.ormmaview.fireErrorEvent(\"" + strMsg + "\", \"" + action + "\")");
				break;
			}
			// MRAID 2.0 resize: the view moves into a new RelativeLayout placed over the screen,
			// offset by the computed margins, with a close region added at the asked position.
			case MESSAGE_MRAID_RESIZE:
			{
				if (!mIsRefreshingFlag) {
					switch (mViewState) {
					case EXPANDED:
						Log.i("MiterixAd", "MRAID 2.0 error: Cannot resize while in expanded state.");
						break;
					default:
						// The current layout params are read as defaults and cast to
						// RelativeLayout params, so the parent must be a RelativeLayout when a key
						// is missing; resize() always supplies all keys.
						int width = data.getInt(RESIZE_WIDTH, getLayoutParams().width);
						int height = data.getInt(RESIZE_HEIGHT, getLayoutParams().height);
						int leftMargin = data.getInt(RESIZE_X, ((RelativeLayout.LayoutParams) getLayoutParams()).leftMargin);
						int topMargin = data.getInt(RESIZE_Y, ((RelativeLayout.LayoutParams) getLayoutParams()).topMargin);
						
						String customClosePosition = data.getString(RESIZE_PROP_CUSTOM_CLOSE_POSITION);
						
						// The old parent is kept so MESSAGE_CLOSE can restore the view into it.
						adLayout = (ViewGroup) getParent();
						mRelativeResizedScreen = new RelativeLayout(appContext);

						adLayout.removeView(MiterixAdView.this);
						// The view itself is wrap-content and placed by margins; width and height
						// go only into the size event that finalizeResize sends to the page.
						RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						llParams.leftMargin = leftMargin;
						llParams.topMargin = topMargin;
						mRelativeResizedScreen.addView(MiterixAdView.this, llParams);
						
						// The close region is added after the view, so it lies above it in the
						// RelativeLayout.
						addCustomCloseView(customClosePosition, mRelativeResizedScreen);
						
						// An interstitial puts the resized container into the full-screen
						// activity's container; an inline ad puts it in the activity content
						// frame.
						if (adType == MiterixAd.IaAdType.Interstitial) {
							MiterixFullScreenView.mWebViewContainer.addView(
									mRelativeResizedScreen, new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT, 
											ViewGroup.LayoutParams.MATCH_PARENT));
						} else {
							// TODO: NEED TO HANDLE NULL;
							rootFrameLayout = (FrameLayout) adLayout.getRootView().findViewById(android.R.id.content);
							rootFrameLayout.addView(mRelativeResizedScreen, new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT, 
											ViewGroup.LayoutParams.MATCH_PARENT));
						}
						// Sets RESIZED and tells the page the new size.
						finalizeResize(width, height);
						break;
					}
				}
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Synchronized like requestAd, but the flag is also written outside any lock by
	 * performHttpRequest and onPageFinished.
	 */
	synchronized boolean isRefreshing() {
		return mIsRefreshingFlag;
	}

	boolean isAutorefreshEnabled() {
		return autorefreshEnabled;
	}

	void setAutorefreshEnabled(boolean autorefreshEnabled) {
		this.autorefreshEnabled = autorefreshEnabled;
	}

	/**
	 * Reads ad.html from the root of external storage, with each line ending in '\n'; a missing or
	 * unreadable file gives the text read so far, which is empty if nothing was read.
	 */
	private String readAdHtml() {
		File adHtml = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "ad.html");
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(adHtml));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
		}
		return text.toString();
	}

	/**
	 * Replaces tag.html at the root of external storage with the given text in UTF-8; errors are
	 * only printed.
	 */
	public void writeTagToFileDemo(String tagString) {
		try {
			File tagFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "tag.html");
			if (tagFile.exists()) {
				tagFile.delete();
			}
			tagFile.createNewFile();
			OutputStreamWriter osr = new OutputStreamWriter(new FileOutputStream(tagFile), "UTF-8");
			osr.write(tagString);
			osr.flush();
			osr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the default size once, while it is still unset. A text ad in landscape uses the screen
	 * height as its width, e.g. 800x480 gives 480x80; otherwise the width is the screen width and
	 * the height a sixth of it, and a computed ad size overrides either value.
	 */
	private void initLayoutSize() {
		if (mInitLayoutWidth <= 0) {
			if (adType == MiterixAd.IaAdType.Text && screenWidth > screenHeight) {
				mInitLayoutWidth = screenHeight;
				mInitLayoutHeight = screenHeight / 6;
			} else {
				mInitLayoutWidth = screenWidth;
				mInitLayoutHeight = screenWidth / 6;
			}
			if (calcAdWidth != 0) {
				mInitLayoutWidth = calcAdWidth;
			}
			if (calcAdHeight != 0) {
				mInitLayoutHeight = calcAdHeight;
			}
			// An interstitial keeps its full-screen params.
			if (adType != MiterixAd.IaAdType.Interstitial) {
				ViewGroup.LayoutParams lp = getLayoutParams();
				lp.width = mInitLayoutWidth;
				lp.height = mInitLayoutHeight;
				requestLayout();
			}
		}
	}

	/**
	 * For inline ads: 0 and negatives other than -22 give 60, 1 to 14 give 15, above 300 gives
	 * 300, -22 gives 0 (paused) and 15 to 300 stay as given. An interstitial always gets 0, so it
	 * never refreshes.
	 */
	void validateRefreshInterval(int refreshInt) {
		if (adType != MiterixAd.IaAdType.Interstitial) {
			if (refreshInt <= 0 && refreshInt != -22) {
				this.refreshInterval = DEFAULT_REFRESH_INTERVAL;
			} else if (refreshInt < MIN_REFRESH_INTERVAL && refreshInt != -22) {
				this.refreshInterval = MIN_REFRESH_INTERVAL;
			} else if (refreshInt > MAX_REFRESH_INTERVAL) {
				this.refreshInterval = MAX_REFRESH_INTERVAL;
			} else if (refreshInt == 0 && 
					(affiliateVersion == null || 
					 !affiliateVersion.equals("AW"))) {
				this.refreshInterval = MAX_REFRESH_INTERVAL;
			} else if (refreshInt == -22) {
				this.refreshInterval = 0;
			} else {
				this.refreshInterval = refreshInt;
			}
		} else {
			this.refreshInterval = 0;
		}
	}
	
	/**
	 * Clamps the stored original interval in place: values of 0 and below, except -22, become 60,
	 * 1 to 14 become 15, and it becomes 300 when the argument is above 300. -22 stays -22, so
	 * setOriginalRefreshInterval then pauses.
	 */
	void validateOrigRefreshInterval(int refreshInt) {
		if (adType != MiterixAd.IaAdType.Interstitial) {
			if (this.originalRefreshInterval <= 0 && this.originalRefreshInterval != -22) {
				this.originalRefreshInterval = DEFAULT_REFRESH_INTERVAL;
			} else if (this.originalRefreshInterval < MIN_REFRESH_INTERVAL && this.originalRefreshInterval != -22) {
				this.originalRefreshInterval = MIN_REFRESH_INTERVAL;
			} else if (refreshInt > MAX_REFRESH_INTERVAL) {
				this.originalRefreshInterval = MAX_REFRESH_INTERVAL;
			} else if (this.originalRefreshInterval == 0 && 
					(affiliateVersion == null || 
					 !affiliateVersion.equals("AW"))) {
				this.originalRefreshInterval = MAX_REFRESH_INTERVAL;
			}
		}
	}
	
	/**
	 * The width comes from the default display in pixels and is also kept in dp for the request
	 * URL and the bridges.
	 */
	private void readScreenWidth() {
		Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.screenWidth = display.getWidth();
		this.mScreenWidthDpi = MiterixUtils.convertPixelToDp(appContext, screenWidth);
	}

	private void readScreenHeight() {
		Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.screenHeight = display.getHeight();
		this.mScreenHeightDpi = MiterixUtils.convertPixelToDp(appContext, screenHeight);
	}

	/**
	 * Runs on the handler's thread: sends the id report if needed, builds the ad request, sets up
	 * the WebView, its bridges and the fade animations, then starts the download.
	 */
	protected void displayAd(Context appContext) {
		SharedPreferences settings = appContext.getSharedPreferences(SHARED_INSTALL_SETTINGS, Context.MODE_PRIVATE);
		String mPackageName = appContext.getPackageName();
		// The per-package install flag is set by postData once a report gets an HTTP 200 answer.
		boolean isInstall = settings.getBoolean(mPackageName + " install", false);

		// A report is needed until the install flag is set, and again every 24 hours.
		if (!isInstall || isIdsReportRequiredByElapsedHours()) {
			// the lock, held until the wait, keeps the report's notify from coming before it; the wait lasts at most the report's connect and read timeouts
			synchronized (syncObj) {
				postData();
				waitSync(3000 + 5000);
			}
		}
		
		// An expanded-page instance loads its given URL, so it builds no ad request.
		if (!isExpanded) {
			createAdRequest();
		}
		
		try {
			WebSettings webSettings = getSettings();
			// Stored statically before any download so the worker threads can send it.
			MiterixAdView.userAgent = webSettings.getUserAgentString();
			webSettings.setJavaScriptEnabled(true);

			// Video plugins and the chrome client that handles full-screen video are set up only
			// on FROYO and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				IaSettings.setPlugins(webSettings);
				mAdvancedWebChromeClient = new IaAdvancedWebChromeClient();
				setWebChromeClient(mAdvancedWebChromeClient);
			}
			
			// Remote debugging of page content is turned on only for debuggable apps on KitKat or
			// later.
			if (MiterixUtils.isKitKatUp() && (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				setWebContentsDebuggingEnabled(true);
			}
			
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setSavePassword(false);

			// The bridges get the screen size read by setBaseUrl during createAdRequest; an
			// expanded-page instance skips that, so it passes zeros.
			iaJavascriptBridge = new IaJavascriptBridge(this, appContext, screenWidth, screenHeight);
			mORMMAJavascriptBridge = new IaORMMAJavascriptBridge(this, appContext, screenWidth, screenHeight);
			mGeneralJavascriptBridge = new IaGeneralJavascriptBridge(this);
			
			// Names under which the page's bridge scripts find the native objects; the ORMMA and
			// MRAID names each share one bridge instance.
			addJavascriptInterface(mORMMAJavascriptBridge, "ORMMAUtilityControllerBridge");
			addJavascriptInterface(mORMMAJavascriptBridge, "ORMMADisplayControllerBridge");
			addJavascriptInterface(mORMMAJavascriptBridge, "ORMMAXControllerBridge");
			addJavascriptInterface(iaJavascriptBridge, "MRAIDDisplayControllerBridge");
			addJavascriptInterface(iaJavascriptBridge, "MRAIDXControllerBridge");
			
			addJavascriptInterface(mGeneralJavascriptBridge, "GeneralControllerBridge");

			// Link handling and the status query after load go through iaWebClient.
			setWebViewClient(iaWebClient);

			setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			setScrollContainer(false);
			setBackgroundColor(Color.TRANSPARENT);
			setPadding(0, 0, 0, 0);

			// Only inline ads fade; the view starts GONE, so the first fade-in, sent after the
			// status alert, shows it.
			if (!isExpanded && adType != MiterixAd.IaAdType.Interstitial) {
				fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
				fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);

				fadeAnimationListener = new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						if (animation == fadeInAnimation) {
							setVisibility(VISIBLE);
						}
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						if (animation == fadeOutAnimation) {
							setVisibility(View.GONE);
						} else if (animation == fadeInAnimation) {
							setVisibility(VISIBLE);
						}
					}
				};
				fadeInAnimation.setAnimationListener(fadeAnimationListener);
				fadeOutAnimation.setAnimationListener(fadeAnimationListener);
				
				setVisibility(View.GONE);
			}
			// Starts the download; any failure while setting up the WebView ends this method
			// quietly, and no download starts then.
			requestAd();
		} catch (final Throwable e) {
		}
	}
	
	/**
	 * Tries the affiliate classes in a fixed order, and the first one found wins.
	 */
	void setAffiliateClass() {
		try {
			MiterixAdView.affiliateCls = Class.forName("com.miterix.api.adwhirl.Defines");
		} catch (ClassNotFoundException e) {
			try {
				MiterixAdView.affiliateCls = Class.forName("com.miterix.api.appcelerator.Defines");
			} catch (ClassNotFoundException e1) {
				try {
					MiterixAdView.affiliateCls = Class.forName("com.miterix.api.corona.Defines");
				} catch (ClassNotFoundException e2) {
					try {
						MiterixAdView.affiliateCls = Class.forName("com.miterix.api.livecode.Defines");
					} catch (ClassNotFoundException e3) {
						try {
							MiterixAdView.affiliateCls = Class.forName("com.miterix.api.stackmob.Defines");
						} catch (ClassNotFoundException e4) {
							try {
								MiterixAdView.affiliateCls = Class.forName("com.miterix.api.unity.Defines");
							} catch (ClassNotFoundException e5) {
								try {
									MiterixAdView.affiliateCls = Class.forName("com.miterix.api.unityprime.Defines");
								} catch (ClassNotFoundException e6) {}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds the base URL: the host chosen by testMode, the endpoint for the ad type, the
	 * distribution id, app id, version, screen size in dp, metadata, and the size and targeting
	 * parameters the publisher set.
	 */
	void setBaseUrl() {
		switch(testMode) {
			case -1:
				baseUrl = MiterixDefines.TEST_HOST_URL;
			break;
			case 1:
				baseUrl = MiterixDefines.TEST01_HOST_URL;
			break;
			case 2:
				baseUrl = MiterixDefines.TEST02_HOST_URL;
			break;
			case 3:
				baseUrl = MiterixDefines.CERT_HOST_URL;
			break;
			case 4:
				baseUrl = MiterixDefines.DEV01_HOST_URL;
			break;
			case 5:
				baseUrl = MiterixDefines.DEV02_HOST_URL;
			break;
			case 6:
				baseUrl = MiterixDefines.CLIENT01_HOST_URL;
			break;
			default:
				baseUrl = MiterixDefines.HOST_URL;
		}

		// Interstitial, text-only and every other type each use their own request endpoint.
		if (adType == MiterixAd.IaAdType.Interstitial) {
			baseUrl += "clientRequestWVFullScreenTouch?";
		} else if (adType == MiterixAd.IaAdType.Text) {
			baseUrl += "clientRequestWVTextOnly?";
		} else {
			baseUrl += "clientRequestWVBannerOnly?";
		}
		
		// Test hosts also get the verbose flag.
		if (testMode == -1 || (testMode >= 1 && testMode <= 6)){
			baseUrl += VERBOSE; // TODO: CHANGE TO LOG!!!!!!
		}
		
		// Empty or mismatched distribution ids are replaced: a text ad gets "600", any other type
		// gets "559", so a Banner given "600" is sent with "559".
		if (distributionID == null || distributionID.length() == 0 || (distributionID.equals("600") && adType != MiterixAd.IaAdType.Text) || (distributionID.equals("559") && adType == MiterixAd.IaAdType.Text)) {
			if (adType == MiterixAd.IaAdType.Text) {
				distributionID = "600";
			} else {
				distributionID = "559";
			}
		}
		
		// Screen size is read here, so each rebuild uses the current orientation.
		readScreenWidth();
		readScreenHeight();
		
		constructVersion();
		baseUrl += "po=" + distributionID + "&aid=" + appID + "&v=" + version + "&w=" + mScreenWidthDpi + "&h=" + mScreenHeightDpi + metaDataStr;
		
		boolean isRequiredAdWidth = false;
		boolean isRequiredAdHeight = false;
		// Only banners send size hints, and a required size hides the optional one for the same
		// side, e.g. required height 90 with optional height 50 sends only rh=90.
		if (adType == MiterixAd.IaAdType.Banner && isParameterChanged) {
			if (requiredAdHeight > 0) {
				baseUrl = removeParameter(baseUrl, "&rh=");
				baseUrl += "&rh=" + requiredAdHeight;
				isRequiredAdHeight = true;
			}
			if (requiredAdWidth > 0) {
				baseUrl = removeParameter(baseUrl, "&rw=");
				baseUrl += "&rw=" + requiredAdWidth;
				isRequiredAdWidth = true;
			}
			if (optionalAdHeight > 0 && !isRequiredAdHeight) {
				baseUrl = removeParameter(baseUrl, "&oh=");
				baseUrl += "&oh=" + optionalAdHeight;
			}
			if (optionalAdWidth > 0 && !isRequiredAdWidth) {
				baseUrl = removeParameter(baseUrl, "&ow=");
				baseUrl += "&ow=" + optionalAdWidth;
			}
		}
		if (isParameterChanged) {
			// Age is sent only above 1, so an age of 1, which setAge accepts, is not sent; gender
			// is sent as given, and keywords are URI-encoded.
			if (age > 1) {
				baseUrl = removeParameter(baseUrl, "&a=");
				baseUrl += "&a=" + age;
			}
			if (gender != null) {
				baseUrl = removeParameter(baseUrl, "&g=");
				baseUrl += "&g=" + gender;
			}
			if (keywords != null) {
				baseUrl = removeParameter(baseUrl, "&k=");
				baseUrl += "&k=" + Uri.encode(keywords);
			}
		}
	}
	
	void constructVersion() {
		if (version.length() < 11) {
			if (affiliateVersion != null) {
				version += affiliateVersion + "-";
			}
			version += "Android-";
			version += SDK_VERSION;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				version +=".7";
			} else {
				version +=".4";
			}
		}
	}
	
	/**
	 * Rebuilds the base URL when it is missing or the publisher changed a parameter, then adds
	 * per-request values; this runs for the first request only, since refreshes are started by
	 * MiterixRefreshTask.
	 */
	void createAdRequest() {
		if (baseUrl == null || baseUrl.length() == 0 || isParameterChanged) {
			setBaseUrl();
		}
 		adRequest = baseUrl;
 		// The client id may come from a file left by an earlier report; "-1" and empty mean none.
 		readFromFile(CLIENT_ID_FILE_NAME);
 		if (clientID != null && !clientID.equals("-1") && !clientID.equals("")) {
 			adRequest += "&cid=" + clientID;
 		}
 		// The cuid preference wins over the file copy.
 		getCuidFromSharedPreferences();
 		if (clientUniqueID != null && !clientUniqueID.equals("-1") && !clientUniqueID.equals("")) {
 			adRequest += "&cuid=" + clientUniqueID;
 		}
 		
 		long currentTime = System.currentTimeMillis();
 		long currTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTime);
 		long diffGPSTime = (currTimeInSeconds - startGPSTimeInSec); // in seconds

 		// Location is read on the first request after construction and then at most every 3 hours;
 		// between reads the last value is sent again.
 		if (isGPSfirstTime || diffGPSTime >= GPS_REFRESH_INTERVAL) {
 	 		location = getCoordinatesAsString(appContext);

 			startGPSTime = System.currentTimeMillis();
 			startGPSTimeInSec = TimeUnit.MILLISECONDS.toSeconds(startGPSTime);
 			isGPSfirstTime = false;
		}
		
		// Sent as "lat,long" only when a location is known.
		if (location != null) {
			adRequest += "&lg=" + location;
		}
		
		// Any network other than "cell" is reported as WIFI.
		if (IaNetwork.getNetwork(appContext).equals("cell")) {
			adRequest += "&nt=3G";
		} else {
			adRequest += "&nt=WIFI";
		}
		
		if (adType != MiterixAd.IaAdType.Text) {
			// Text ads send no feature flag; other types send one value when HTML5 video is
			// supported and another when it is not.
			if (isHTML5VideoSupport()) {
				adRequest += "&f=628"; // HTML5 is supported
			} else {
				adRequest += "&f=116";
			}
		}
		if (packageName != null) {
			adRequest += "&bid=" + packageName;
		}
		// The millisecond timestamp makes each request URL different.
		adRequest += "&t=" + System.currentTimeMillis();
	}
	
	/**
	 * Opens the given URL in an external activity
	 * @param destURL
	 * @return
	 */
	private boolean browse(String destURL) {
		// Reports success even when no activity can handle the URL; false only when building or
		// starting the intent throws.
		boolean isSucceeded = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destURL));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (intent.resolveActivity(appContext.getPackageManager()) != null) {
				appContext.startActivity(intent);
				if (internalListener != null && !isExpanded) {
					internalListener.closeFullScreen();
				}
			}
			// Closing the full-screen screen happens only when an activity was found.
			isSucceeded = true;
		} catch (Exception e) {
		}

		return isSucceeded;
	}

	/**
	 * Synchronized so two callers cannot start downloads at the same moment; the work itself runs
	 * on a new thread.
	 */
	protected synchronized void requestAd() {
		performHttpRequest();
	}
	
	void performHttpRequest() {
		// Interstitials and expanded pages always load; an inline ad loads only while its window
		// is visible and the screen is on, and otherwise nothing is requested and no refresh is
		// rescheduled here.
		if (adType == MiterixAd.IaAdType.Interstitial || isExpanded || (getWindowVisibility() == View.VISIBLE && MiterixUtils.isScreenOn(appContext))){
			if (mViewState == ViewState.DEFAULT) {
				// Set before the thread starts so expand and resize are refused from this point
				// until onPageFinished.
				this.mIsRefreshingFlag = true; 
			    Thread downloadAdThread = new Thread() {
				    public void run() {
					    try {
					    	DefaultHttpClient httpClient = new DefaultHttpClient(); 
					    	// 3-second connect and 5-second read timeouts, the same values the id
					    	// report uses.
					    	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
					    	HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
					    	HttpGet httpGet = null;
					    	if (isExpanded) {
					    		httpGet = new HttpGet(expandedUrl);
					    	} else {
					    		httpGet = new HttpGet(adRequest);
					    	}
					    	
							// Sends the WebView's own user agent string, read in displayAd.
							httpGet.setHeader("User-Agent", userAgent);
						    HttpResponse httpResponse = httpClient.execute(httpGet);
							int responseCode = httpResponse.getStatusLine().getStatusCode();
						    
						    if (responseCode == HttpURLConnection.HTTP_OK) {
						        HttpEntity entity = httpResponse.getEntity();
						        // Unwraps gzip when the response says so and records the encoding
						        // and type headers.
						        InputStream inputStreamZip = getUngzippedContent(entity);

							    if (contentEncoding == null || contentEncoding.equals("")) {
							    	contentEncoding = DEFAULT_CONTENT_ENCODING;
							    }
							    if (contentType == null) {
							    	contentType = DEFAULT_CONTENT_TYPE;
							    }
							    // Reads the body into responseStr using the platform's default
							    // charset.
							    inputStreamToString(inputStreamZip);
							    // Throws when the response has no parsable ad type, and the catch
							    // below then reports a failure.
							    mGetterAdType = getAdType(responseStr);

							    // The old inline ad fades out first; the thread sleeps for the
							    // fade so the swap is not seen.
							    if (!isExpanded && adType != MiterixAd.IaAdType.Interstitial) {
							    	mHandler.sendEmptyMessage(FADE_OUT_MSG);
							    	try {
							    		sleep(ANIMATION_DURATION);
							    	} catch (InterruptedException e) {
							    	}
							    }

							    // The page is built as: open tags, a container div for inline ads,
							    // the ORMMA and MRAID scripts, the ad body, the closing div, then
							    // alignment CSS or an interstitial close image, then close tags.
							    String origResponseStr = responseStr;

							    if (adType == MiterixAd.IaAdType.Interstitial) {
							    	responseStr = MiterixScripts.interstitialHtmlOpenTags;
							    } else {
							    	responseStr = MiterixScripts.htmlOpenTags;
							    }

							    // Only inline ads get the container div that the alignment CSS
							    // places.
							    if (!isExpanded && adType != MiterixAd.IaAdType.Interstitial) {
							    	responseStr += "<div id=\"iaAndroidContainer\">";
							    }
							    responseStr += MiterixScripts.ormma_bridge + MiterixScripts.ormma_script + MiterixScripts.mraid_bridge + MiterixScripts.mraid_script + origResponseStr;
							    responseStr += "</div>\n";
							    
							    // Alignment CSS for the publisher's chosen position, centre when
							    // none matches.
							    if (!isExpanded && adType != MiterixAd.IaAdType.Interstitial) {
								    switch (adAlignment) {
									case TOP_LEFT:
										responseStr += MiterixScripts.topLeftCss;
										break;
									case TOP_CENTER:
										responseStr += MiterixScripts.topCenterCss;
										break;
									case TOP_RIGHT:
										responseStr += MiterixScripts.topRightCss;
										break;
									case BOTTOM_LEFT:
										responseStr += MiterixScripts.bottomLeftCss;
										break;
									case BOTTOM_CENTER:
										responseStr += MiterixScripts.bottomCenterCss;
										break;
									case BOTTOM_RIGHT:
										responseStr += MiterixScripts.bottomRightCss;
										break;
									case CENTER_LEFT:
										responseStr += MiterixScripts.centerLeftCss;
										break;
									case CENTER:
										responseStr += MiterixScripts.centerCss;
										break;
									case CENTER_RIGHT:
										responseStr += MiterixScripts.centerRightCss;
										break;
									default:
										responseStr += MiterixScripts.centerCss;
									}
								    responseStr += MiterixScripts.clearStyleScript;
							    } else if (adType == MiterixAd.IaAdType.Interstitial) {
							    	try {
											// An app can set its own interstitial close image
											// through a string resource named iaCloseUrl; when it
											// is missing, getString throws and the catch below
											// leaves the page as it is.
											final int resId = appContext.getResources().getIdentifier("iaCloseUrl", "string", appContext.getPackageName());
											String closeUrl = appContext.getString(resId);
											if (URLUtil.isValidUrl(closeUrl)) {
												StringBuilder htmlInnerCloseBuilder = new StringBuilder();
												htmlInnerCloseBuilder.append("<script>\nvar newClose = new Image();\n")
												    .append("newClose.src = \"")
												    .append(appContext.getString(resId))
												    .append("\";\n")
												    .append("document.getElementById(\"iaSkip\").innerHTML = \"\";\n")
												    .append("document.getElementById(\"iaSkip\").appendChild(newClose);\n")
												    .append("</script>");
												
												responseStr += htmlInnerCloseBuilder.toString();
											} 
				    		    	} catch (Exception e) {}
							    }
							    
							    responseStr += MiterixScripts.htmlCloseTags;
							    // Loading is skipped when the ad left the default state during the
							    // download.
							    if (mViewState == ViewState.DEFAULT) {
							    	mHandler.sendEmptyMessage(LOAD_DATA_MSG);
			        			}
			    			}
					    } catch (Exception e) {
					    	// Only exceptions reach this path; a non-200 response loads nothing
					    	// and reports no failure.
					    	if (!isExpanded && internalListener != null) {
					    		if (adType != MiterixAd.IaAdType.Interstitial) {
					    			internalListener.onIaAdFailed();
					    		} else {
					    			internalListener.onIaFailedToLoadInterstitialAd();
					    		}
					    		internalListener.closeFullScreen();
					    	}
					    } finally {
					    	// Inline ads schedule the next refresh with the original interval on
					    	// success and failure alike.
					    	if (adType != MiterixAd.IaAdType.Interstitial && !isExpanded) {
					    		setOriginalRefreshInterval(originalRefreshInterval);
					    	}
					    }
				    }
			    };
			    downloadAdThread.start();
			}
		}
	}

	MiterixAd.IaAdType getAdType() {
		return this.adType;
	}
	
	int getGetterAdType() {
		return mGetterAdType;
	}

	/**
	 * After a click the interval is forced to 1 second with no validation; otherwise it is
	 * validated, and -22 gives 0, which disables refresh and cancels the task.
	 */
	synchronized void setRefreshInterval(int seconds, boolean adClicked) {
		// in case the ad was clicked, there is no need to validate the refresh interval!
		if (!adClicked) {
			validateRefreshInterval(seconds);
		} else {
			this.refreshInterval = 1;
		}
		// Scheduling happens only for inline, non-expanded ads and only when the scheduler is
		// idle, so a task already waiting is not replaced.
		if (this.refreshInterval > 0) {
			this.setAutorefreshEnabled(true);
			if(adType != MiterixAd.IaAdType.Interstitial && !isExpanded) {
				if (refreshScheduler == null) {
					refreshScheduler = new MiterixAdViewScheduler();
				}
				// Unlike setOriginalRefreshInterval, this does not schedule while a task is
				// pending.
				if (!refreshScheduler.getIsBusy()) {
					refreshScheduler.scheduleTask(new MiterixRefreshTask(this, refreshScheduler),
							this.refreshInterval);
				}
			}
		} else { // refresh is paused
			this.setAutorefreshEnabled(false);
			if (refreshScheduler != null) {
				refreshScheduler.cancelRefreshTask();
			}
		}
	}
	
	/**
	 * Does nothing while the window lacks focus; otherwise clamps the original interval and
	 * schedules a refresh with it, or pauses when it is not positive.
	 */
	synchronized void setOriginalRefreshInterval(int seconds) {
		if (mIsVisible) {
			validateOrigRefreshInterval(seconds);
			if (this.originalRefreshInterval > 0) {
				this.setAutorefreshEnabled(true);
				if(adType != MiterixAd.IaAdType.Interstitial && !isExpanded) {
					if (refreshScheduler == null) {
						refreshScheduler = new MiterixAdViewScheduler();
					}
					// Schedules without checking whether a task is already pending.
					refreshScheduler.scheduleTask(new MiterixRefreshTask(this, refreshScheduler),
							this.originalRefreshInterval);
				}
			} else { // refresh is paused
				this.setAutorefreshEnabled(false);
				if (refreshScheduler != null) {
					refreshScheduler.cancelRefreshTask();
				}
			}
		}
	}
	
	/**
	 * Get Android phone latitude and longitude
	 * @return
	 */
	private static Location getCoordinates(Context context) {
		// Static and cached: once a location is known, later calls return it without touching the
		// location service, and the listener registered below keeps it current.
		if (coordinates == null && context != null) {
			// Locks the passed context so two views built on it do not register location updates
			// together.
			synchronized (context) {
				boolean permissions = false;
				LocationManager manager = null;
				String provider = null;
				// Coarse location is tried first, and only providers that are enabled and need no
				// cost are chosen.
				if (context
						.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					permissions = true;
					manager = (LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE);
					if (manager != null) {
						Criteria criteria = new Criteria();
						criteria.setAccuracy(Criteria.ACCURACY_COARSE);
						criteria.setCostAllowed(false);
						provider = manager.getBestProvider(criteria, true);
					}
				}
				// Fine location is tried only when no coarse provider was found.
				if (provider == null
						&& context
								.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					// coarse failed, so try again for best
					permissions = true;
					manager = (LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE);
					if (manager != null) {
						Criteria criteria = new Criteria();
						criteria.setAccuracy(Criteria.ACCURACY_FINE);
						criteria.setCostAllowed(false);
						provider = manager.getBestProvider(criteria, true);
					}
				}

				// No permission logs a warning; permission with no provider logs that ads are not
				// geotargeted; otherwise the last known location is taken and updates are
				// requested every 15 minutes or 200 metres on the main looper.
				if (!permissions) {
					Log.w("MiterixAd",
							"Cannot access user's location.  To improve your revenue open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.ACCESS_COURSE_LOCATION\" />");
				} else if (provider == null) {
					Log.d("MiterixAd",
							"No location providers are available.  Ads will not be geotargeted.");
				} else {
					// we have a provider, so get current best location
					coordinates = manager.getLastKnownLocation(provider);
					// request any future updates
					manager.requestLocationUpdates(provider, 900000, 200,
							new LocationListener() {
								public void onLocationChanged(Location location) {
									coordinates = location;
								}

								public void onProviderDisabled(String provider) {
								}

								public void onProviderEnabled(String provider) {
								}

								public void onStatusChanged(String provider,
										int status, Bundle extras) {
								}
							}, context.getMainLooper());
				}
			}
		}

		// Null when no permission, no provider, or no last known location exists.
		return coordinates;
	}

	/**
	 * Formats the location as "latitude,longitude", or gives null when none is known.
	 */
	static String getCoordinatesAsString(Context context) {
		String result = null;
		Location l = getCoordinates(context);
		if (l != null) {
			result = l.getLatitude() + "," + l.getLongitude();
		}
		return result;
	}
	
	private String getAndroidDeviceID() {
		// Also stores the value in androidID, so the constructor's assignment repeats it.
		androidID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		return androidID;
	}
	
	private String getDeviceID() {
		// Any exception, such as a missing permission, leaves deviceID null.
		try {
			TelephonyManager tm = (TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
		} catch (Exception e) {
		}
		return deviceID;
	}
	
	/**
	 * In order to keep ids coming from calls to rever API consistent and coherent,
	 * client unique id (cuid) must be saved persistently on the device and then sent again back to reverseAPI calls,
	 * if this is the first time the app is loaded and no cuid has been retrieved yet,
	 * this string is set to "-1" by default.
	 * @param fileName
	 */
	private void readFromFile(String fileName) {
		// Reads the whole file into the static field matching its name; a missing or unreadable
		// file, or an empty one, leaves that field as it was.
		try {
			FileInputStream fis = appContext.openFileInput(fileName);
			// available() is taken as the full file size, and the bytes are read in one call.
			byte[] paramByteArr = new byte[fis.available()];
			
			int bytesRead = fis.read(paramByteArr);
			fis.close();
			// The bytes are decoded with the platform default charset.
			if (bytesRead > 0) {
				if (fileName.equals(LAST_IDS_REPORTED_TIME_FN)) {
					lastIdsReportedTime = new String(paramByteArr);
				} else if (fileName.equals(CLIENT_ID_FILE_NAME)) {
					clientID = new String(paramByteArr);
				} else if (fileName.equals(CLIENT_UNIQUE_ID_FILE_NAME)) {
					clientUniqueID = new String(paramByteArr);
				} else if (fileName.equals(INSTALL_FILE_NAME)) {
					wasInstalled = Boolean.parseBoolean(new String(paramByteArr));
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * In order to keep ids coming from calls to rever API consistent and coherent,
	 * client unique id (cuid) must be saved persistently on the device and then sent again back to reverseAPI calls.
	 * 
	 * @param fileName
	 */
	protected void writeToFile(String fileName) {
		// Deletes any existing file and writes the static value that matches the name; any
		// exception, such as a null value, is swallowed after the delete.
		try {
			// The file is deleted first, so the new value is never appended to an old one.
			if (isFileExists(appContext, fileName)) {
				appContext.deleteFile(fileName);
			}
			if (fileName.equals(CLIENT_ID_FILE_NAME)) {
				FileOutputStream fos = appContext.openFileOutput(CLIENT_ID_FILE_NAME, Context.MODE_PRIVATE);
				fos.write(clientID.getBytes());
				fos.close();
			} else if (fileName.equals(LAST_IDS_REPORTED_TIME_FN)) {
				FileOutputStream fos = appContext.openFileOutput(LAST_IDS_REPORTED_TIME_FN, Context.MODE_PRIVATE);
				fos.write(lastIdsReportedTime.getBytes());
				fos.close();
			} else if (fileName.equals(CLIENT_UNIQUE_ID_FILE_NAME)) {
				FileOutputStream fos = appContext.openFileOutput(CLIENT_UNIQUE_ID_FILE_NAME, Context.MODE_PRIVATE);
				fos.write(clientUniqueID.getBytes());
				fos.close();
			} else if (fileName.equals(INSTALL_FILE_NAME)) {
				FileOutputStream fos = appContext.openFileOutput(INSTALL_FILE_NAME, Context.MODE_PRIVATE);

				if (wasInstalled) {
					fos.write(String.valueOf(true).getBytes());
				} else {
					fos.write(String.valueOf(false).getBytes());
				}
				fos.close();
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Locks the shared static lock while checking the file.
	 */
	private boolean isFileExists(Context context, String fileName) {
		synchronized (MiterixAdView.lock) {
			return context.getFileStreamPath(fileName).exists();
		}
	}

	private void handleJsAlert(String message, JsResult result) {
		// Parses markers in the alert text. For "7errorOKwidth320height50adtype2" the code is the
		// text between "error" and "width", "OK", the width is "320" and the height "50"; the text
		// must contain "adtype" whenever it contains "height".
		int indexOfError = message.indexOf("error");
		int indexOfWidth = message.indexOf("width");
		int indexOfHeight = message.indexOf("height");
		int indexOfAdtype = message.indexOf("adtype");
		int indexOfPlayerState = message.indexOf("playerState");
		
		// A player state report, e.g. "playerStatePAUSED", stores "PAUSED", skipping the 11 marker
		// characters, and ends here.
		if(indexOfPlayerState >= 0) {
			playerState = message.substring(indexOfPlayerState + 11, message.length());
			result.confirm();	
		} else if (indexOfError >= 0) {
			if(indexOfWidth >= 0){
				String adWidthTmp = String.valueOf(DEFAULT_AD_WIDTH);
				String adHeightTmp = String.valueOf(DEFAULT_AD_HEIGHT);
				// The status code is the text after "error", up to "width" or to the end.
				errorCode = message.substring(indexOfError + 5, indexOfWidth);

				if (indexOfHeight >= 0) {
					adWidthTmp = message.substring(indexOfWidth + 5, indexOfHeight);
					adHeightTmp = message.substring(indexOfHeight + 6, indexOfAdtype);
					try {
						retrievedAdWidth = Integer.parseInt(adWidthTmp);
						retrievedAdHeight = Integer.parseInt(adHeightTmp);
					} catch (Exception e) {
						retrievedAdWidth = DEFAULT_AD_WIDTH;
						retrievedAdHeight = DEFAULT_AD_HEIGHT;
					}
				} else {
					// Without a height marker the height falls back to 50 dp, and the width keeps
					// its last value.
					retrievedAdHeight = DEFAULT_AD_HEIGHT;
				}
			} else {
				retrievedAdWidth = DEFAULT_AD_WIDTH;
				errorCode = message.substring(indexOfError + 5, message.length());
			}
 		
			// Internal Error and Invalid Input are failures, House Ad is a default ad, and OK or
			// Unknown App Id count as received; other codes call back nothing.
			if (errorCode.equals(ERROR_CODE_INTERNAL_ERROR) || errorCode.equals(ERROR_CODE_INVALID_INPUT)) {
				if (internalListener != null) { 
					if (adType != MiterixAd.IaAdType.Interstitial) {
						internalListener.onIaAdFailed();
					} else {
						internalListener.onIaFailedToLoadInterstitialAd();
					}
					internalListener.closeFullScreen();
				}
			} else if (errorCode.equals(ERROR_CODE_HOUSE_AD) && internalListener != null) {
				if (adType != MiterixAd.IaAdType.Interstitial) {
					internalListener.onIaDefaultAdReceived();
				} else {
					internalListener.onIaDefaultInterstitialAdLoaded();
				}
			} else if ((errorCode.equals(ERROR_CODE_OK) || errorCode.equals(ERROR_CODE_UNKNOWN_APP_ID)) && internalListener != null) {
				if (adType != MiterixAd.IaAdType.Interstitial) {
					internalListener.onIaAdReceived();
				} else {
					internalListener.onIaInterstitialAdLoaded();
				}
			}
			// Confirming releases the page's alert call so its scripts go on.
			result.confirm();
			
			// After cleanUp the handler is null and no display work follows.
			if (mHandler != null ) {
				if (adType != MiterixAd.IaAdType.Interstitial) {
					// Inline ads fade in, expanded pages are shown at once, and interstitials are
					// left to their activity.
					if (!isExpanded) {
						mHandler.sendEmptyMessage(FADE_IN_MSG);
					} else {
						setVisibility(View.VISIBLE);
					}
				}
				
				// A required size beats the size the page reported; each is converted from dp to
				// pixels before it is applied to the view and its ad container.
				if (adType != MiterixAd.IaAdType.Interstitial) {
					int adParamsWidth = 0;
					if (requiredAdWidth > 0) {							
						calcAdWidth(requiredAdWidth);
						adParamsWidth = getCalcAdWidth();
					} else if (retrievedAdWidth > 0) {
						calcAdWidth(retrievedAdWidth);
						adParamsWidth = getCalcAdWidth();
					}
					if (adParamsWidth > 0) {
						setAdContainerLayoutParamsWidth(adParamsWidth);
					}
					
					int adParamsHeight = 0;
					if (requiredAdHeight > 0) {
						calcAdHeight(requiredAdHeight);
						adParamsHeight = getCalcAdHeight();
					} else if (retrievedAdHeight > 0) {
						calcAdHeight(retrievedAdHeight);
						adParamsHeight = getCalcAdHeight();
					}
					if (adParamsHeight > 0) {
						setAdContainerLayoutParamsHeight(adParamsHeight);
					}
					setVisibility(View.VISIBLE);
					((ViewGroup) getParent()).setVisibility(View.VISIBLE);
				}
				
				// Posted so it runs after layout: the first alert records the default position and
				// size and passes them with max and screen size to the MRAID bridge, and every
				// alert updates the current position.
				this.post(new Runnable() {
					
					@Override
					public void run() {
						
						if (firstTime) {
							firstTime = false;
							int[] location = getRelativeLocation();
							mDefaultX = location[0];
							mDefaultY = location[1];
							mDefaultWidth = mInitLayoutWidth;
							mDefaultHeight = mInitLayoutHeight;
							
							JSONObject jsonDefaultAndCurrentPosition = getDefaultPosition();
							iaJavascriptBridge.setDefaultPosition(jsonDefaultAndCurrentPosition);
							iaJavascriptBridge.setCurrentPosition(jsonDefaultAndCurrentPosition);
							iaJavascriptBridge.setMaxSize(getMaxSize());
							iaJavascriptBridge.setScreenSize(getScreenSize());
						}
						
						// Current position is sent to the bridge on every status alert.
						setCurrentPositionToJS();
						
					}
				});
				// MRAID events go in this order: screen size, viewable, default state, placement
				// type, and last the ready event.
				loadUrl("javascript:window.mraidbridge.fireChangeEvent({ screenSize : {width:" + screenWidth + ", height:" + screenHeight + "} });");
				
				loadUrl("javascript:window.mraidbridge.fireChangeEvent({ viewable : 'true' });");
				loadUrl("javascript:window.mraidbridge.fireChangeEvent({ state : 'default' });");
				
				if (adType == MiterixAd.IaAdType.Interstitial) {
					loadUrl("javascript:window.mraidbridge.fireChangeEvent({ placementType : 'interstitial' });");
				} else {
					loadUrl("javascript:window.mraidbridge.fireChangeEvent({ placementType : 'inline' });");
				}
				loadUrl("javascript:window.mraidbridge.fireReadyEvent();");
				
				// ORMMA gets a single change event with state, network, sizes, default position
				// and orientation in degrees.
				loadUrl("javascript:window.ormmaview.fireChangeEvent({ state: 'default'," + 
						" network: '" + IaNetwork.getNetwork(appContext) + "',"+
						"size: { width: " + mInitLayoutWidth + ", height: " + mInitLayoutHeight + " }," + 
						" maxSize: { width: " + screenWidth + ", height: " + screenHeight + " }," + 
						" screenSize: { width: " + screenWidth + ", height: " + screenHeight + " }," +
						" defaultPosition: { x:" + getLeft() + ", y: " + getTop() + ", width: " + mInitLayoutWidth + ", height: " + mInitLayoutHeight + " }," +
						" orientation:" + getOrientation() + "," + 
						" supports: [ 'level-1', 'screen' ]" + 
						" });");
				
				// TODO: Improve here - checking the adType only
				if (mGetterAdType == GETTER_ADTYPE_VAST && adType == MiterixAd.IaAdType.Interstitial) {
					// A VAST interstitial is started by a synthetic tap when its player is paused
					// or idle.
					performVastAutoclick();
				}
			}
		}
	}
	
	@Override
	public void loadUrl(String url) {
		// Page script calls go through invokeJS; other URLs load as usual, and null is ignored.
		if (url != null) {
			if (url.startsWith("javascript:")) {
				invokeJS(url);
			} else {
				super.loadUrl(url);
			}
		}
	}
	
	void invokeJS(String js) {
		// KitKat and later run the script with evaluateJavascript and ignore its result; older
		// versions load it as a javascript: URL through the superclass to avoid calling loadUrl
		// again.
		if (MiterixUtils.isKitKatUp()) {
			evaluateJavascript(js, new ValueCallback<String>() {

				@Override
				public void onReceiveValue(String s) {
					//TODO: Handle js result?
				}
			});
		
		} else {
			super.loadUrl(js);
		}
	}
	
	private void performVastAutoclick() {
		// TODO: make sure video is playing
		
		loadUrl("javascript:if(typeof iaVideoPlayer !== 'undefined' && typeof iaVideoPlayer.getState === 'function') {alert('playerState'+iaVideoPlayer.getState())}");
		
		
		// The alert above is handled after this method returns, so this reads playerState as left
		// by an earlier alert, which is empty the first time.
		if (PLAYER_STATE_PAUSED.equals(playerState) || PLAYER_STATE_IDLE.equals(playerState)) {
			post(new Runnable() {
				
				@Override
				public void run() {
					// Sends a down and then, in a separate post, an up event at the screen centre,
					// with event times 100 ms after the clock read.
					long downTime = SystemClock.uptimeMillis();
					long downEventTime = SystemClock.uptimeMillis() + 100;
					float x = screenWidth / 2;
					float y = screenHeight / 2;
					int metaState = 0;
					MotionEvent motionEventDown = MotionEvent.obtain(   
							downTime,
							downEventTime,   
							MotionEvent.ACTION_DOWN,x, y, metaState  
							);
						
					dispatchTouchEvent(motionEventDown);
					
					post(new Runnable() {
						
						@Override
						public void run() {
							long upTime = SystemClock.uptimeMillis();
							long upEventTime = SystemClock.uptimeMillis() + 100;
							float x = screenWidth / 2;
							float y = screenHeight / 2;
							int metaState = 0;
							MotionEvent motionEventUp = MotionEvent.obtain(   
									upTime,
									upEventTime,   
									MotionEvent.ACTION_UP,x, y, metaState  
									);
						
							dispatchTouchEvent(motionEventUp);
						}
					});
				}
			});
		}
		
		// On Honeycomb and later, the first player time event toggles play and pause and starts
		// playback, then removes its own listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // We support java script interface only from API level 11
			loadUrl("javascript:(function() { \n"
					+ "\tvar iaVastTimeEventListener = function(time) { \n"
					+ "\t\tiaVideoPlayer.setPlayPause(); \n"
					+ "\t\tiaVideoPlayer.setPlay(); \n"
					+ "\t\tiaVideoPlayer.removeListener('time', iaVastTimeEventListener); \n"
					+ "\t};"
					+ "\tiaVideoPlayer.addListener('time', iaVastTimeEventListener); \n"
					+ "})();");
		}
	}
	
	/**
	 * Get Http Content  - Raw data (HTML Document) only
	 * @param ipUrl
	 * @return
	 * @throws Exception
	 */
	static synchronized String httpGetRaw (String ipUrl)throws Exception{
        // Static and synchronized across all instances; a non-200 reply throws IOException with
        // the code and message, and the body is decoded with the Content-Encoding header, or utf-8
        // when it is missing.
        InputStream inputStream = null;
        String data = "";

        URL url = new URL(ipUrl);
    	
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setRequestMethod("GET");
        httpConnection.setRequestProperty("User-Agent", userAgent);
        int responseCode = httpConnection.getResponseCode();
        String responseMsg = httpConnection.getResponseMessage();
        
        // The message is the code followed by the server's reason text.
        if (responseCode != HttpURLConnection.HTTP_OK) { 
        	throw new IOException("HTTP response code: " + responseCode + responseMsg);
        } else { 
        	String contentEncoding = httpConnection.getContentEncoding();
        	inputStream = httpConnection.getInputStream(); 
        	
        	// The Content-Encoding header value is used as the charset name when decoding.
        	if (contentEncoding == null) {
        		contentEncoding = DEFAULT_CONTENT_ENCODING;
        	}
        	
        	// Reads the full body from the same connection.
        	byte[] buffer = getData(httpConnection);
        	data = new String (buffer, contentEncoding);         
			
			if (inputStream != null) {
				inputStream.close();
			}
        }
		return data;
	}
	
	protected static byte[] getData(HttpURLConnection httpConnection) throws IOException {
		// Reads the whole body: in one readFully when the length is known, else byte by byte until
		// end of stream; the stream is closed either way.
		InputStream in = null;
		byte[] buffer = null;
		try {
			in = httpConnection.getInputStream();
			int contentLength = httpConnection.getContentLength();
			// With a known length, readFully throws when the stream ends early.
			if (contentLength > 0) {
				buffer = new byte[contentLength];
				new DataInputStream(in).readFully(buffer);
			} else {
				ByteArrayOutputStream bos = null;
				try {
					bos = new ByteArrayOutputStream();
					int b;
					while ((b = in.read()) != -1) {
						bos.write(b);
					}
					buffer = bos.toByteArray();
				} finally {
					if (bos !=null) {
						bos.close();
					}
				}
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return buffer;
	}
	
	@Override
	protected void onMeasure(int w, int h) {
		// Only calls the superclass measure.
		super.onMeasure(w, h);
	}
	
	private void setAdContainerLayoutParamsWidth(int width) {
		// Sets the width on this view and, when the parent is the ad container class, on the
		// parent too, so both share the ad's size.
		getLayoutParams().width = width;
		View parent = (View)this.getParent();
		if (parent instanceof MiterixAd) {
			parent.getLayoutParams().width = width;
		}
	}
	
	private void setAdContainerLayoutParamsHeight(int height) {
		getLayoutParams().height = height;
		View parent = (View)this.getParent();
		if (parent instanceof MiterixAd) {
			parent.getLayoutParams().height = height;
		}
	}
	
	private void setAdContainerLayoutParams(int width, int height) {
		// Applies width then height through the two single-side helpers.
		setAdContainerLayoutParamsWidth(width);
		setAdContainerLayoutParamsHeight(height);
	}
	
	private int calcFinalAdHeight(int heightInPixels) {
		// Snaps a measured height to the closest of 50, 90 and 250 dp in pixels. At density 2 the
		// candidates are 100, 180 and 500; 120 gives gaps 20, 60 and 380 and picks 100, while 140
		// ties at 40 and the later 180 wins because the test is <=.
		int finalAdHeight = -1;
		int smallestGap = 0;
		int convertedDefaultHeight;
		for (int i = 0; i < AD_HEIGHTS_ARR.length; i++) {
			convertedDefaultHeight = MiterixUtils.convertDpToPixel(appContext, AD_HEIGHTS_ARR[i]);
			int gap = Math.abs(convertedDefaultHeight - heightInPixels);
			// The -1 check makes the first candidate the starting best whatever its gap.
			if (gap <= smallestGap || finalAdHeight == -1) {
				smallestGap = gap;
				finalAdHeight = convertedDefaultHeight;
			}
		}
		
		return finalAdHeight;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only inline ads take their size from layout, and only on a changed layout with a
		// non-zero height.
		if (adType != MiterixAd.IaAdType.Interstitial) {
			if (changed) {
				if (b - t > 0) {
					int adParamsHeight;
					// With no required or reported width, the measured width becomes the ad width
					// and the container wraps its content.
					if (requiredAdWidth <= 0 && retrievedAdWidth <= 0) {
						setCalcAdWidth(r - l);
						setAdContainerLayoutParamsWidth(LayoutParams.WRAP_CONTENT);
					}
					// With no required or reported height, the measured height is snapped to a
					// standard ad height and applied to the view and its container.
					if (requiredAdHeight <= 0 && retrievedAdHeight <= 0) {
						int heightInPixels = b - t;
						int finalAdHeight = calcFinalAdHeight(heightInPixels);
						setCalcAdHeight(finalAdHeight);
						adParamsHeight = getCalcAdHeight();
						setAdContainerLayoutParamsHeight(adParamsHeight);
					}
					
					// The computed size becomes the default size that close and resize go back to.
					mInitLayoutWidth = getCalcAdWidth();
					mInitLayoutHeight = getCalcAdHeight();
				}
			}
		}
	}
	
	private void finalizeResize(int width, int height) {
		// Sets RESIZED and sends the MRAID size and state events; the ORMMA event is sent by the
		// caller.
		mViewState = ViewState.RESIZED;

		invokeJS("javascript:window.mraid.sendChangeSizeEvent(" + width + ", " + height + ");");
		loadUrl("javascript:window.mraidbridge.fireChangeEvent({ state : 'resized' });");

		// Lays the view out again with the new params before the listener hears of the resize.
		requestLayout();
		if (internalListener != null) {
			internalListener.onIaAdResize();
		}
	}
	
	private void addCustomCloseView(String customClosePosition, RelativeLayout container) {
		// Adds a transparent 50x50-pixel touch region at the given position; a position that
		// matches no known value gets no rules and sits at the container's top left.
		mCustomCloseRegionView = new View(appContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(50, 50); // TODO: Change to the real value.
		if (customClosePosition.equals(RESIZE_PROP_CUSTOM_CLOSE_POSITION_BOTTOM_CENTER)) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		} else if(customClosePosition.equals(RESIZE_PROP_CUSTOM_CLOSE_POSITION_BOTTOM_LEFT)) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		} else if(customClosePosition.equals(RESIZE_PROP_CUSTOM_CLOSE_POSITION_BOTTOM_RIGHT)) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		} else if(customClosePosition.equals(RESIZE_PROP_CUSTOM_CLOSE_POSITION_CENTER)) {
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		} else if(customClosePosition.equals(RESIZE_PROP_CUSTOM_CLOSE_POSITION_TOP_CENTER)) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		} else if(customClosePosition.equals(RESIZE_PROP_CUSTOM_CLOSE_POSITION_TOP_LEFT)) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		} else if(customClosePosition.equals(RESIZE_PROP_CUSTOM_CLOSE_POSITION_TOP_RIGHT)) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}
		
		// Closes only when the finger is lifted inside the region, and consumes every touch so it
		// does not reach the ad below.
		mCustomCloseRegionView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() >= 0
							&& event.getX() <= mCustomCloseRegionView.getWidth()
							&& event.getY() >= 0
							&& event.getY() <= mCustomCloseRegionView.getHeight()) {
						close();
					}
				}

				return true;
			}
		});

		// Added last, so it lies above the ad in the container.
		container.addView(mCustomCloseRegionView, lp);
	}
	
	private void startCustomAnimation(Animation animation) {
		// Does nothing when the animations were never created, as for interstitials and expanded
		// pages.
		if (animation != null) {
			animation.setDuration(ANIMATION_DURATION);
			startAnimation(animation);
		}
	}
	
	/**
	 * Created in displayAd only for inline ads; the listener makes the view GONE after fade-out
	 * and VISIBLE on fade-in.
	 */
	private Animation fadeInAnimation;
	
	private Animation fadeOutAnimation;

	private Animation.AnimationListener fadeAnimationListener;
	
	/**
	 * Taking the ads TYPE from the HTML response string
	 * @return
	 */
	private int getAdType(String response) {
		// Reads the number in the content attribute after the "miterix-ad-type" key, e.g.
		// content="3"/> gives 3; the closing quote must sit right before "/>", and a response
		// without the key makes the parse throw.
		int adTypeNameKeyIndex = response.indexOf("miterix-ad-type") + "miterix-ad-type".length();
		int adTypeContentKeyIndex = response.indexOf("content", adTypeNameKeyIndex) + "content".length();
		
		int startOfAdTypeIndex = response.indexOf("\"", adTypeContentKeyIndex) + 1;
		// The end index is one before "/>" so the closing quote is left out.
		int endOfAdTypeIndex = response.indexOf("/>", adTypeContentKeyIndex) - 1; // for the ending quat 
		
		return Integer.parseInt(response.substring(startOfAdTypeIndex, endOfAdTypeIndex));
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Losing focus pauses refresh with -22 and stops setOriginalRefreshInterval from
		// scheduling; gaining it in DEFAULT restarts an inline ad after 1 second when nothing is
		// pending.
		mIsVisible = hasWindowFocus;
		if (!hasWindowFocus) {
			this.setAutorefreshEnabled(false);
			// -22 validates to 0, which disables refresh and cancels the task.
			setRefreshInterval(-22, false);
		} else {
			if (mViewState == ViewState.DEFAULT) {
				if (adType != MiterixAd.IaAdType.Interstitial) {
					// the first focus starts an ad whose first request came before its window was shown; a cleaned up view (no handler) stays stopped
					if ((refreshScheduler != null ? !refreshScheduler.getIsBusy() : mHandler != null) && !mIsRefreshingFlag) { 
						setRefreshInterval(1, true);
					}
				}
			}
		}
	}
	
	protected void setInternalListener(IaInternalListener internalListener) {
		this.internalListener = internalListener;
	}

	private void inputStreamToString(InputStream is) {
	    // Reads the stream line by line into responseStr, ending each line with '\n'; a read error
	    // keeps the lines read so far.
	    String line = "";
	    StringBuilder total = new StringBuilder();

	    // Decodes with the platform default charset, not the response's encoding header.
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	    try {
			while ((line = rd.readLine()) != null) {
			   total.append(line).append("\n");
			}
		} catch (IOException e) {
		}
	    responseStr = total.toString();
	}
	
	private InputStream getUngzippedContent(HttpEntity entity) throws IOException {
	    // Returns the entity stream, wrapped in a gzip decoder when the Content-Encoding header
	    // contains "gzip".
	    InputStream responseStream = entity.getContent();
	    if (responseStream != null) {
	        Header contentEncoding = entity.getContentEncoding();
	        Header contentTypeHeader = entity.getContentType();
	        // The content type is recorded only when an encoding header is also present.
	        if (contentEncoding != null) {
	            this.contentEncoding = contentEncoding.getValue();
	            if (contentTypeHeader != null) {
	            	this.contentType = contentTypeHeader.getValue();
	            }
	            if (this.contentEncoding != null && this.contentEncoding.contains("gzip")) {
	                responseStream = new GZIPInputStream(responseStream);
	            }
	        }
	    }
	    return responseStream;
	}
	
	// Mraid 1.0
	private int getOrientation() {
		// Converts the display rotation to degrees for the ORMMA event, or -1 for a value it does
		// not know.
		int orientation = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
		int ret = -1;
		switch (orientation) {
		case Surface.ROTATION_0:
			ret = 0;
			break;
		case Surface.ROTATION_90:
			ret = 90;
			break;
		case Surface.ROTATION_180:
			ret = 180;
			break;
		case Surface.ROTATION_270:
			ret = 270;
			break;
		default:
			break;
		}

		return ret;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Marks the view attached so MESSAGE_CLOSE may reset its layout params.
		isAttachedToWindow = true;
		
		super.onAttachedToWindow();
	}

	private String adaptDatePattern(String pattern) {
        // Prepares an ISO time for the Z pattern letter by removing the colon from its offset, so
        // "+hh:mm" becomes "+hhmm"; a value with no 'T', or no '-' or '+' after it, gives null.
        String adapted = null;
        StringBuilder newPattern = new StringBuilder(pattern.trim());
        // Find the 'T' delimiter.
        int tIndex = newPattern.indexOf("T", 0);
        // The offset sign is searched for only after the 'T', so dashes in the date part are
        // skipped.
        if (tIndex != -1) {
            // Find the index of the '-' or '+' sign in the timezone part if exists.
            int tzStartIndex = newPattern.indexOf("-", tIndex);
            // A '-' offset is looked for first, then a '+' offset.
            if (tzStartIndex == -1) {
                tzStartIndex = newPattern.indexOf("+", tIndex);
                if (tzStartIndex == -1) {
                    // Timezone is not provided.
                    return adapted;
                }
            }
            // Find the ":" sign in the timezone part if exists.
            int colonIndex = newPattern.indexOf(":", tzStartIndex);
            // If exists, remove it. this is needed for the SimpleDateFormat that does
            // not accept ":" sign for the timezone string.
            if (colonIndex != -1) {
                // Only the first colon after the offset sign is removed.
                newPattern.deleteCharAt(colonIndex);
            }
            adapted = newPattern.toString();
        }
        
        return adapted;
    }

	/**
	 * Keys of the event JSON the ad passes to createCalendarEvent.
	 */
	private final static String CALENDAR_EVENT_KEY_ID = "id";
	private final static String CALENDAR_EVENT_KEY_SUMMARY = "summary";
	private final static String CALENDAR_EVENT_KEY_START = "start";
	private final static String CALENDAR_EVENT_KEY_END = "end";
	private final static String CALENDAR_EVENT_KEY_DESCRIPTION = "description";
	private final static String CALENDAR_EVENT_KEY_LOCATION = "location";
	private final static String CALENDAR_EVENT_KEY_RECURRENCE = "recurrence";
	private final static String CALENDAR_EVENT_KEY_RECURRENCE_FREQUENCY = "frequency";
	private final static String CALENDAR_EVENT_KEY_RECURRENCE_EXPIRES = "expires";
	
	/**
	 * iCalendar recurrence rule keys used to build the RRULE extra.
	 */
	private final static String RRULE_KEY_FREQ = "FREQ";
	private final static String RRULE_KEY_EXPIRES = "UNTIL";
	

	void createCalendarEvent(String eventDetailsJsFormat) {
		try {
			// Builds a calendar insert intent from the ad's JSON and starts it only when an app
			// can handle it; malformed JSON does nothing.
			JSONObject json = new JSONObject(eventDetailsJsFormat);
			
			// The id is read but its value is not used.
			json.optString(CALENDAR_EVENT_KEY_ID);
			String eventSummary = json.optString(CALENDAR_EVENT_KEY_SUMMARY);
			String startDate = json.optString(CALENDAR_EVENT_KEY_START);
			String endDate = json.optString(CALENDAR_EVENT_KEY_END);
			String eventDsc = json.optString(CALENDAR_EVENT_KEY_DESCRIPTION);
			String eventLocation = json.optString(CALENDAR_EVENT_KEY_LOCATION);
			
			JSONObject recurrenceJson = json.optJSONObject(CALENDAR_EVENT_KEY_RECURRENCE);
			
			// An edit intent with the event item type opens the calendar app's new event screen.
			Intent intent = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
			Date startTime = null;
			Date endTime = null;
			
			// Parses times like "yyyy-MM-ddTkk:mm+hhmm" with no seconds, kk being the hour from 1
			// to 24.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'kk:mmZ");
			// Formats the recurrence end as a UTC-style UNTIL value, e.g. yyyyMMddTkkmmssZ.
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd'T'kkmmss'Z'");
			// Times are added only when both start and end are present and both parse.
			if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
				try {
					startTime = sdf.parse(adaptDatePattern(startDate));
					endTime = sdf.parse(adaptDatePattern(endDate));
				} catch (ParseException e) {
				}
				
				if (startTime != null && endTime != null) {
					intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getTime());
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTime());
				}
			}
			
			if (!TextUtils.isEmpty(eventSummary)) {
				intent.putExtra(Events.TITLE, eventSummary);
			}
			if (!TextUtils.isEmpty(eventDsc)) {
				intent.putExtra(Events.DESCRIPTION, eventDsc);
			}
			if (!TextUtils.isEmpty(eventLocation)) {
				intent.putExtra(Events.EVENT_LOCATION, eventLocation);
			}
			
			// Builds "FREQ=<FREQUENCY>;UNTIL=<date>" from the recurrence object; frequency is
			// uppercased, e.g. "daily" becomes FREQ=DAILY, and an end date that does not parse is
			// left out.
			if (recurrenceJson != null && recurrenceJson.length() > 0) {
				String recurrenceFreq = recurrenceJson.optString(CALENDAR_EVENT_KEY_RECURRENCE_FREQUENCY).toUpperCase();
				String recurrenceExpires = recurrenceJson.optString(CALENDAR_EVENT_KEY_RECURRENCE_EXPIRES);
				StringBuilder rruleBuilder = new StringBuilder();
				
				if (!TextUtils.isEmpty(recurrenceFreq)) {
					rruleBuilder.append(RRULE_KEY_FREQ).append("=").append(recurrenceFreq).append(";");
				}
				if (!TextUtils.isEmpty(recurrenceExpires)) {
					try {
						Date expirationDate = sdf.parse(adaptDatePattern(recurrenceExpires));
						String expirationString = sdf2.format(expirationDate);
						
						rruleBuilder.append(RRULE_KEY_EXPIRES).append("=").append(expirationString).append(";");
					} catch (ParseException e) { }
				}
				
				// Drops the trailing ';' left by the last part.
				if (rruleBuilder.length() > 0) {
					rruleBuilder.deleteCharAt(rruleBuilder.length() - 1);
					intent.putExtra(Events.RRULE, rruleBuilder.toString());
				}
			}
			
			// Does nothing when no app can take the intent.
			if (intent.resolveActivity(appContext.getPackageManager()) != null) {
				appContext.startActivity(intent);
			}
		} catch (JSONException e) {}
	}
	
	void storePicture(String uriString) {
		// Downloads only with write permission, on a background task that saves the image as PNG
		// under DCIM and adds it to the media store.
		if (MiterixUtils.hasPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
			AsyncTask<String, Void, Bitmap> getImageTask = new AsyncTask<String, Void, Bitmap>() {

				@Override
				protected Bitmap doInBackground(String... params) {
					// The URL is the task's first argument.
					String urlString = params[0];
					
				    Bitmap bmp = null;
				    InputStream is = null;
				    try {
				    	URLConnection conn = new URL(urlString).openConnection();
				    	conn.connect();
				    	is = conn.getInputStream();
				    	bmp = BitmapFactory.decodeStream(is);
				    	
				    	// The file name uses the current millisecond count, so each save gets a
				    	// new file.
				    	String imgName = "Ad_" + System.currentTimeMillis();
				    	File outFile = new File(
				    			Environment.getExternalStorageDirectory() + "/DCIM", 
				    			imgName + ".png");
				    	// Any failure from download to insert is swallowed, and only the input
				    	// stream is closed.
				    	outFile.createNewFile();
				    	
				    	FileOutputStream fos = new FileOutputStream(outFile);
				    	bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				    	fos.close();
				    	
						// The media store row points at the saved file and uses the same name as
						// title and display name.
						ContentValues values = new ContentValues();
						values.put(Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
						values.put(Images.ImageColumns.DESCRIPTION, "Ad");
						values.put(Images.ImageColumns.DISPLAY_NAME, imgName);
						values.put(Images.ImageColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension("png"));
						values.put(Images.ImageColumns.TITLE, imgName);
						values.put(Images.ImageColumns.DATA, outFile.getAbsolutePath());
						
						appContext.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
				    } catch (Exception e) {
				    	
				    } finally {
				    	if (is != null) {
				    		try {
				    			is.close();
				    		} catch (IOException e) { }
				    	}
				    }
				    
					// The bitmap is returned but onPostExecute does nothing with it.
					return bmp;
				}
				
				@Override
				protected void onPostExecute(Bitmap result) {
				}
				
			};
			getImageTask.execute(uriString);
		}
	}
	
	void playVideo(String uriString) {
		// Opens the URI in a video player app chosen by the system, if one exists.
		Uri uri = Uri.parse(uriString);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setDataAndType(uri, "video/*");
		if (intent.resolveActivity(appContext.getPackageManager()) != null) {
			appContext.startActivity(intent);
		}
		
	}

	/*
	 * FAD PROPERTIES
	 */
	JSONObject getCurrentPosition() {
		// Reports the view's position and size in dp, with pixel positions rounded to the nearest
		// whole value before conversion.
		JSONObject json = null;
		int[] location = getRelativeLocation();
		try {
			json = new JSONObject();
			json.put("x", MiterixUtils.convertPixelToDp(appContext, (int) (location[0] + 0.5f)));
			json.put("y", MiterixUtils.convertPixelToDp(appContext, (int) (location[1] + 0.5f)));
			json.put("width", MiterixUtils.convertPixelToDp(appContext, getWidth()));
			json.put("height", MiterixUtils.convertPixelToDp(appContext, getHeight()));
		} catch (JSONException e) {
		}
		return json;
	}
	
	void setCurrentPositionToJS() {
		iaJavascriptBridge.setCurrentPosition(getCurrentPosition());
	}

	JSONObject getDefaultPosition() {
		// Uses the position and size recorded by the first status alert, which are -1 before it.
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("x", MiterixUtils.convertPixelToDp(appContext, (int) (mDefaultX + 0.5f)));
			json.put("y", MiterixUtils.convertPixelToDp(appContext, (int) (mDefaultY + 0.5f)));
			json.put("width", MiterixUtils.convertPixelToDp(appContext, mDefaultWidth));
			json.put("height", MiterixUtils.convertPixelToDp(appContext, mDefaultHeight));
		} catch (JSONException e) {
		}
		return json;
	}
	
	JSONObject getMaxSize() {
		// Max size is the full screen size in dp, the same as getScreenSize.
		JSONObject json = new JSONObject();
		try {
			json.put("width", mScreenWidthDpi);
			json.put("height", mScreenHeightDpi);
		} catch (JSONException e) {
		}
		return json;
	}
	
	JSONObject getScreenSize() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("width", mScreenWidthDpi);
			json.put("height", mScreenHeightDpi);
		} catch (JSONException e) {
		}
		return json;
	}

	private int[] getRelativeLocation() {
		// Converts the on-screen position to coordinates relative to the screen size read in
		// readScreenWidth and readScreenHeight, by subtracting the difference between the current
		// display size and those stored values.
		int[] relativeLocation = new int[2];
		WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		int realScreenWidth = 0, realScreenHeight = 0;
		// Before Honeycomb MR2 the display size comes from getWidth and getHeight; later versions
		// use getSize.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			realScreenWidth = wm.getDefaultDisplay().getWidth();
			realScreenHeight = wm.getDefaultDisplay().getHeight();			
		} else {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			realScreenWidth = size.x;
			realScreenHeight = size.y;
		}

		int[] screenLocation = new int[2];
		getLocationOnScreen(screenLocation);

		relativeLocation[0] = screenLocation[0] - (realScreenWidth - screenWidth);
		relativeLocation[1] = screenLocation[1] - (realScreenHeight - screenHeight);
		
		return relativeLocation;
	}
	
	/*
	 * FAD METHODS
	 */
	protected void resize(int width, int height) {
		// ORMMA resize: posts the new size to the handler unless a download is in flight or the
		// view was cleaned up.
		if (!mIsRefreshingFlag && mHandler != null) {
			Message msg = mHandler.obtainMessage(MESSAGE_RESIZE);
			Bundle data = new Bundle();
			data.putInt(RESIZE_WIDTH, width);
			data.putInt(RESIZE_HEIGHT, height);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
	
	protected int[] resize() {	
		// MRAID 2.0 resize from mResizeProperties: returns the new width and height, or null when
		// there are no properties, a download is in flight, or width or height is missing.
		int[] result = null;
		if (mResizeProperties != null && !mIsRefreshingFlag) {
			// Removes the inline alignment style so the page can fill the new size.
			loadUrl("javascript:clearStyleCss();");
			
			// Missing or null width aborts before any message is sent.
			if (!mResizeProperties.has(RESIZE_PROP_WIDTH) || mResizeProperties.isNull(RESIZE_PROP_WIDTH)) {
				return null;
			}
			int resizePropWidth = mResizeProperties.optInt(RESIZE_PROP_WIDTH);
			if (!mResizeProperties.has(RESIZE_PROP_HEIGHT) || mResizeProperties.isNull(RESIZE_PROP_HEIGHT)) {
				return null;
			}
			int resizePropHeight = mResizeProperties.optInt(RESIZE_PROP_HEIGHT);
			String resizePropCustomClosePosition = mResizeProperties.optString(RESIZE_PROP_CUSTOM_CLOSE_POSITION);
			// An empty close position defaults to top-right.
			if (TextUtils.isEmpty(resizePropCustomClosePosition)) {
				resizePropCustomClosePosition = RESIZE_PROP_CUSTOM_CLOSE_POSITION_TOP_RIGHT;
			}
			int resizePropOffsetX = mResizeProperties.optInt(RESIZE_PROP_OFFSET_X);
			int resizePropOffsetY = mResizeProperties.optInt(RESIZE_PROP_OFFSET_Y);
			// Off-screen placement is allowed unless the ad sets the flag to false.
			boolean resizePropAllowOffScreen = true;
			if (mResizeProperties.has(RESIZE_PROP_ALLOW_OFF_SCREEN) && !mResizeProperties.isNull(RESIZE_PROP_ALLOW_OFF_SCREEN)) {
				resizePropAllowOffScreen = mResizeProperties.optBoolean(RESIZE_PROP_ALLOW_OFF_SCREEN);
			}
			
			// New position is the current relative position plus the ad's offsets.
			final int[] location = getRelativeLocation();
			
			float newX = location[0] + resizePropOffsetX;
			float newY = location[1] + resizePropOffsetY;
			
			// When off-screen is not allowed, the position is pulled back so the ad fits on
			// screen.
			if (!resizePropAllowOffScreen) {
				newX = getOnScreenX(resizePropWidth, newX);	
				newY = getOnScreenY(resizePropHeight, newY);
			}
			
			// The move itself is done on the handler's thread.
			Message msg = mHandler.obtainMessage(MESSAGE_MRAID_RESIZE);
			Bundle data = new Bundle();
			data.putInt(RESIZE_WIDTH, resizePropWidth);
			data.putInt(RESIZE_HEIGHT, resizePropHeight);
			// Rounds to the nearest pixel, e.g. 12.6 becomes 13.
			data.putInt(RESIZE_X, (int) (newX + 0.5));
			data.putInt(RESIZE_Y, (int) (newY + 0.5));
			data.putString(RESIZE_PROP_CUSTOM_CLOSE_POSITION, resizePropCustomClosePosition);
			msg.setData(data);
			mHandler.sendMessage(msg);
			
			// Refresh pauses while resized and resumes when MESSAGE_CLOSE sets a 1-second
			// interval.
			setRefreshInterval(-22, false);
			result = new int[] {resizePropWidth, resizePropHeight};
		}
		return result;
	}

	private float getOnScreenX(int resizePropWidth, float newX) {
		// Pulls the ad left until it fits, or to 0 when it cannot. With screen width 480 and ad
		// width 300, x 250 overflows by 70 and becomes 180; with ad width 500 at x 50, the
		// overflow of 70 exceeds 50, so x becomes 0.
		if (resizePropWidth + newX > screenWidth) {				
			final float newXDelta = resizePropWidth + newX - screenWidth;
			if (newXDelta > newX) { // TODO: Check compatibility with MRAID spec.
				newX = 0;
			} else {
				newX -= newXDelta;
			}
		}
		return newX;
	}

	private float getOnScreenY(int resizePropHeight, float newY) {
		// Same rule as getOnScreenX for the vertical axis, using the screen height.
		if (resizePropHeight + newY > screenHeight) {				
			final float newYDelta = resizePropHeight + newY - screenHeight;
			if (newYDelta > newY) { // TODO: Check compatibility with MRAID spec.
				newY = 0;
			} else {
				newY -= newYDelta;
			}
		}
		return newY;
	}
	
	/**
	 * Open a page that to be opened in a full screen ad
	 * @param url
	 */
	protected void open(String url) {
		// Opens the URL in the full-screen activity as a browser page, falling back to an external
		// app when that fails, then reports the click.
		try {
			Intent i = new Intent(appContext, MiterixFullScreenView.class);
			i.putExtra("URL", url); // init the extra params
			i.putExtra("BROWSER", true);
			i.putExtra("BASE_URL", getAdRequest());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(i);
			// An inline view closes its full-screen screen once the new activity starts.
			if (internalListener != null && !isExpanded) {
				internalListener.closeFullScreen();
			}
		} catch (Exception e) {
			// The fallback also applies when starting the activity throws.
			browse(url);
		}

		refreshDrawableState();

		if (internalListener != null) {
			internalListener.onIaAdClicked(); // TODO: Need to be testing with the changes
		}
		// Set after every open, whether or not an activity started.
		isAdClicked = true;
	}
	
	protected void expand(String url, boolean isAdButton) {
		// Ignored during a download or after cleanUp; otherwise refresh pauses first.
		if (!mIsRefreshingFlag && mHandler != null) {
			setRefreshInterval(-22, false);
			this.isAdButton = isAdButton;
			// A valid URL opens in the full-screen activity as an expanded page; anything else
			// expands this view in place.
			if (URLUtil.isValidUrl(url)) {
				Intent i = new Intent(appContext, MiterixFullScreenView.class);
				i.putExtra("URL", url); // init the extra params
				i.putExtra("BUTTON", isAdButton);
				i.putExtra("BROWSER", false);
				i.putExtra("EXPANDED", true);
				i.putExtra("BASE_URL", getAdRequest());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(i);
			} else {
				if (mHandler != null) {
					// In-place expand runs on the handler's thread.
					mHandler.sendEmptyMessage(MESSAGE_EXPAND);
				}
			}
		}
	}
	
	protected void close() { 
		// Each of these posts to the handler and does nothing after cleanUp.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MESSAGE_CLOSE);
		}
	}
	
	protected void hide() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MESSAGE_HIDE);
		}
	}
	
	protected void show() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MESSAGE_SHOW);
		}
	}
	
	protected void raiseError(String strMsg, String action) {
		// Passes message and action to the handler, which puts them into the page's ORMMA error
		// event.
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MESSAGE_RAISE_ERROR);
			Bundle data = new Bundle();
			data.putString(ERROR_MESSAGE, strMsg);
			data.putString(ERROR_ACTION, action);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
		
	/**
	 * Set by the bridge and read by resize(); null until the ad sets properties.
	 */
	protected JSONObject getResizeProperties() {
		return mResizeProperties;
	}
	
	protected void setResizeProperties(JSONObject jsonResizeProperties) {
		mResizeProperties = jsonResizeProperties;
	}
	
	protected void setOrientationProperties(JSONObject jsonOrientationProperties) {
		// Applies the ad's orientation properties to the host activity. A forced value is applied
		// first, then an allowOrientationChange of true restores the original orientation,
		// replacing any forced value; false locks the current rotation unless a value was forced.
		mOrientationProperties = jsonOrientationProperties;
		boolean orientationForced = false;
		String forceOrientation = mOrientationProperties.optString(ORIENTATION_PROPERTIES_FORCE_ORIENTATION);
		String allowOrientationChangeString = mOrientationProperties.optString(ORIENTATION_PROPERTIES_ALLOW_ORIENTATION_CHANGE);
		Activity appActivity = (Activity) appContext;
		// "landscape" and "portrait" lock the activity, and "none" restores the orientation
		// recorded at construction.
		if (!TextUtils.isEmpty(forceOrientation)) {
			orientationForced = true;
			if (forceOrientation.equals(FORCE_ORIENTATION_LANDSCAPE)) {
				appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (forceOrientation.equals(FORCE_ORIENTATION_PORTRAIT)) {
				appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (forceOrientation.equals(FORCE_ORIENTATION_NONE)) {
				appActivity.setRequestedOrientation(mOrigScreenOrientation);
			}
		}
		
		// The value is read as text first, so a missing key leaves orientation as it is.
		if (!TextUtils.isEmpty(allowOrientationChangeString)) {
			boolean allowOrientationChange = mOrientationProperties.optBoolean(ORIENTATION_PROPERTIES_ALLOW_ORIENTATION_CHANGE);
			if (allowOrientationChange) {
				appActivity.setRequestedOrientation(mOrigScreenOrientation);
			} else {
				int rotation;
				// FROYO and older read rotation through getOrientation, later versions through
				// getRotation.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
					rotation = appActivity.getWindowManager().getDefaultDisplay().getOrientation();
				} else {
					rotation = appActivity.getWindowManager().getDefaultDisplay().getRotation();
				}
				
				// Locks to the current rotation; reverse portrait and reverse landscape need
				// Gingerbread and fall back to the plain form before it.
				if (!orientationForced) {
					// lock the current orientation
					switch (rotation) {
					case Surface.ROTATION_0:
						appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
					case Surface.ROTATION_90:
						appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;
					case Surface.ROTATION_180:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						} else {
							appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						break;
					case Surface.ROTATION_270:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						} else {
							appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	// MRAID 1.0
	private void doExpand() {
		// Removes the inline alignment style so the ad can fill the screen.
		loadUrl("javascript:clearStyleCss();");
		// Keeps the parent and its size so doCollapse can restore them.
		adLayout = (ViewGroup) getParent();
		rootFrameLayout = (FrameLayout) adLayout.getRootView().findViewById(android.R.id.content);
		mOrigWidth = adLayout.getWidth();
		mOrigHeight = adLayout.getHeight();
		
		// Without a content frame the view and its parent are enlarged to screen size in place.
		if (rootFrameLayout == null) {
			adLayout.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
			setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
		} else {
			// remove the banner from the RelativeLayout and add to LinearLayout which is located on top of all other views
			adLayout.removeView(this);
			
			// A black full-screen container placed above all other content in the activity's
			// frame.
			linearFullScreen = new LinearLayout(appContext);
			linearFullScreen.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT));
			linearFullScreen.setBackgroundColor(getResources().getColor(android.R.color.black));
			
			// The same back-key listener is set on the container and on the view, so back closes
			// the expanded ad whichever has focus.
			View.OnKeyListener onKeyListener = new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (event.getRepeatCount() == 0) {
							switch (mViewState) {
							case EXPANDED:
								close();
								return true;
							default:
								break;
							}
						}
						break;
					default:
						break;
					}

					return false;
				}
			};
			linearFullScreen.setOnKeyListener(onKeyListener);
			setOnKeyListener(onKeyListener);
			
			// The container is added to the frame before the view is added to it.
			rootFrameLayout.addView(linearFullScreen);	
			
			linearFullScreen.addView(this, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT));
			
			linearFullScreen.setVisibility(View.VISIBLE);
			
			// request the focus in the linear layout, so back button listener can be catched
			linearFullScreen.setFocusable(true);
			linearFullScreen.setFocusableInTouchMode(true);
			linearFullScreen.requestFocus();
		}
		
		// Refresh is paused while expanded.
		setRefreshInterval(-22, false);
	}
	
	// MRAID 1.0
	private void finalizeExpand() {
		// Tells the page it is expanded to the full screen size, then sets EXPANDED.
		loadUrl("javascript:window.mraidbridge.fireChangeEvent({ state : 'expanded' });");
		invokeJS("javascript:window.mraid.sendChangeSizeEvent(" + screenWidth + ", " + screenHeight + ");");
		invokeJS("javascript:window.ormmaview.fireChangeEvent({ state: 'expanded'," + " size: { width: " + screenWidth + ", height: " + screenHeight + "}" + "});");
		
		// Setting EXPANDED here makes back and close act as for an expanded ad.
		mViewState = ViewState.EXPANDED;

		setRefreshInterval(-22, false);
		
		if (linearFullScreen != null) {
			linearFullScreen.setGravity(Gravity.CENTER);
		}
		requestLayout();
		if (internalListener != null) {
			internalListener.onIaAdExpand();
		}
		
		// Unless the ad draws its own close button, a 50-pixel close bar with a right-aligned
		// 50x50 button is added once the image download ends.
		if (!isAdButton) {
			//add X button and its listener
			try {
				// Downloads the close image each time, even when a bitmap is already cached.
				new AsyncTask<Void, Void, Bitmap >() {

					@Override
					protected Bitmap doInBackground(Void... params) {
						try {
							mCloseButtonBmp = BitmapFactory.decodeStream(
						    (InputStream) new URL("http://cdn2.adstatics.example/m2m-statics/ia_x.png").getContent());
						} catch (Exception e) {
							
						}
						
						return mCloseButtonBmp;
					}
					
					@Override
					protected void onPostExecute(Bitmap result) {
						// The bar is skipped when the ad has already gone back to the default
						// state.
						if (mViewState != ViewState.DEFAULT) {
							RelativeLayout closeLayout = new RelativeLayout(MiterixAdView.this.appContext);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, 50);
							closeLayout.setLayoutParams(lp);
							
							Button close = new Button(appContext);
							BitmapDrawable closeDrawable = new BitmapDrawable(MiterixAdView.this.getResources(), result);
							closeDrawable.setGravity(Gravity.CENTER);
							close.setBackgroundDrawable(closeDrawable);
							RelativeLayout.LayoutParams closelp = new RelativeLayout.LayoutParams(50, 50);
							closelp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							close.setLayoutParams(closelp);
							close.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									close();
								}
							});
							closeLayout.addView(close);
							// The bar becomes a child of this WebView, and MESSAGE_CLOSE removes
							// it with removeAllViews.
							MiterixAdView.this.addView(closeLayout);
						}
					}
					
				}.execute();
			} catch (Exception e) {}
		}
	}
	
	private void doCollapse() {
		// Undoes doExpand: without a content frame the default size is restored in place;
		// otherwise the view goes back into its old parent at index 0 with its old size, and the
		// container is removed.
		if (rootFrameLayout == null) {
			setLayoutParams(new RelativeLayout.LayoutParams(mInitLayoutWidth, mInitLayoutHeight));
			adLayout.setLayoutParams(new ViewGroup.LayoutParams(mInitLayoutWidth, mInitLayoutHeight));
		} else { 
			// The view is removed from the container before it is added to its old parent.
			linearFullScreen.removeView(this);
			RelativeLayout.LayoutParams defaultStateParams = new RelativeLayout.LayoutParams(mOrigWidth, mOrigHeight);
			// Index 0 puts the ad back below any siblings added later.
			adLayout.addView(this, 0, defaultStateParams);
			rootFrameLayout.removeView(linearFullScreen);
			// Refreshes 1 second after collapsing.
			setRefreshInterval(1, true);
			linearFullScreen = null;
		}
		// Restores the inline alignment style removed by doExpand.
		loadUrl("javascript:window.setStyleCss();");
	}
	
	protected static String sha1(String input) {
	    // Hashes the string's default-charset bytes with SHA-1 and returns 40 lowercase hex
	    // digits, or an empty string when SHA-1 is unavailable.
	    String result = "";
	    MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		    digest.update(input.getBytes());
		    byte[] messageDigest = digest.digest();
		    StringBuffer hexString = new StringBuffer();
		    // OR-ing 0x100 forces a third digit that substring(1) drops, so a byte 0x0a gives
		    // "10a" and then "0a".
		    for (int i=0; i<messageDigest.length; i++)
		        hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1));
		    
		    return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}
	    
	    return result;
	} 
	
	protected static String md5(String input) {
	    // Same as sha1 but with MD5, giving 32 hex digits.
	    String result = "";
	    MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		    digest.update(input.getBytes());
		    byte[] messageDigest = digest.digest();
		    StringBuffer hexString = new StringBuffer();
		    for (int i=0; i<messageDigest.length; i++)
		        hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1));
		    
		    return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}
	    
	    return result;
	} 
	
	boolean isIdsReportRequiredByElapsedHours() {
		// True when no report time is stored, or at least 24 whole hours have passed since it,
		// e.g. 25 hours gives 90000 seconds, which is 25, so true; 23 hours 59 minutes gives 23,
		// so false.
		boolean isInValid = true;
		readFromFile(LAST_IDS_REPORTED_TIME_FN);
		if (lastIdsReportedTime != null && !lastIdsReportedTime.equals("")) {
			long currentTime = System.currentTimeMillis();
			// The stored text must be a decimal millisecond count.
			long lastReportTime = Long.parseLong(lastIdsReportedTime);
			long periodSeconds = TimeUnit.MILLISECONDS.toSeconds((currentTime - lastReportTime));
			// Integer division drops partial hours.
			long periodHours = periodSeconds / 60 / 60; // 60 seconds * 60 minutes
			isInValid = periodHours >= HOURS_TO_REPORT;
		}
		return isInValid;
	}
	
	/**
	 * Report unique ids to the server
	 */
	protected void postData() {
		// Sends the id report on a new thread, stores the ids from an OK reply, and always
		// notifies syncObj at the end so a waiting displayAd wakes.
		new Thread() {
			public void run() {
				// The report host is chosen by the same testMode values as setBaseUrl, but 0 and
				// other values select the register host.
				String reportUrl = MiterixDefines.REGISTER_URL;
				switch (testMode) {
				case -1:
				 	reportUrl = MiterixDefines.TEST_HOST_URL;
				break;
				case 1:
					reportUrl = MiterixDefines.TEST01_HOST_URL;
				break;
				case 2:
					reportUrl = MiterixDefines.TEST02_HOST_URL;		
				break;
				case 3:
					reportUrl = MiterixDefines.CERT_HOST_URL;		
				break;
				case 4:
					reportUrl = MiterixDefines.DEV01_HOST_URL;		
				break;
				case 5:
					reportUrl = MiterixDefines.DEV02_HOST_URL;		
				break;
				case 6:
					reportUrl = MiterixDefines.CLIENT01_HOST_URL;		
				break;
				} 
				
				// Same timeouts as the ad request; their sum matches the wait in displayAd.
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 3000);
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), 5000);
				HttpPost httppost = new HttpPost(reportUrl + MiterixDefines.UNIQUE_IDS_REPORT_PAGE);
				HttpResponse response = null;
				
				boolean isFirstInstall = false;

				try {
		            // Add your data
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		            // Fills in the version string if this runs before setBaseUrl has.
		            constructVersion();
		            
		            nameValuePairs.add(new BasicNameValuePair("v", version));
		            nameValuePairs.add(new BasicNameValuePair("cn", appID));
		            
		            // Only hashes are sent, never the raw device or Android id.
		            if (deviceID != null){
		            	sha1DeviceID = sha1(deviceID);
		            	md5DeviceID = md5(deviceID);
		            	nameValuePairs.add(new BasicNameValuePair("iesha", sha1DeviceID));
		            	nameValuePairs.add(new BasicNameValuePair("iemd", md5DeviceID));
		            }
		            if (androidID != null) {
		            	sha1AndroidID = sha1(androidID);
		            	md5AndroidID = md5(androidID);
		            	nameValuePairs.add(new BasicNameValuePair("asha", sha1AndroidID));
		            	nameValuePairs.add(new BasicNameValuePair("amd", md5AndroidID));
		            }
		            
	            	// Sends the known client id, if any, and the cuid even when it is still "-1".
	            	readFromFile(CLIENT_ID_FILE_NAME);
		            if (clientID != null && !clientID.equals("-1") && !clientID.equals("")) {
		            	nameValuePairs.add(new BasicNameValuePair("cid", clientID));
		            }
		            
		            getCuidFromSharedPreferences();
		            // The cuid is sent in every report, including "-1" on a first report.
		            nameValuePairs.add(new BasicNameValuePair("cuid", clientUniqueID));

		            SharedPreferences settings = appContext.getSharedPreferences(SHARED_INSTALL_SETTINGS, Context.MODE_PRIVATE);
		            String mPackageName = appContext.getPackageName();
		            
		            // The install parameter is sent until an HTTP 200 reply has set the flag.
		            if (!settings.getBoolean(mPackageName + " install", false)) {
		            	nameValuePairs.add(new BasicNameValuePair("install", "true"));
		            	isFirstInstall = true;
		            }
		            
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					response = httpclient.execute(httppost);
					int responseCode = response.getStatusLine().getStatusCode();
				    if (responseCode == HttpURLConnection.HTTP_OK) {
				        HttpEntity entity = response.getEntity();
				       // Reuses the instance's encoding and type fields, so this thread and a
				       // download thread both write them.
				       InputStream inputStreamZip = getUngzippedContent(entity); 
					    if (contentEncoding == null || contentEncoding.equals("")) {
					    	contentEncoding = DEFAULT_CONTENT_ENCODING;
					    }
					    if (contentType == null) {
					    	contentType = DEFAULT_CONTENT_TYPE;
					    }
					    // The reply body is read as text and parsed as XML.
					    String responseStr = getStringResponse(inputStreamZip);
					    
					    // XML Parse
					    final Document doc = XMLfromString(responseStr);	
					    // The document's children start with its root element; a parse failure
					    // leaves doc null, and the exception that follows goes to the catch below.
					    final NodeList nl = doc.getChildNodes();
					    if (nl.getLength() > 0) {
						        // The status is an attribute on the root element.
						        String status = getAttribute((Element) nl.item(0), XML_STATUS);
						        // On OK, the first cid and cuid elements found are saved to files
						        // and preferences, with the report time; any other status marks
						        // the report as failed.
						        if (status.equals(ERROR_CODE_OK)) {
						        	Hashtable<String, String> xmlMap = new Hashtable<String, String>();
							        // Every top-level child is cast to Element and read, so the
							        // last one's values are kept.
							        for (int j = 0; j < nl.getLength(); j++) {
							            Element e = (Element) nl.item(j);
							            xmlMap.put(XML_CLIENT_ID, getValue(e, XML_CLIENT_ID));
							            xmlMap.put(XML_CLIENT_UNIQUE_ID, getValue(e, XML_CLIENT_UNIQUE_ID));
							        }
							        
							        // Set the cliet and cuid
							        clientID = xmlMap.get(XML_CLIENT_ID);
							        // A missing element gives an empty string, which later
							        // requests treat as no id.
							        clientUniqueID = xmlMap.get(XML_CLIENT_UNIQUE_ID);
						            // writeToFile
						            writeToFile(CLIENT_ID_FILE_NAME);
						            writeCuidToSharedPreferences();
						            writeToFile(CLIENT_UNIQUE_ID_FILE_NAME);
						            
						            // Only an OK reply records the report time, so a failed one is
						            // tried again on the next display.
						            lastIdsReportedTime = Long.toString(System.currentTimeMillis());
						            writeToFile(LAST_IDS_REPORTED_TIME_FN);
						            // A later OK reply clears the failure mark.
						            isUIDReportStatusFailed = false;
						        } else {
						        	// Set when the reply carries any status other than OK.
						        	isUIDReportStatusFailed = true;
						        }
					    }
					    
					    // The install flag is set after any HTTP 200 reply, OK status or not.
					    if (isFirstInstall) {
				            SharedPreferences.Editor editor = 
				            		appContext.getSharedPreferences(SHARED_INSTALL_SETTINGS, Context.MODE_PRIVATE).edit();
				            
	        	            editor.putBoolean(mPackageName + " install", true).commit();
				        }
				    }
				} catch (final Exception e) {
					// Any failure ends the report; the finally still wakes the waiting thread.
					return;
				
			    } finally {
					// Without this notify, displayAd would wait the full 8 seconds.
					notifySync();
				}
			}
		}.start();
	}
	
	void getCuidFromSharedPreferences() {
		// Reads the cuid from preferences, falling back to the file copy when the preference is
		// missing or "-1".
		SharedPreferences settings = appContext.getSharedPreferences(SHARED_CLIENT_UNIQUE_ID_SETTINGS, Context.MODE_PRIVATE);
        String cuid = settings.getString("cuid", "-1");
		// A preference value other than "-1" overrides anything the file holds.
		if (!cuid.equals("-1")) {
			clientUniqueID = cuid;
		} else {
			readFromFile(CLIENT_UNIQUE_ID_FILE_NAME);
		}
	}
	
	void writeCuidToSharedPreferences() {
        // Written with commit, so it is saved before this returns.
        SharedPreferences.Editor editor = appContext.getSharedPreferences(SHARED_CLIENT_UNIQUE_ID_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString("cuid", clientUniqueID).commit();
	}
	
	private String getStringResponse(InputStream is) {
	    // Reads the stream into a string, each line ending in '\n'; a read error keeps what was
	    // read.
	    String line = "";
	    StringBuilder total = new StringBuilder();

	    // Decodes with the platform default charset.
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	    try {
			while ((line = rd.readLine()) != null) {
			   total.append(line).append("\n");
			}
		} catch (IOException e) {
		}

		return total.toString();
	}
	
	/**
	 * Parses the XML response string into a Document
	 */
	final Document XMLfromString(String xml) {
		// Parses the reply with doctype declarations refused when the parser supports that
		// feature; errors are printed and give null.
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve DTDs or external entities from the response
		try {
			// A parser that lacks the feature gets entity expansion turned off instead.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			dbf.setExpandEntityReferences(false);
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
		    is.setCharacterStream(new StringReader(xml));
		    doc = db.parse(is);
		} catch (ParserConfigurationException e) {
		    System.out.println("XML parse error: " + e.getMessage());
		} catch (SAXException e) {
		    System.out.println("Wrong XML file structure: " + e.getMessage());
		} catch (IOException e) {
		    System.out.println("I/O exeption: " + e.getMessage());
		}
		
		// Null after any parse error, which the caller does not check before use.
		return doc;
	}
	
	/*Returns element value
	 * @param elem element (it is XML tag)
	 * @return Element value otherwise empty String
	 */
	final String getElementValue(Node elem) {
		// Returns the text of the first text child, or an empty string for a null node or one
		// without text.
		Node kid;
		if (elem != null) {
			if (elem.hasChildNodes()) {
		    	// Only direct children are checked, and the first text node wins.
		    	for (kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
		    		if (kid.getNodeType() == Node.TEXT_NODE){
		    			return kid.getNodeValue();
		    		}
		    	}
		    }
		}
	    return "";
	}
	
	String getValue(Element item, String tagName) {
	    // Takes the first element with that tag anywhere below item; none gives an empty string.
	    Node elem = item.getElementsByTagName(tagName).item(0);
	    return getElementValue(elem);
	}
	
	String getAttribute(Element item, String attributeName) {
		// An absent attribute gives an empty string, per DOM.
		return item.getAttribute(attributeName);
	}
	
	protected void waitSync(final long time) {
		// Waits at most the given milliseconds, or without limit when it is 0 or less; notify, a
		// spurious wakeup or interrupt ends it early.
		synchronized (syncObj) {
			try {
				// displayAd passes 8000, so a report that never notifies delays the first request
				// by 8 seconds.
				if (time > 0)  {
					syncObj.wait(time);
				} else {
					syncObj.wait();
				}
			} catch (Exception e) {
			}
		}
	}
	
	protected void notifySync() {
		// Wakes one waiter; if none is waiting the notify has no effect.
		synchronized (syncObj) {
			try {
				syncObj.notify();
			} catch (Exception e) {
			}
		}
	}

	String getAppID() {
		// Returns the app id as it was passed to the constructor.
		try {
			return appID;
		} catch (Exception e) {
			Log.i("MiterixAd", "Your AppID is null!");
			return appID;
		}
	}

	MiterixAd.IaAdAlignment getAdAlignment() {
		return this.adAlignment;
	}
	
	void setAdAlignment(MiterixAd.IaAdAlignment adAlignment) {
		// Null falls back to centre alignment.
		if (adAlignment != null) {
			this.adAlignment = adAlignment;
		} else {
			Log.e("MiterixAd", "You are trying to set NULL AdAlignment! the default is MiterixAd.IaAdAlignment.CENTER");
			this.adAlignment = MiterixAd.IaAdAlignment.CENTER;
		}
	}
	
	void setAdKeywords(String keywords) {
		// Null is logged and ignored; a valid value makes the next request rebuild its base URL.
		if (keywords != null) {
			this.keywords = keywords;
			isParameterChanged = true;
		} else {
			Log.e("MiterixAd", "you are trying to set Null keywords");
		}
	}
	
	int getRefreshInterval(){
		// The validated interval in seconds; 0 means refresh is off.
		return refreshInterval;
	}
	
	void cleanUp(){
		// After this the handler is gone: messages are no longer posted, status alerts skip
		// display work, and focus gain no longer starts a refresh.
		if (refreshScheduler != null) {
			refreshScheduler.cancelRefreshTask();
			refreshScheduler = null;
		}
		// The posting methods check for null, so they do nothing after this.
		mHandler = null;
		mAdvancedWebChromeClient = null;
	}
	
	int getOriginalRefreshInterval() {
		return originalRefreshInterval;
	}
	
	void setRefreshInterval(int refreshInterval) {
		// Sets the value directly, with no validation and no scheduling.
		this.refreshInterval = refreshInterval;
	}
	
	int getRequiredAdWidth() {
		return this.requiredAdWidth;
	}
	
	void setRequiredAdWidth(int requiredAdWidth) {
		// Only positive values are kept; each change marks the base URL to be rebuilt on the next
		// request.
		if (requiredAdWidth > 0) {
			this.requiredAdWidth = requiredAdWidth;
			isParameterChanged = true;
		} else {
			Log.e("MiterixAd", "You are trying to set invalid required ad width (<0)!");
		}
	}
	
	int getRequiredAdHeight() {
		return this.requiredAdHeight;
	}
	
	void setRequiredAdHeight(int requiredAdHeight) {
		// Zero and negatives are logged and ignored.
		if (requiredAdHeight > 0){
			this.requiredAdHeight = requiredAdHeight;
			isParameterChanged = true;
		} else{
			Log.e("MiterixAd", "You are trying to set invalid ad height (<0)!");
		}
	}
	
	int getOptionalAdWidth() {
		return this.optionalAdWidth;
	}
	
	void setOptionalAdWidth(int optionalAdWidth) {
		// An optional width is sent only when no required width is set.
		if (optionalAdWidth > 0){
			this.optionalAdWidth = optionalAdWidth;
			isParameterChanged = true;
		} else{
			Log.e("MiterixAd", "You are trying to set invalid optional ad width (<0)!");
		}
	}
	
	int getOptionalAdHeight() {
		return this.optionalAdHeight;
	}
	
	
	void setOptionalAdHeight(int optionalAdHeight) {
		// An optional height is sent only when no required height is set.
		if (optionalAdHeight > 0){
			this.optionalAdHeight = optionalAdHeight;
			isParameterChanged = true;
		} else{
			Log.e("MiterixAd", "You are trying to set invalid optional ad height (<0)!");
		}
	}
	
	int getRetrievedAdWidth() {
		return this.retrievedAdWidth;
	}
	
	void setRetrievedAdWidth(int retrievedAdWidth) {
		// Sets the reported width directly; onLayout and handleJsAlert both read it.
		this.retrievedAdWidth = retrievedAdWidth;
	}
	
	int getRetrievedAdHeight() {
		return this.retrievedAdHeight;
	}
	
	void setRetrievedAdHeight(int retrievedAdHeight) {
		this.retrievedAdHeight = retrievedAdHeight;
	}
	
	float getDensity() {
		return this.density;
	}
	
	void setDensity(float density) {
		this.density = density;
	}
	
	void calcAdWidth(int width) {
		// Converts dp to pixels; if that exceeds a known screen width the dp value is used as
		// pixels, e.g. 320 dp at density 2 is 640 pixels, and on a 480-pixel screen 320 is used.
		calcAdWidth = MiterixUtils.convertDpToPixel(appContext, width);
		if (screenWidth != 0 && calcAdWidth > screenWidth) {
			calcAdWidth = width;
		}
	}
	
	void calcAdHeight(int height) {
		// Same rule for height against the screen height.
		calcAdHeight = MiterixUtils.convertDpToPixel(appContext, height);
		if (screenHeight != 0 && calcAdHeight > screenHeight) {
			calcAdHeight = height;
		}
	}
	
	int getCalcAdWidth() {
		return calcAdWidth;
	}
	
	void setCalcAdWidth(int calcAdWidth) {
		this.calcAdWidth = calcAdWidth;
	}
	
	int getCalcAdHeight() {
		return calcAdHeight;
	}
	
	void setCalcAdHeight(int calcAdHeight) {
		this.calcAdHeight = calcAdHeight;
	}
	
	String getAdRequest() {
		// Empty until createAdRequest has run.
		return this.adRequest;
	}
	
	void setAge(int age) {
		// Accepts 1 to 119, though setBaseUrl sends the age only above 1.
		if (age > 0 && age < 120){
			this.age = age;
			isParameterChanged = true;
		} else{
			Log.e("MiterixAd", "You are trying to set invalid age (0<age<120)!");
		}
		
	}
	
	void setGender(String gender) {
		// Eight spellings are accepted and sent as given.
		if (gender != null && (gender.equals("f") || gender.equals("F") || gender.equals("female") || gender.equals("Female") || gender.equals("m") || gender.equals("M") || gender.equals("male") || gender.equals("Male"))) {
			this.gender = gender;
			isParameterChanged = true;
		} else {
			Log.e("MiterixAd", "gender should be one of the following: 'f'/'F'/'m'/'M'/'female'/'Female'/'male'/'Male'");
		}
	}
	
	/**
	 * Removing a parameter from the baseurl in the case it changed and should be replaced
	 */
	String removeParameter(String originalStr, String strToRemove) { 
		// Removes the first parameter starting with strToRemove up to the next '&'. For
		// "x?po=1&rh=50&aid=2" and "&rh=", the result is "x?po=1&aid=2"; null, empty or absent
		// input gives the original.
		String result = originalStr;
		if (originalStr != null && strToRemove != null && !strToRemove.equals("")) {
			// Searches from after the leading '&' so the parameter's own '&' is not taken as its
			// end.
			int indexOfStart = originalStr.indexOf(strToRemove);
			int indexOfEnd;
			if (indexOfStart != -1) {
				// The remainder keeps the next parameter's '&'.
				String temp = originalStr.substring(indexOfStart + 1, originalStr.length());
				indexOfEnd = temp.indexOf('&');
				if (indexOfEnd != -1) {
					String remainder = temp.substring(indexOfEnd, temp.length());
					result = originalStr.substring(0, indexOfStart) + remainder;
				} else { // the parameter is at the end of the Strin
					// A parameter at the end is cut off with everything after it.
					result = originalStr.substring(0, indexOfStart);
				}
			}
		}
		
		return result;
	}
	
	boolean isVisible() {
		// Follows window focus, set in onWindowFocusChanged.
		return mIsVisible;
	}
	
	boolean isHTML5VideoSupport() {
		// True before Honeycomb, always for interstitials, and for inline ads on Honeycomb and
		// later only when hardware acceleration is on.
		return (
			Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
			isHardwareAccelerated() &&
			adType != MiterixAd.IaAdType.Interstitial) ||
			adType == MiterixAd.IaAdType.Interstitial);
	}
}
