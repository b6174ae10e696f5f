/*
 * Checks the controller's client on the inner web view. A request loaded by the page through
 * onLoadResource is answered with a javascript: URL. shouldInterceptRequest serves URLs under
 * gameResourceServerUrlWithPrefix from the cdn/ assets with a MIME type and UTF-8. It returns null
 * for a missing asset or another site, which leaves the load to the network.
 */
package com.talrofen.blackmail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrofen.blackmail.controllers.WebViewController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's callbacks reach WebViewController through the inner android WebView's client. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WebViewClientJoinTest {

	@Test
	public void requestToAppLoadedByThePageIsAnswered() {
		GamePage.start();
		GamePage.request("LOADGAME", "u1", "s1");
		String answer = GamePage.lastUrl();
		assertTrue(answer, answer.startsWith("javascript: responseFromAppAsObject({"));
		assertTrue(answer, answer.endsWith("},LOADGAME);"));
	}

	@Test
	public void cdnRequestIsAnsweredFromTheAssets() throws IOException {
		MainActivity activity = GamePage.start();
		// The ?v=2 query is ignored: the file served is cdn/css/game.css.
		WebResourceResponse response = client().shouldInterceptRequest(GamePage.inner(), WebViewController.gameResourceServerUrlWithPrefix + "css/game.css?v=2");
		assertEquals("text/css", response.getMimeType());
		assertEquals("UTF-8", response.getEncoding());
		// The response must hold exactly the asset's bytes.
		assertArrayEquals(bytes(activity.getAssets().open("cdn/css/game.css")), bytes(response.getData()));
	}

	@Test
	public void missingAssetAndOtherSitesAreLeftToTheNetwork() {
		GamePage.start();
		WebView inner = GamePage.inner();
		assertNull(client().shouldInterceptRequest(inner, WebViewController.gameResourceServerUrlWithPrefix + "img/missing.png"));
		// Same path but another host, so it is not served from the assets.
		assertNull(client().shouldInterceptRequest(inner, "http://other.example/css/game.css?v=2"));
	}

	private static WebViewClient client() {
		return shadowOf(GamePage.inner()).getWebViewClient();
	}

	private static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read blocks until it has at least one byte or returns -1 at the end, so the loop stops
		// only at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		// Closes the stream it was given, the response's data included.
		in.close();
		return out.toByteArray();
	}
}
