/* Stand-in for the Adjust SDK's Adjust entry point (not the vendor's code): records and logs the
 * tracked event tokens and keeps the install referrer that ReferrerReceiver hands over. */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {

	private static final List<String> trackedEvents = new ArrayList<String>();
	private static String referrer;

	public static void trackEvent(String eventToken) {
		trackedEvents.add(eventToken);
		Log.d("Adjust", "Tracked event: " + eventToken);
	}

	/** Every event token tracked in this process, oldest first. */
	public static List<String> getTrackedEvents() {
		return new ArrayList<String>(trackedEvents);
	}

	static void setReferrer(String referrer) {
		Adjust.referrer = referrer;
		Log.d("Adjust", "Install referrer: " + referrer);
	}

	public static String getReferrer() {
		return referrer;
	}
}
