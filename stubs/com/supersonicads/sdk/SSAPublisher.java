/* Stand-in for the Supersonic Ads SDK's SSAPublisher (not the vendor's code): rewarded videos come
 * from a small inventory (empty unless addVideo is called) and are answered later on the main
 * thread; a shown video reports onRVAdCredited then onRVAdClosed (one worth 0 credits is closed by
 * the user before its end: onRVAdClosed alone); the offerwall opens
 * OfferWallActivity. */
package com.supersonicads.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.LinkedList;
import java.util.Map;

public class SSAPublisher {

	private static final String TAG = "Supersonic";
	private static final LinkedList<Integer> videos = new LinkedList<Integer>();

	private Activity activity;
	private OnRewardedVideoListener videoListener;

	/** Puts a video worth the given credits into the inventory. */
	public static void addVideo(int credits) {
		videos.add(credits);
	}

	void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void onResume(Activity activity) {
		Log.d(TAG, "onResume");
		this.activity = activity;
	}

	public void onPause(Activity activity) {
		Log.d(TAG, "onPause");
	}

	public void release(Activity activity) {
		Log.d(TAG, "release");
		videoListener = null;
		this.activity = null;
		SSAFactory.release(this);
	}

	public void showOfferWall(String appKey, String userId, Map<String, String> params, OnOfferWallListener listener) {
		if (appKey == null || userId == null) {
			Log.d(TAG, "showOfferWall: application key and user id are required");
			if (listener != null) listener.onOWShowFail("application key and user id are required");
			return;
		}
		Intent intent = new Intent(activity, OfferWallActivity.class);
		intent.putExtra(OfferWallActivity.EXTRA_APP_KEY, appKey);
		intent.putExtra(OfferWallActivity.EXTRA_USER_ID, userId);
		activity.startActivity(intent);
		if (listener != null) listener.onOWShowSuccess();
	}

	public void initRewardedVideo(final String appKey, String userId, Map<String, String> params, final OnRewardedVideoListener listener) {
		Log.d(TAG, "initRewardedVideo: userId=" + userId + ", params=" + params);
		videoListener = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (appKey == null || appKey.length() == 0) {
					listener.onRVInitFail("application key is required");
				} else {
					listener.onRVInitSuccess(new AdUnitsReady(videos.size()));
				}
			}
		});
	}

	public void showRewardedVideo() {
		final OnRewardedVideoListener listener = videoListener;
		if (listener == null) {
			Log.d(TAG, "showRewardedVideo: rewarded video was not initialised");
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Integer credits = videos.poll();
				if (credits == null) {
					listener.onRVNoMoreOffers();
					return;
				}
				Log.d(TAG, "showRewardedVideo: played a video worth " + credits);
				if (credits > 0) listener.onRVAdCredited(credits);
				listener.onRVAdClosed();
			}
		});
	}
}
