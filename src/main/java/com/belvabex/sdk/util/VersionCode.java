package com.belvabex.sdk.util;

import android.os.Build;

/**
 * The API level of the device the SDK runs on.
 */
public class VersionCode {
	private final int mApiLevel;

	private VersionCode(int apiLevel) {
		mApiLevel = apiLevel;
	}

	/**
	 * Each call returns a new object holding the level read at that moment.
	 */
	public static VersionCode currentApiLevel() {
		return new VersionCode(Build.VERSION.SDK_INT);
	}

	public int getApiLevel() {
		return mApiLevel;
	}
}
