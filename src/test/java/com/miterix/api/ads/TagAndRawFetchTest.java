package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class TagAndRawFetchTest extends AdTestCase {

	@Test
	public void tagIsWrittenToTagHtmlInExternalStorage() throws IOException {
		MiterixAdView view = viewOf(addAd(MiterixAd.IaAdType.Banner));
		view.writeTagToFileDemo("<script src=\"first\"></script>");
		view.writeTagToFileDemo("<script src=\"ad\"></script>");
		File tag = new File(Environment.getExternalStorageDirectory(), "tag.html");
		assertEquals("<script src=\"ad\"></script>", new String(Files.readAllBytes(tag.toPath()), "UTF-8"));
	}

	@Test
	public void rawFetchGivesThePageAndThrowsOnANon200Answer() throws Exception {
		String server = System.getProperty("miterix.server");
		assertTrue(MiterixAdView.httpGetRaw(server + "page/raw").contains("<h1>/page/raw</h1>"));
		IOException notFound = assertThrows(IOException.class, () -> MiterixAdView.httpGetRaw(server + "missing"));
		assertTrue(notFound.getMessage(), notFound.getMessage().startsWith("HTTP response code: 404"));
	}
}
