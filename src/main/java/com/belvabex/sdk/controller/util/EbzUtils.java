package com.belvabex.sdk.controller.util;

import android.os.Bundle;

public class EbzUtils {

	// A string value of the video data bundle that EbzFullscreenActivity receives
	public static String getData(String key, Bundle data) {
		// Null when the key is absent or holds no string; data itself must not be null.
		return data.getString(key);
	}
}
