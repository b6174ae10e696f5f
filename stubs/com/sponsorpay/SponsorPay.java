/* Stand-in for the SponsorPay SDK's SponsorPay entry point (not the vendor's code): start keeps the
 * app's credentials for the publisher calls that follow; without an app id it throws. */
package com.sponsorpay;

import android.app.Activity;
import android.util.Log;

public class SponsorPay {

	private static String appId;
	private static String userId;

	/**
	 * The stub drops securityToken, unlike SponsorPay's SDK.
	 */
	public static void start(String appId, String userId, String securityToken, Activity activity) {
		if (appId == null || appId.trim().length() == 0) {
			throw new RuntimeException("SponsorPay: an app id is required to start");
		}
		SponsorPay.appId = appId;
		SponsorPay.userId = userId;
		Log.d("SponsorPay", "start: appId=" + appId + ", userId=" + userId);
	}

	/** The app id of the last successful start, or null before any. */
	public static String getAppId() {
		return appId;
	}

	public static String getUserId() {
		return userId;
	}
}
