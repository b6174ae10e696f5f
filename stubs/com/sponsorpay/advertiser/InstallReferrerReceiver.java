/* Stand-in for the SponsorPay SDK's advertiser InstallReferrerReceiver (not the vendor's code):
 * keeps the install referrer that the broadcast carries. */
package com.sponsorpay.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {

	private static String referrer;

	@Override
	public void onReceive(Context context, Intent intent) {
		referrer = intent.getStringExtra("referrer");
		Log.d("SponsorPay", "install referrer: " + referrer);
	}

	/** The referrer of the last install broadcast, or null before any. */
	public static String getReferrer() {
		return referrer;
	}
}
