/*
 * Checks two helpers of the ad view: writing an ad tag to a file in external storage, and fetching
 * a URL's raw body over HTTP. The fetch tests use the local test server for a normal page and a
 * 404, and a one-shot socket server that sends its body in two parts. That server runs twice, with
 * and without a Content-Length header, to show the fetch reads the whole body either way.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class TagAndRawFetchTest extends AdTestCase {

	@Test
	public void tagIsWrittenToTagHtmlInExternalStorage() throws IOException {
		MiterixAdView view = viewOf(addAd(MiterixAd.IaAdType.Banner));
		view.writeTagToFileDemo("<script src=\"first\"></script>");
		// A second write replaces the file's contents rather than adding to them.
		view.writeTagToFileDemo("<script src=\"ad\"></script>");
		File tag = new File(Environment.getExternalStorageDirectory(), "tag.html");
		assertEquals("<script src=\"ad\"></script>", new String(Files.readAllBytes(tag.toPath()), "UTF-8"));
	}

	@Test
	public void rawFetchGivesThePageAndThrowsOnANon200Answer() throws Exception {
		String server = System.getProperty("miterix.server");
		assertTrue(MiterixAdView.httpGetRaw(server + "page/raw").contains("<h1>/page/raw</h1>"));
		// A 404 answer must throw, with the status code at the start of the message.
		IOException notFound = assertThrows(IOException.class, () -> MiterixAdView.httpGetRaw(server + "missing"));
		assertTrue(notFound.getMessage(), notFound.getMessage().startsWith("HTTP response code: 404"));
	}

	@Test
	public void rawFetchReadsAWholePageThatArrivesInParts() throws Exception {
		String page = "<h1>" + "ad ".repeat(1000) + "</h1>";
		// One run with a Content-Length header and one without, where the body ends when the
		// connection closes.
		for (String length : new String[] { "Content-Length: " + page.length() + "\r\n", "" }) {
			// Port 0 takes any free port, and binding to loopback keeps the server local.
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				Thread answer = new Thread(() -> {
					try (Socket client = server.accept()) {
						// Reads the request before answering, so the response follows it.
						client.getInputStream().read(new byte[8192]);
						OutputStream out = client.getOutputStream();
						// Headers and the first 100 characters go out first; the rest follows
						// after a pause, so the body arrives in two parts.
						out.write(("HTTP/1.1 200 OK\r\n" + length + "Connection: close\r\n\r\n" + page.substring(0, 100)).getBytes(StandardCharsets.UTF_8));
						out.flush();
						Thread.sleep(300);
						out.write(page.substring(100).getBytes(StandardCharsets.UTF_8));
					} catch (IOException | InterruptedException e) {
						throw new AssertionError(e);
					}
				});
				answer.start();
				String fetched = MiterixAdView.httpGetRaw("http://127.0.0.1:" + server.getLocalPort() + "/page");
				// On failure the message shows which header case ran and how many characters were
				// fetched.
				assertTrue(length + fetched.length(), fetched.equals(page));
				// Waits for the answering thread, so the socket server is not closed before it
				// finishes.
				answer.join();
			}
		}
	}
}
