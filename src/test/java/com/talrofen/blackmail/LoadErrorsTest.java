/*
 * Covers the reload dialog raised by an error title, by a received error and by the load timer,
 * and checks that GAMEREADY stops that timer. The TitledWebView shadow, registered through
 * @Config, returns the static title when one is set, so a test can make a finished page look like
 * an error page. The title is cleared after each test because a static outlives the test. idleFor
 * advances the paused main looper's clock, which is how the timer's deadline is reached without
 * waiting.
 */
package com.talrofen.blackmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Load errors and the load timer: the reload dialog, Reload and Cancel; GAMEREADY stops the timer. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = LoadErrorsTest.TitledWebView.class)
public class LoadErrorsTest {

	/**
	 * The default game URL; Reload must load this and not the page that failed.
	 */
	private static final String GAME = "https://www.blackmail.example/?cmd=10&dft=1";

	/** Robolectric's WebView reports its URL as the title; here the page can have its own title. */
	@Implements(WebView.class)
	public static class TitledWebView extends ShadowWebView {
		static String title;

		@Implementation
		protected String getTitle() {
			// Without a title set, Robolectric's URL-as-title is kept, so pages look normal.
			return title != null ? title : super.getTitle();
		}
	}

	@After
	public void clearTitle() {
		TitledWebView.title = null;
	}

	@Test
	public void errorPageTitleShowsTheReloadDialogAndTheErrorReachesMainActivity() {
		MainActivity activity = GamePage.start();
		TitledWebView.title = "404 Not Found";
		// The URL is the ordinary game URL, so only the title marks this page as failed.
		client().onPageFinished(GamePage.inner(), GAME);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.connection_problem_text), shadowOf(dialog).getMessage().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
		// The error is logged under the tag Blackmail with "PageTitle:" and the page title.
		assertTrue(ShadowLog.getLogsForTag("Blackmail").stream()
				.anyMatch(log -> log.type == Log.ERROR && log.msg.contains("PageTitle:404 Not Found")));
	}

	@Test
	public void receivedErrorShowsTheReloadDialogExceptForResourceUrlsAndReloadLoadsTheGame() {
		GamePage.start();
		WebView inner = GamePage.inner();
		// An error for container.html raises no dialog, unlike the page error below.
		client().onReceivedError(inner, -2, "net::ERR_NAME_NOT_RESOLVED", "http://www.blackmail.example/html/container.html");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		String page = "http://www.blackmail.example/?cmd=20";
		// False means the view keeps this navigation itself; loadUrl then makes it the current
		// page, so the following error concerns the page being shown.
		assertFalse(client().shouldOverrideUrlLoading(inner, page));
		inner.loadUrl(page);
		client().onReceivedError(inner, -2, "net::ERR_NAME_NOT_RESOLVED", page);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GamePage.idle();
		assertFalse(dialog.isShowing());
		// Reload loads the default game URL, not the cmd=20 page that failed.
		assertEquals(GAME, GamePage.lastUrl());
	}

	@Test
	public void loadTimeoutShowsTheReloadDialogAndCancelRestartsTheTimer() {
		MainActivity activity = GamePage.start();
		// The timer fires at 50 seconds: nothing after 49, the loading warning at 50.
		idleFor(49);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		idleFor(1);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.loading_warning_text), shadowOf(first).getMessage().toString());

		// The neutral button closes the dialog and restarts the timer, so another 50 seconds bring
		// a new dialog.
		first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		GamePage.idle();
		assertFalse(first.isShowing());
		idleFor(50);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		// assertNotSame shows a new dialog was built rather than the first shown again.
		assertNotSame(first, second);
		assertTrue(second.isShowing());
	}

	@Test
	public void gameReadyHidesSplashAndProgressAndStopsTheTimer() {
		MainActivity activity = GamePage.start();
		GamePage.request("GAMEREADY", "1");
		assertEquals(View.GONE, activity.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.myProgress).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressText).getVisibility());
		// 60 seconds is past the 50-second deadline, so no dialog means GAMEREADY stopped the
		// timer.
		idleFor(60);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static WebViewClient client() {
		return shadowOf(GamePage.inner()).getWebViewClient();
	}

	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
