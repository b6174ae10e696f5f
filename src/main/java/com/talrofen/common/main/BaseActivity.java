/*
 * Abstract activity base whose static error reporter is shared by every subclass.
 */
package com.talrofen.common.main;

import android.app.Activity;

public abstract class BaseActivity extends Activity {
	protected static IApplicationHandler applicationHandler = null;
	
	public abstract boolean isFirstRun();
	public abstract boolean isAppOnForeground();
	
	/**
	 * Errors are dropped silently while no handler is set.
	 */
	public static void reportError(Exception e) {
		if (applicationHandler != null) {
			applicationHandler.reportError(e);
		}
	}
}
