/*
 * Robolectric tests for the Facebook login, share, logout and restore flows started from the game
 * page. Every test starts a fresh MainActivity after clearing the static active Session, which
 * would otherwise carry over from an earlier test. login() answers the login activity the app
 * started with the result a device would deliver. The tests then check the URL the page loads, the
 * Session state, the stored "fbLoginReturnUrl" config value, and the feed dialog and toasts.
 */
package com.talrofen.common.controllers.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.talrofen.blackmail.GamePage;
import com.talrofen.blackmail.MainActivity;
import com.talrofen.common.config.BaseAppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FacebookTest {

	/**
	 * Page the tests expect after a good login on the game's return URL, followed by the appended
	 * user id and token.
	 */
	private static final String RETURN_URL = "http://blackmail.example/?cmd=10&dft=1&page=fb";
	/**
	 * Replaced by start() before every test.
	 */
	private MainActivity activity;

	@Before
	public void start() {
		Session.setActiveSession(null); // the session outlives an activity, not a test
		activity = GamePage.start();
	}

	/** Plays the login: answers the login the app started with the result a device would deliver. */
	private void login(int resultCode, String token) {
		// If the app started nothing for result, started is null and the next line throws, failing
		// the test.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Session.LOGIN_ACTION, started.intent.getAction());
		// The user id is always "42", which is why every expected URL carries platform_user_id=42.
		Intent result = new Intent().putExtra(Session.EXTRA_USER_ID, "42");
		// A null token leaves the extra out, as a result without token.
		if (token != null)
			result.putExtra(Session.EXTRA_ACCESS_TOKEN, token);
		shadowOf(activity).receiveResult(started.intent, resultCode, result);
		// Lets the Session callbacks run before the caller asserts.
		GamePage.idle();
	}

	/**
	 * Reads the text of the TextView tagged with the given name in the dialog's window; the feed
	 * dialog shows each field as "field: value".
	 */
	private String line(Dialog dialog, String tag) {
		return ((TextView) dialog.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
	}

	@Test
	public void facebookLoginLoadsTheReturnUrlWithUserAndToken() {
		GamePage.request("FACEBOOKLOGIN", "http://www.blackmail.local/?page=fb");
		login(Activity.RESULT_OK, "TOKEN");

		assertEquals(RETURN_URL + "&platform_user_id=42&access_token=TOKEN", GamePage.lastUrl());
	}

	@Test
	public void facebookLoginWithAReturnUrlOutsideTheGameStartsNoLogin() {
		// The host differs from the game's, so no login starts and no return URL is stored.
		GamePage.request("FACEBOOKLOGIN", "http://other.example/?page=fb");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNull(BaseAppConfig.getSharedConfigString("fbLoginReturnUrl", null));
	}

	@Test
	public void failedLoginsLoadNothingAndALaterLoginStillWorks() {
		// Captured before the failures, which must leave the page where it was.
		String game = GamePage.lastUrl();
		GamePage.request("FACEBOOKLOGIN", "http://www.blackmail.local/?page=fb");
		login(Activity.RESULT_CANCELED, null);
		// A cancelled login leaves the session in CLOSED_LOGIN_FAILED.
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		assertEquals(game, GamePage.lastUrl());

		// the failed session is closed: the next login goes through a new one; a result without token fails too
		GamePage.request("FACEBOOKLOGIN", "http://www.blackmail.local/?page=fb");
		login(Activity.RESULT_OK, null);
		assertEquals(game, GamePage.lastUrl());

		GamePage.request("FACEBOOKLOGIN", "http://www.blackmail.local/?page=fb");
		// The third attempt succeeds, so neither failure left state that blocks a later login.
		login(Activity.RESULT_OK, "T3");
		assertEquals(RETURN_URL + "&platform_user_id=42&access_token=T3", GamePage.lastUrl());
	}

	@Test
	public void facebookShareShowsTheFeedDialogAndToastsItsOutcome() {
		// not logged in: the session is opened first, then the feed dialog shows
		GamePage.request("FACEBOOKSHARE", "Cap", "Nm", "Desc", "http%3A%2F%2Fcdn.local%2Fp.png", "http%3A%2F%2Flink.local%2F");
		login(Activity.RESULT_OK, "T");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog && dialog.isShowing());
		assertEquals("caption: Cap", line(dialog, "caption"));
		assertEquals("name: Nm", line(dialog, "name"));
		assertEquals("description: Desc", line(dialog, "description"));
		assertEquals("picture: http://cdn.local/p.png", line(dialog, "picture"));
		assertEquals("link: http://link.local/", line(dialog, "link"));
		// Clicking the view tagged "Post" completes the story, and the toast starts with the
		// posted id.
		dialog.getWindow().getDecorView().findViewWithTag("Post").performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Posted story, id: "));

		// logged in: the dialog shows at once, no login
		GamePage.request("FACEBOOKSHARE", "Cap2", "Nm", "Desc", "p", "l");
		// The session is open now, so no login activity is started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("caption: Cap2", line(dialog, "caption"));
		// Cancel must toast "Publish cancelled" and close the dialog.
		dialog.getWindow().getDecorView().findViewWithTag("Cancel").performClick();
		assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void facebookLogoutClosesTheSessionAndLoadsTheGame() {
		String game = GamePage.lastUrl();
		GamePage.request("FACEBOOKLOGIN", "http://www.blackmail.local/?page=fb");
		login(Activity.RESULT_OK, "TOKEN");

		GamePage.request("FACEBOOKLOGOUT", "0");
		// Logout closes the session, drops its token, clears the stored return URL and loads the
		// game page again.
		assertTrue(Session.getActiveSession().isClosed());
		assertNull(Session.getActiveSession().getAccessToken());
		assertNull(BaseAppConfig.getSharedConfigString("fbLoginReturnUrl", null));
		assertEquals(game, GamePage.lastUrl());
	}

	@Test
	public void aRecreatedActivityLogsInAgainWithTheSavedSession() {
		GamePage.request("FACEBOOKLOGIN", "http://www.blackmail.local/?page=fb");
		login(Activity.RESULT_OK, "TOKEN");
		Bundle saved = new Bundle();
		// Saves the open session into the bundle; clearing the active session then leaves the
		// bundle as its only copy.
		activity.facebookController.onSaveInstanceState(saved);
		Session.setActiveSession(null); // the process was gone

		// setup(saved) hands the bundle to the new activity as its saved instance state.
		Robolectric.buildActivity(MainActivity.class).setup(saved);
		GamePage.idle();
		assertTrue(Session.getActiveSession().isOpened());
		// The restored session's token reaches the loaded URL without a new login.
		assertEquals(RETURN_URL + "&platform_user_id=42&access_token=TOKEN", GamePage.lastUrl());
	}
}
