package com.talrofen.blackmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.talrofen.common.config.BaseAppConfig;
import com.talrofen.common.controllers.rating.AppRatingController;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** OPENRATEDIALOG: shown after enough launches and days, until the user rates or says no. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RatingDialogTest {

	// title;;message;;yes;;no;;later, URL-encoded by the page
	private static final String PARAMS = "Rate%20Blackmail%3F;;Do%20you%20like%20it%3F;;Rate;;No;;Later";
	/**
	 * One launch and zero days, so the first request after start may already show the dialog.
	 */
	private static final String AT_ONCE = "?settings=launchUntilPrompt%3D1%26daysUntilPrompt%3D0";

	@After
	public void resetRatingState() {
		// AppRatingController keeps these in statics that GamePage does not reset, so each test
		// leaves them at these values.
		ReflectionHelpers.setStaticField(AppRatingController.class, "isAllowedByTime", false);
		ReflectionHelpers.setStaticField(AppRatingController.class, "dontshowagain", true);
	}

	@Test
	public void asksOnlyAfterTheDaysAndTheLaunchesHavePassed() {
		// one launch is enough here: the first day is too early
		assertNull(launchAndAsk(StartAndSettingsTest.deepLink("?settings=launchUntilPrompt%3D1")));
		// the app reads the real clock, so its first launch is moved four days back
		long firstLaunch = BaseAppConfig.getSharedConfigLong("date_first_launch", 0);
		// Four days back is 4 × 86,400,000 = 345,600,000 ms before the stored first launch.
		BaseAppConfig.setSharedConfigLong("date_first_launch", firstLaunch - TimeUnit.DAYS.toMillis(4));
		// four days on, launches 2 to 4 of the default 5 are too few
		for (int launch = 2; launch <= 4; launch++)
			assertNull(launchAndAsk(new Intent(Intent.ACTION_MAIN)));
		// The fifth launch reaches the default count, and the title and message show URL-decoded.
		AlertDialog dialog = launchAndAsk(new Intent(Intent.ACTION_MAIN));
		assertTrue(dialog.isShowing());
		assertEquals("Rate Blackmail?", shadowOf(dialog).getTitle().toString());
		assertEquals("Do you like it?", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void laterAsksAgainAndNoStopsAsking() {
		// Later keeps asking on, so the next launch asks again; No stops it for good.
		click(launchAndAsk(StartAndSettingsTest.deepLink(AT_ONCE)), AlertDialog.BUTTON_NEUTRAL);
		click(launchAndAsk(StartAndSettingsTest.deepLink(AT_ONCE)), AlertDialog.BUTTON_NEGATIVE);
		assertNull(launchAndAsk(StartAndSettingsTest.deepLink(AT_ONCE)));
	}

	@Test
	public void rateOpensTheStorePageAndStopsAsking() {
		MainActivity activity = GamePage.start(StartAndSettingsTest.deepLink(AT_ONCE));
		GamePage.request("OPENRATEDIALOG", PARAMS);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.talrofen.blackmail", store.getDataString());
		// After Rate, a later launch does not ask again.
		assertNull(launchAndAsk(StartAndSettingsTest.deepLink(AT_ONCE)));
	}

	@Test
	public void rateOnADeviceWithoutAnAppStoreClosesTheDialog() {
		MainActivity activity = GamePage.start(StartAndSettingsTest.deepLink(AT_ONCE));
		// With checkActivities on, startActivity throws when nothing resolves the intent; the
		// dialog must still close.
		shadowOf(activity.getApplication()).checkActivities(true); // nothing handles market: links
		GamePage.request("OPENRATEDIALOG", PARAMS);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	/** Starts the app, the game gets ready and asks for the dialog; the dialog shown then, or null. */
	private static AlertDialog launchAndAsk(Intent intent) {
		// Cleared so that null means no dialog on this launch, not none since an earlier one.
		ShadowAlertDialog.reset();
		GamePage.start(intent);
		GamePage.request("GAMEREADY", "1");
		GamePage.request("OPENRATEDIALOG", PARAMS);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		GamePage.idle();
		assertFalse(dialog.isShowing());
	}
}
