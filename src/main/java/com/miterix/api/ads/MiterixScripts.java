/*
 * Holds the fixed HTML and JavaScript that the ad view joins around an ad's markup to form the
 * page it loads. A page starts with one of the open-tag strings and carries the ad in an
 * iaAndroidContainer div. It then adds one of nine alignment style blocks and the script that
 * clears and restores that style, and it ends with htmlCloseTags. The ORMMA and MRAID scripts need
 * a fixed order: ormma_bridge defines window.iaEventListeners, which mraid_bridge calls, and each
 * API script reads the object that its own bridge script made, so that bridge script must come
 * earlier.
 */
package com.miterix.api.ads;

/**
 * The HTML and scripts the view wraps around an ad: the page's frame, the alignment of the ad's
 * container, and the ORMMA and MRAID objects that carry the ad's calls to the SDK's bridges and
 * the SDK's state and events back to the ad.
 */
final class MiterixScripts {

	private MiterixScripts() {
	}

	/**
	 * The plain page start: a viewport fixed to the device width with zooming off, and zero body
	 * margin and padding, so the ad's content begins at the WebView's top-left corner with no
	 * offset.
	 */
	static final String htmlOpenTags = """
			<!DOCTYPE html>
			<html><head>
			<meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no"/>
			<style>body { margin: 0; padding: 0; }</style>
			</head><body>
			""";

	static final String interstitialHtmlOpenTags = """
			<!DOCTYPE html>
			<html><head>
			<meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no"/>
			<style>body { margin: 0; padding: 0; }
			#iaSkip { position: fixed; top: 0; right: 0; z-index: 1000; padding: 8px; background: #333; }
			#iaSkip a { color: #fff; font: bold 16px sans-serif; text-decoration: none; }</style>
			<script>window.addEventListener('load', function() { window.location = 'iaadfinishedloading://'; });</script>
			</head><body>
			<div id="iaSkip"><a href="http://skip.miterix.example/miterix-skip">Skip</a></div>
			<div id="iaInterstitialContainer">
			""";

	/**
	 * Closes only body and html, so any div opened earlier, such as iaAndroidContainer, must be
	 * closed before it. A banner page, for example, ends with </div>, then the alignment style,
	 * the clear script and these tags.
	 */
	static final String htmlCloseTags = "</body></html>\n";

	/**
	 * One style block for each IaAdAlignment value, each built once when the class loads. For
	 * example, topRightCss sets top: 0; right: 0; with translate(0, 0). centerLeftCss sets top:
	 * 50%; left: 0; with translate(0, -50%), which pulls the box up by half its height so its
	 * middle sits on the page's middle line.
	 */
	static final String topLeftCss = alignmentCss("top", "left");
	static final String topCenterCss = alignmentCss("top", "center");
	static final String topRightCss = alignmentCss("top", "right");
	static final String centerLeftCss = alignmentCss("center", "left");
	static final String centerCss = alignmentCss("center", "center");
	static final String centerRightCss = alignmentCss("center", "right");
	static final String bottomLeftCss = alignmentCss("bottom", "left");
	static final String bottomCenterCss = alignmentCss("bottom", "center");
	static final String bottomRightCss = alignmentCss("bottom", "right");

	/** Places #iaAndroidContainer at one of nine places of the page. */
	private static String alignmentCss(String vertical, String horizontal) {
		// Centering takes two steps. Setting top or left to 50% puts the box's edge at the middle
		// of the page, and a translate of -50% of the box's own size pulls it back by half, so the
		// box's middle lands there. An edge alignment just pins that edge at 0 and shifts by 0.
		// The transform is written in both its -webkit- form and its standard form, so a WebView
		// that knows only one of them still applies it.
		String moveX = horizontal.equals("center") ? "-50%" : "0";
		String moveY = vertical.equals("center") ? "-50%" : "0";
		// The style element has the id iaAlignmentStyle, and clearStyleScript looks it up by that
		// id to empty it and later restore its saved text. Renaming it on either side leaves
		// clearStyleCss and setStyleCss with nothing to act on. A vertical or horizontal word
		// other than center is written in directly as a CSS property name, so only top, bottom,
		// left and right give valid rules.
		return "<style id=\"iaAlignmentStyle\">#iaAndroidContainer { position: absolute; "
				+ (vertical.equals("center") ? "top: 50%; " : vertical + ": 0; ")
				+ (horizontal.equals("center") ? "left: 50%; " : horizontal + ": 0; ")
				+ "-webkit-transform: translate(" + moveX + ", " + moveY + "); transform: translate(" + moveX + ", " + moveY + "); }</style>\n";
	}

	/** window.clearStyleCss() takes the alignment style off (resize, expand), window.setStyleCss() puts it back. */
	static final String clearStyleScript = """
			<script>
			(function() {
				var style = document.getElementById('iaAlignmentStyle');
				var css = style ? style.innerHTML : '';
				window.clearStyleCss = function() { if (style) { style.innerHTML = ''; } };
				window.setStyleCss = function() { if (style) { style.innerHTML = css; } };
			})();
			</script>
			""";

