/* Stand-in for the Facebook SDK 3 AppEventsLogger (not the vendor's code): app activation is only logged, nothing is sent. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
	public static void activateApp(Context context, String applicationId)
	{
		Log.d("FacebookSDK", "activateApp: app=" + applicationId + ", package=" + context.getPackageName());
	}
}
