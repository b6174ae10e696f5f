package com.talrofen.common;

import android.util.Log;

/**
 * Yet another logging class.
 * Similar to the android.util.Log.
 */
public class Logger
{
	// private static
	private static String defaultTag = "unknown";

	/* ------------- external parts ------------- */

	// sets the tag used for all log messages
	public static void init (String defaultTag) {
		// Later calls replace the tag for every message logged afterwards, including ones from
		// other classes.
		Logger.defaultTag = defaultTag;
	}

	// public static methods
	public static void debug (String msg) {
		// Before init is called, messages go out under the tag "unknown".
		Log.d(defaultTag, msg);
	}

	public static void info (String msg) {
		Log.i(defaultTag, msg);
	}

	public static void warn (String msg) {
		Log.w(defaultTag, msg);
	}

	public static void error (String msg) {
		Log.e(defaultTag, msg);
	}
}