	/**
	 * window.ormmaview: the state and events the SDK pushes to ORMMA ads; and window.iaEventListeners(),
	 * the ad's listeners of one kind of object, which the ORMMA and MRAID objects each keep.
	 */
	static final String ormma_bridge = """
			<script>
			(function() {
				window.iaEventListeners = function() {
					var listeners = {};
					return {
						fire: function(event, args) {
							var list = (listeners[event] || []).slice();
							for (var i = 0; i < list.length; i++) { list[i].apply(window, args); }
						},
						add: function(event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
						remove: function(event, listener) {
							var list = listeners[event] || [];
							for (var i = list.length - 1; i >= 0; i--) { if (!listener || list[i] === listener) { list.splice(i, 1); } }
						}
					};
				};
				var view = window.ormmaview = { properties: { state: 'loading' }, listeners: window.iaEventListeners() };
				view.fire = view.listeners.fire;
				view.fireChangeEvent = function(properties) {
					for (var name in properties) {
						view.properties[name] = properties[name];
						view.fire(name + 'Change', [properties[name]]);
					}
				};
				view.fireErrorEvent = function(message, action) {
					view.fire('error', [message, action]);
					if (window.mraidbridge) { window.mraidbridge.fireErrorEvent(message, action); }
				};
			})();
			</script>
			""";

	/** window.ormma: the ORMMA calls of the ad. */
	static final String ormma_script = """
			<script>
			(function() {
				var view = window.ormmaview, properties = view.properties;
				var ormma = window.ormma = {
					open: function(url) { ORMMADisplayControllerBridge.open(String(url)); },
					expand: function(dimensions, url) { ORMMADisplayControllerBridge.expand(url ? String(url) : '', false); },
					close: function() { ORMMADisplayControllerBridge.close(); },
					hide: function() { ORMMADisplayControllerBridge.hide(); },
					show: function() { ORMMADisplayControllerBridge.show(); },
					resize: function(width, height) { ORMMADisplayControllerBridge.resize(width, height); },
					supports: function(feature) { return (properties.supports || []).indexOf(feature) >= 0; },
					addEventListener: view.listeners.add,
					removeEventListener: view.listeners.remove
				};
				['state', 'size', 'maxSize', 'screenSize', 'defaultPosition', 'network', 'orientation'].forEach(function(name) {
					ormma['get' + name.charAt(0).toUpperCase() + name.substring(1)] = function() { return properties[name]; };
				});
			})();
			</script>
			""";

	/** window.mraidbridge: the state and events the SDK pushes to MRAID ads. */
	static final String mraid_bridge = """
			<script>
			(function() {
				var bridge = window.mraidbridge = {
					properties: { state: 'loading', viewable: false, placementType: 'inline' },
					listeners: window.iaEventListeners()
				};
				bridge.fire = bridge.listeners.fire;
				bridge.fireChangeEvent = function(properties) {
					for (var name in properties) {
						var value = properties[name];
						if (name === 'viewable') { value = (value === true || value === 'true'); }
						var old = bridge.properties[name];
						bridge.properties[name] = value;
						if (name === 'state' && old !== value) { bridge.fire('stateChange', [value]); }
						if (name === 'viewable' && old !== value) { bridge.fire('viewableChange', [value]); }
					}
				};
				bridge.fireReadyEvent = function() { bridge.fire('ready', []); };
				bridge.fireErrorEvent = function(message, action) { bridge.fire('error', [message, action]); };
			})();
			</script>
			""";

	/** window.mraid: the MRAID 2.0 calls of the ad. */
	static final String mraid_script = """
			<script>
			(function() {
				var bridge = window.mraidbridge, properties = bridge.properties;
				var useCustomClose = false, resizeProperties, orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
				function copy(value) { return value === undefined ? undefined : JSON.parse(JSON.stringify(value)); }
				var mraid = window.mraid = {
					open: function(url) { MRAIDDisplayControllerBridge.open(String(url)); },
					expand: function(url) { MRAIDDisplayControllerBridge.expand(url ? String(url) : '', useCustomClose); },
					close: function() { MRAIDDisplayControllerBridge.close(); },
					useCustomClose: function(custom) { useCustomClose = !!custom; },
					setResizeProperties: function(p) {
						resizeProperties = copy(p);
						MRAIDDisplayControllerBridge.setResizeProperties(JSON.stringify(p));
					},
					getResizeProperties: function() { return copy(resizeProperties); },
					resize: function() {
						if (properties.state === 'expanded' || properties.state === 'hidden') {
							bridge.fireErrorEvent('Cannot resize in the ' + properties.state + ' state', 'resize');
						} else {
							MRAIDDisplayControllerBridge.resize();
						}
					},
					setOrientationProperties: function(p) {
						orientationProperties = copy(p);
						MRAIDDisplayControllerBridge.setOrientationProperties(JSON.stringify(p));
					},
					getOrientationProperties: function() { return copy(orientationProperties); },
					createCalendarEvent: function(p) { MRAIDXControllerBridge.createCalendarEvent(JSON.stringify(p)); },
					storePicture: function(url) { MRAIDXControllerBridge.storePicture(String(url)); },
					playVideo: function(url) { MRAIDXControllerBridge.playVideo(String(url)); },
					getState: function() { return properties.state; },
					isViewable: function() { return properties.viewable; },
					getPlacementType: function() { return properties.placementType; },
					getScreenSize: function() { return copy(properties.screenSize); },
					getMaxSize: function() { return copy(properties.maxSize); },
					getDefaultPosition: function() { return copy(properties.defaultPosition); },
					getCurrentPosition: function() { return copy(properties.currentPosition); },
					addEventListener: bridge.listeners.add,
					removeEventListener: bridge.listeners.remove,
					sendChangeSizeEvent: function(width, height) { bridge.fire('sizeChange', [width, height]); }
				};
			})();
			</script>
			""";
}
