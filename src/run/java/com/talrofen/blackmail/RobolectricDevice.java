package com.talrofen.blackmail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's part under Robolectric: what the phone and its store apps provide around the app.
 * Google Play's billing service (stand-in PlayBillingService, package com.android.vending) resolves and
 * binds for its BIND intent; a screen that the app starts for a result through an IntentSender (Play's
 * buy screen) is shown and its result handed back by finishIntentSenderScreen.
 */
public class RobolectricDevice {

	static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String VENDING_PACKAGE = "com.android.vending";

	public static void install(Application app) {
		ComponentName billing = new ComponentName(VENDING_PACKAGE, PlayBillingService.class.getName());
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		// Lets queryIntentServices resolve a service for the BIND intent, so IabHelper.startSetup
		// goes on to bind.
		packageManager.addServiceIfNotPresent(billing);
		packageManager.addIntentFilterForService(billing, new IntentFilter(BILLING_BIND_ACTION));

		Intent bind = new Intent(BILLING_BIND_ACTION).setPackage(VENDING_PACKAGE);
		// The service is created once; every bind of this intent gets this same binder.
		IBinder binder = Robolectric.setupService(PlayBillingService.class).onBind(bind);
		// Robolectric hands this binder to bindService for an equal intent, so action and package
		// must match what the app binds with.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, billing, binder);
	}

	/**
	 * Shows the screen behind the caller's last startIntentSenderForResult, as the device does, and once it
	 * has finished hands its result to the caller's onActivityResult.
	 */
	public static void finishIntentSenderScreen(Activity caller) throws ClassNotFoundException {
		ShadowActivity.IntentSenderRequest request = shadowOf(caller).getLastIntentSenderRequest();
		// The PendingIntent behind the IntentSender gives back the intent it was made from, which
		// names the screen's class.
		Intent screenIntent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		Class<? extends Activity> screenClass = Class.forName(screenIntent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(screenClass, screenIntent).setup().get();
		// Only a screen that finished during setup has a result to hand back; otherwise the caller
		// gets none.
		if (screen.isFinishing())
			shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Runs what the result posted to the main looper, such as listener calls.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
