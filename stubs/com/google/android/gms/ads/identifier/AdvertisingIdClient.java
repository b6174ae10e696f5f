/* Stand-in for Google Play services' AdvertisingIdClient (not the vendor's code): the device's
 * advertising id (made once and kept), off the main thread only, when Play services are there. */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	public static final class Info {

		private final String id;

		public Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("getAdvertisingIdInfo must not be called on the main thread");
		}
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (status == ConnectionResult.SERVICE_MISSING) {
			throw new GooglePlayServicesNotAvailableException(status);
		}
		if (status != ConnectionResult.SUCCESS) {
			throw new GooglePlayServicesRepairableException(status, "Google Play services must be enabled");
		}
		SharedPreferences store = context.getApplicationContext().getSharedPreferences("com.google.android.gms.ads", Context.MODE_PRIVATE);
		String id = store.getString("adid", null);
		if (id == null) {
			// This stub makes a random UUID and keeps it in the app's own preferences, so each app
			// gets its own id, whereas the real client reads one device-wide id from Play
			// services.
			id = UUID.randomUUID().toString();
			store.edit().putString("adid", id).commit();
		}
		return new Info(id);
	}
}
