/*
 * Covers the back key and where links go. open asserts the view keeps a URL, loads it and sends
 * the finish callback by hand, since Robolectric's loadUrl only records the URL. back sends a
 * back-key press and drains the main looper. On the start page back tells the page BACKTOMAIN; on
 * the login page it loads the game page seen before the login. Game URLs stay in the view, other
 * sites open outside, and a request URL with CLOSEAPP finishes the activity.
 */
package com.talrofen.blackmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The back key and the links that the page follows. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NavigationTest {

	@Test
	public void backKeyOnTheLoginPageLoadsThePreviousGameUrlElseTellsThePage() {
		MainActivity activity = GamePage.start();
		back(activity);
		// Before any link is followed, back does not leave; it calls the page's callFromApp with
		// BACKTOMAIN.
		assertEquals("javascript: callFromApp({\"action\":\"BACKTOMAIN\"});", GamePage.lastUrl());

		open("http://www.blackmail.example/?cmd=20");
		open("http://www.blackmail.example/mobileLogin.php?ref=1");
		back(activity);
		// Back from mobileLogin.php reloads the page opened just before it.
		assertEquals("http://www.blackmail.example/?cmd=20", GamePage.lastUrl());

		// an answer on the login page runs script in it and leaves the view on that page
		open("http://www.blackmail.example/?cmd=45");
		open("http://www.blackmail.example/mobileLogin.php?from=45");
		GamePage.request("GAMEDATAHASHCHECK", "abc");
		// The answer becomes the last loaded URL, yet back still returns to cmd=45, so this
		// javascript: load does not count as leaving the login page.
		assertTrue(GamePage.lastUrl().startsWith("javascript: responseFromAppAsObject("));
		back(activity);
		assertEquals("http://www.blackmail.example/?cmd=45", GamePage.lastUrl());
	}

	@Test
	public void requestsAreHandledOutsideSitesOpenOutsideAndGameUrlsStayInTheView() {
		MainActivity activity = GamePage.start();
		WebView inner = GamePage.inner();
		WebViewClient client = shadowOf(inner).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(inner, "http://www.blackmail.example/?cmd=20"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// forum.blackmail.example shares the game's domain but is treated as outside, while the
		// www host stays in the view.
		for (String outside : new String[] { "https://news.example.org/", "http://forum.blackmail.example/" }) {
			assertTrue(client.shouldOverrideUrlLoading(inner, outside));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(outside, intent.getDataString());
		}

		// A request URL reaching shouldOverrideUrlLoading is handled too and never loaded in the
		// view.
		assertTrue(client.shouldOverrideUrlLoading(inner, "blackmail://requestToApp/?!;!;CLOSEAPP!;!;1"));
		assertTrue(activity.isFinishing());
	}

	/** The page follows a link that stays in the view, and the view loads it. */
	private static void open(String url) {
		WebView inner = GamePage.inner();
		WebViewClient client = shadowOf(inner).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(inner, url));
		inner.loadUrl(url);
		client.onPageFinished(inner, url);
	}

	private static void back(MainActivity activity) {
		// Only the down event is sent; the test relies on the activity acting on it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		GamePage.idle();
	}
}
