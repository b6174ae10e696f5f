package com.talrofen.common.util;

import android.os.Build;

/**
 * What the game is told about the device.
 */
public class DeviceInfo
{
	// for example "Android 14"
	public static String getAndroidVersion () {
		return "Android " + Build.VERSION.RELEASE;
	}

	// for example "Google Pixel 7"; the model alone where it already names the maker
	public static String getDeviceName () {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The check ignores case, e.g. maker "google" and model "Google Pixel 7" give just the
		// model.
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return model;
		}
		return manufacturer + " " + model;
	}
}
