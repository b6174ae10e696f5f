/*
 * Robolectric tests for push registration and messages through Google GCM and Amazon ADM.
 * Registration finishes asynchronously, so waitFor polls a condition while idling the main looper;
 * the id is stored in shared config under DeviceMessagingController.PROPERTY_REG_ID, and a
 * LOADGAME answer sends it to the page. Messages arrive as broadcasts to the app's package. For
 * ADM the test also takes the service start the broadcast caused and runs that service itself with
 * runAdmService. notified reads the title and text of the notification posted under a given id.
 */
package com.talrofen.common.controllers.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.device.messaging.ADM;
import com.talrofen.blackmail.AppConfig;
import com.talrofen.blackmail.GamePage;
import com.talrofen.blackmail.R;
import com.talrofen.common.config.BaseAppConfig;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Up to 100 polls of 50 ms, about five seconds, idling the main looper each time; the final
	 * assert fails the test on timeout.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			GamePage.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String storedRegId() {
		return BaseAppConfig.getSharedConfigString(DeviceMessagingController.PROPERTY_REG_ID);
	}

	private String[] notified(int id) {
		// Reads the notification last posted under this id, as a title and text pair.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
		return new String[] { String.valueOf(shadowOf(n).getContentTitle()), String.valueOf(shadowOf(n).getContentText()) };
	}

	private void sendGcm(String json) {
		// setPackage makes the broadcast explicit, so the app's own receiver gets it; the JSON
		// rides in the "message" extra.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", json));
		GamePage.idle();
	}

	// the device hands the ADM broadcast's service start on to the service
	private void runAdmService(String action) {
		Intent started;
		// Skips other started services until one carries the wanted action; if none is left,
		// started is null and the loop throws, failing the test.
		do started = shadowOf(app).getNextStartedService(); while (!action.equals(started.getAction()));
		// Runs the service once, with start flags 0 and start id 1.
		Robolectric.buildService(AmazonAdmMessageHandler.class, started).create().startCommand(0, 1);
	}

	@Test
	public void gcmRegistrationAtStartIsStoredAndLoadGameSendsIt() throws Exception {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		playServices.applicationInfo = new ApplicationInfo();
		playServices.applicationInfo.packageName = playServices.packageName;
		// Installing a package named com.google.android.gms is what lets the GCM registration run
		// at start.
		shadowOf(app.getPackageManager()).installPackage(playServices);
		GamePage.start();
		waitFor(() -> !storedRegId().isEmpty());
		// The stored id begins with the configured sender id and a colon.
		assertTrue(storedRegId().startsWith(AppConfig.gcmSenderId + ":"));
		GamePage.request("LOADGAME", "u1", "s1");
		assertTrue(GamePage.lastUrl().contains("\"register_id\":\"" + storedRegId() + "\""));
	}

	@Test
	public void withoutPlayServicesNoGcmRegistrationRuns() {
		GamePage.start();
		GamePage.request("LOADGAME", "u1", "s1");
		// With no registration the page gets an empty register_id.
		assertTrue(GamePage.lastUrl().contains("\"register_id\":\"\""));
	}

	@Test
	public void gcmMessagePostsNotificationWithItsTitleAndText() {
		GamePage.start();
		sendGcm("{\"title\":\"News\",\"message\":\"Hi\"}");
		assertEquals("News|Hi", String.join("|", notified(GoogleGcmBroadcastReceiver.NOTIFICATION_ID)));
		// Unparsable JSON still posts a notification, but with an empty title and text, hence "|".
		sendGcm("{not json");
		assertEquals("|", String.join("|", notified(GoogleGcmBroadcastReceiver.NOTIFICATION_ID)));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message_type", "deleted_messages"));
		GamePage.idle();
		// The notification is still empty, so the deleted-messages broadcast posted nothing with a
		// title or text.
		assertEquals("|", String.join("|", notified(GoogleGcmBroadcastReceiver.NOTIFICATION_ID)));
	}

	@Test
	public void admRegistrationIsStored() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		GamePage.start();
		runAdmService(ADM.ACTION_REGISTRATION);
		waitFor(() -> !storedRegId().isEmpty());
		// The stored id must be the one ADM reports.
		assertEquals(new ADM(app).getRegistrationId(), storedRegId());
	}

	@Test
	public void admMessagePostsNotificationAndBroadcastsTheIntentAction() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		GamePage.start();
		app.sendBroadcast(new Intent(ADM.ACTION_RECEIVE).setPackage(app.getPackageName()).putExtra("title", "News").putExtra("message", "Hi"));
		GamePage.idle();
		runAdmService(ADM.ACTION_RECEIVE);
		String action = app.getString(R.string.intent_msg_action);
		// Waits for the app to broadcast the action named by R.string.intent_msg_action.
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())));
		assertEquals("News|Hi", String.join("|", notified(AmazonAdmMessageHandler.NOTIFICATION_ID)));

		// a second message with the same title: tapping it opens the app with its own text
		app.sendBroadcast(new Intent(ADM.ACTION_RECEIVE).setPackage(app.getPackageName()).putExtra("title", "News").putExtra("message", "Bye"));
		GamePage.idle();
		runAdmService(ADM.ACTION_RECEIVE);
		// Both messages share one notification id, so the second replaces the first once its text
		// is "Bye".
		waitFor(() -> "News|Bye".equals(String.join("|", notified(AmazonAdmMessageHandler.NOTIFICATION_ID))));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(AmazonAdmMessageHandler.NOTIFICATION_ID);
		// The pending intent's saved intent must carry the second message's text.
		assertEquals("Bye", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("message"));
	}
}
