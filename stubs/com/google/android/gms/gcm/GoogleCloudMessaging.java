/* Stand-in for Google Play services' GoogleCloudMessaging (not the vendor's code): register makes a
 * registration id for the app and sender (kept, so the same sender gets the same id again), off the
 * main thread only; getMessageType reads the message_type extra of a received message. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String senderId) throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IOException("MAIN_THREAD");
		}
		if (senderId == null || senderId.length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		SharedPreferences registrations = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
		String id = registrations.getString(senderId, null);
		if (id == null) {
			// The stub makes the id locally, unlike GCM, which gets it from Google's servers.
			id = senderId + ":" + context.getPackageName() + ":" + UUID.randomUUID().toString().replace("-", "");
			registrations.edit().putString(senderId, id).commit();
		}
		Log.d("GCM", "register: " + id);
		return id;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
