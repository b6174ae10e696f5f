package com.belvabex.sdk.adserver;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who is to be rewarded by an incentivized ad; sent to the ad server as JSON in the rewardInfo parameter.
 */
public class EbzRewardInfo {
	private static String LOG_TAG = EbzRewardInfo.class.getSimpleName();

	private String mUserId;
	private boolean mDebug;

	public EbzRewardInfo(String userId, boolean debug) {
		mUserId = userId;
		mDebug = debug;
	}

	/**
	 * A null user id leaves the userId key out, because put with a null value removes the key. A
	 * failing put is only logged, and the object is returned all the same.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("userId", mUserId);
			json.put("debug", mDebug);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.toString());
		}
		return json;
	}
}
