/*
 * Exercises XUTWebUtils against a local HTTP server on a free port. It covers a raw resource shown
 * in a WebView, a network page with zoom and wide viewport, link handling inside the WebView, an
 * image loaded into an ImageView and a page read as a string. Port 1 on the loopback address,
 * where nothing listens, supplies the failing cases for the image and the string.
 */
package com.galletra.androidlib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.velletia.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class XUTWebUtilsTest {

	@Test
	public void rawPageNetworkLinkImageAndHtml() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 5 by 3 ARGB PNG; only its width is checked after loading.
		ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB), "png", png);
		// Port 0 lets the system pick a free port, which is read back when the base URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Any path ending in .png gets the image; every other path gets the same small HTML
			// page.
			byte[] body = ex.getRequestURI().getPath().endsWith(".png") ? png.toByteArray()
					: "<html>\n<p>Velletia</p>\n</html>\n".getBytes("UTF-8");
			// Android's URLConnection.getContent gives the stream for any type, the host's JVM only for this one
			ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Activity a = Robolectric.buildActivity(Activity.class).setup().get();
			WebView web = new WebView(a);
			web.setId(7);
			a.setContentView(web);
			ShadowWebView shadow = shadowOf(web);

			// The raw imprint resource is loaded as data with the asset base URL, with JavaScript
			// switched on.
			XUTWebUtils.initAndShowWebviewWithLocalRessource(a, 7, true, "UTF-8", R.raw.imprint, "file:///android_asset/");
			assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("<h2>Imprint</h2>"));
			assertEquals("file:///android_asset/", shadow.getLastLoadDataWithBaseURL().baseUrl);
			assertTrue(web.getSettings().getJavaScriptEnabled());

			XUTWebUtils.initAndShowWebviewWithNetworkLink(a, 7, false, true, "UTF-8", base + "/page.html", true);
			assertEquals(base + "/page.html", shadow.getLastLoadedUrl());
			assertTrue(web.getSettings().getBuiltInZoomControls() && web.getSettings().getUseWideViewPort());
			// links stay inside the WebView
			assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, base + "/next.html"));
			assertEquals(base + "/next.html", shadow.getLastLoadedUrl());

			ImageView image = new ImageView(a);
			assertTrue(XUTWebUtils.loadImageFromUrlToImageView(image, base + "/bear.png"));
			assertEquals(5, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
			// Nothing listens on port 1, so the load fails and returns false instead of throwing.
			assertFalse(XUTWebUtils.loadImageFromUrlToImageView(image, "http://127.0.0.1:1/bear.png"));

			assertEquals("<html>\n<p>Velletia</p>\n</html>\n", XUTWebUtils.loadHTMLFromUrlToString(base + "/page.html"));
			// A failed fetch returns this fixed message rather than throwing.
			assertEquals("Webseite konnte nicht geladen werden.", XUTWebUtils.loadHTMLFromUrlToString("http://127.0.0.1:1/"));
		} finally {
			// Stopped in finally so a failing assertion does not leave the server bound.
			server.stop(0);
		}
	}
}
