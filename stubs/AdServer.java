/*
 * Stand-in for the ad server, which cannot be had here. Not the real service: a plain JDK HTTP
 * server that computes its answers from each request, for runs and tests on this machine.
 * Run: java stubs/AdServer.java PORT (0 picks a free port); it prints "listening on PORT",
 * then one line for each request it serves: METHOD URI [form body].
 *
 * GET  .../clientRequestWVBannerOnly|clientRequestWVTextOnly|clientRequestWVFullScreenTouch?...
 *      an ad page: the miterix-ad-type meta tag, the Get* functions the SDK's alert calls, and a link.
 * POST .../reportUniqueIds (form fields): XML with status, cid and cuid.
 * GET  .../page/...   a page naming its path, with an ad type; GET .../image.png?w=&h= a PNG of that size.
 * Anything else: 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

public class AdServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", AdServer::serve);
		server.start();
		System.out.println("listening on " + server.getAddress().getPort());
	}

	static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (System.out) {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
			System.out.flush();
		}
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		if (path.endsWith("/clientRequestWVBannerOnly") || path.endsWith("/clientRequestWVTextOnly")
				|| path.endsWith("/clientRequestWVFullScreenTouch")) {
			send(exchange, 200, "text/html", adPage(path, query, host).getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/reportUniqueIds") && exchange.getRequestMethod().equals("POST")) {
			send(exchange, 200, "text/xml", report(parse(body)).getBytes(StandardCharsets.UTF_8));
		} else if (path.contains("/page/")) {
			// the ad server's own pages (landing, expanded ads) carry an ad type too, as the SDK reads one from each
			send(exchange, 200, "text/html", ("<meta name=\"miterix-ad-type\" content=\"1\"/>\n<h1>" + path + "</h1>\n")
					.getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/image.png")) {
			send(exchange, 200, "image/png", image(number(query.get("w"), 10), number(query.get("h"), 10)));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	static String adPage(String path, Map<String, String> query, String host) {
		boolean fullScreen = path.endsWith("FullScreenTouch");
		String aid = query.getOrDefault("aid", "");
		String error = aid.isEmpty() ? "Invalid Input" : "OK";
		int width, height;
		if (query.containsKey("rw") || query.containsKey("rh")) {
			width = number(query.get("rw"), 320);
			height = number(query.get("rh"), 50);
		} else if (query.containsKey("ow") || query.containsKey("oh")) {
			width = number(query.get("ow"), 320);
			height = number(query.get("oh"), 50);
		} else if (fullScreen) {
			width = number(query.get("w"), 320);
			height = number(query.get("h"), 480);
		} else {
			width = 320;
			height = 50;
		}
		// a full-screen request from a device that plays HTML5 video (f=628) gets a VAST video ad
		boolean video = fullScreen && "628".equals(query.get("f"));
		int type = video ? 9 : fullScreen ? 3 : path.endsWith("TextOnly") ? 2 : 1;
		String click = host + "/page/click?aid=" + aid + "&po=" + query.getOrDefault("po", "");
		String content = video
				? "<script>var iaVideoSettings = { iaVastVideoLink: '" + click + "' };</script>\n"
						+ "<video id=\"iaVideo\" width=\"" + width + "\" height=\"" + height + "\" src=\"" + host + "/page/video.mp4\" controls></video>"
				: "<a href=\"" + click + "\">Ad " + width + "x" + height + " for " + aid + (query.containsKey("k") ? " about " + query.get("k") : "") + "</a>";
		return "<meta name=\"miterix-ad-type\" content=\"" + type + "\"/>\n"
				+ "<script>\n"
				+ "function GetIaCid() { return '" + query.getOrDefault("cid", "") + "'; }\n"
				+ "function GetIaError() { return '" + error + "'; }\n"
				+ "function GetIaAdWidth() { return " + width + "; }\n"
				+ "function GetIaAdHeight() { return " + height + "; }\n"
				+ "function GetIaType() { return " + type + "; }\n"
				+ "</script>\n"
				+ content + "\n";
	}

	static String report(Map<String, String> form) {
		if (form.getOrDefault("cn", "").isEmpty()) {
			return "<response status=\"Invalid Input\"/>";
		}
		String cid = form.getOrDefault("cid", String.valueOf(Math.abs(form.get("cn").hashCode())));
		String cuid = form.getOrDefault("cuid", "-1").equals("-1") ? UUID.randomUUID().toString() : form.get("cuid");
		return "<response status=\"OK\"><cid>" + cid + "</cid><cuid>" + cuid + "</cuid></response>";
	}

	static byte[] image(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, Color.ORANGE.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	static int number(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
