/* Stand-in for Amazon Device Messaging's ADM (not the vendor's code): the device side keeps one
 * registration id for the app; startRegister makes it (or reuses it) and delivers it as a device
 * does, in a REGISTRATION broadcast to the app's package, which the app's ADMMessageReceiver hands to
 * its ADMMessageHandlerBase service. */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class ADM {

	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private final Context context;

	public ADM(Context context) {
		this.context = context.getApplicationContext();
	}

	private SharedPreferences store() {
		return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
	}

	/** The id the device holds for this app, or null before registration. */
	public String getRegistrationId() {
		return store().getString(EXTRA_REGISTRATION_ID, null);
	}

	public void startRegister() {
		String id = getRegistrationId();
		if (id == null) {
			id = "adm." + context.getPackageName() + "." + UUID.randomUUID().toString().replace("-", "");
			store().edit().putString(EXTRA_REGISTRATION_ID, id).commit();
		}
		Log.d("ADM", "startRegister: delivering " + id);
		Intent registration = new Intent(ACTION_REGISTRATION);
		registration.setPackage(context.getPackageName());
		registration.putExtra(EXTRA_REGISTRATION_ID, id);
		context.sendBroadcast(registration);
	}
}
