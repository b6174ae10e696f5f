/* Stand-in for the Supersonic Ads SDK's SSAFactory (not the vendor's code): one publisher a process,
 * bound to the activity that last asked for it, until released. */
package com.supersonicads.sdk;

import android.app.Activity;

public class SSAFactory {

	private static SSAPublisher publisher;

	public static SSAPublisher getPublisherInstance(Activity activity) {
		if (publisher == null) {
			publisher = new SSAPublisher();
		}
		publisher.setActivity(activity);
		return publisher;
	}

	static void release(SSAPublisher released) {
		if (publisher == released) {
			publisher = null;
		}
	}
}
