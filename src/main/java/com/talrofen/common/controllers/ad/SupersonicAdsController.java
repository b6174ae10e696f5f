/*
 * Wraps one Supersonic Ads publisher, obtained at construction, for rewarded video and offerwall.
 * The activity's onResume, onPause and onDestroy should be forwarded to the matching methods.
 * requestVideo initializes rewarded video once, using the static key and maximum length, and the
 * init callbacks report availability to the handler. Later requests report true at once. showVideo
 * resets the credit flag. A credit then reports the video finished, and a close without a prior
 * credit reports it not finished.
 */
package com.talrofen.common.controllers.ad;

import com.talrofen.common.Logger;
import com.talrofen.common.main.BaseActivity;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

public class SupersonicAdsController implements OnRewardedVideoListener {

	public static String supersonicAdsOfferwallAppKey;
	public static String supersonicAdsVideoAppKey;
	public static String supersonicAdsMaxVideoLength;
	
	/**
	 * Set as soon as the init call is made, before any result, so every later requestVideo takes
	 * the immediate-true branch whatever the init outcome was.
	 */
	private boolean initializedVideo = false;
	/**
	 * Cleared by showVideo, set by onRVAdCredited and read by onRVAdClosed to avoid a second,
	 * contradicting shown result.
	 */
	private boolean videoCredited = false;
	private SSAPublisher supersonicAdsPublisher = null;

	private BaseActivity mainActivityInstance;

	private IVideoAdvertismentRequestHandler currentVideoAdvertismentRequestHandler = null;

	public SupersonicAdsController(BaseActivity mainAct) {
		Logger.debug("SupersonicAds -> SupersonicAdsController: Initializing");

		this.mainActivityInstance = mainAct;
		supersonicAdsPublisher = SSAFactory.getPublisherInstance(mainActivityInstance);
	}
	
	/**
	 * Releases the publisher; to be called from the activity's onDestroy.
	 */
	public void onDestroy() 
	{
		if (supersonicAdsPublisher != null) 
		{
			supersonicAdsPublisher.release(mainActivityInstance);
		}
	}

	public void onResume() 
	{
		if (supersonicAdsPublisher != null) 
		{
			supersonicAdsPublisher.onResume(mainActivityInstance);
		}
	}

	public void onPause() 
	{
		if (supersonicAdsPublisher != null) 
		{
			supersonicAdsPublisher.onPause(mainActivityInstance);
		}
	}

	public void showOfferwall(String uniqueUserId) {
		// No extra parameters and no listener, so offerwall events never reach this class.
		Map<String, String> params = null;
		this.supersonicAdsPublisher.showOfferWall(this.supersonicAdsOfferwallAppKey, uniqueUserId, params, null);
	}

	public void requestVideo(String uniqueUserId, IVideoAdvertismentRequestHandler videoAdvertismentRequestHandler) {

		Logger.debug("SupersonicAds -> initRewardedVideo");

		this.currentVideoAdvertismentRequestHandler = videoAdvertismentRequestHandler;
		
		if (!initializedVideo) {

			Map<String, String> params = new HashMap<String, String>();
			// The static field must be set beforehand, since toString on null throws
			// NullPointerException.
			params.put("maxVideoLength", this.supersonicAdsMaxVideoLength.toString());
			supersonicAdsPublisher.initRewardedVideo(this.supersonicAdsVideoAppKey, uniqueUserId, params, this);
			initializedVideo = true;

		}
		else {
			// Called without a null check, unlike the callbacks, so the handler passed in must be
			// non-null.
			this.currentVideoAdvertismentRequestHandler.onVideoRequestResult(true);
		}
	}

	public void showVideo() {
		Logger.debug("SupersonicAds -> showRewardedVideo");
		videoCredited = false;
		supersonicAdsPublisher.showRewardedVideo();
	}

	@Override
	public void onRVInitSuccess(AdUnitsReady adUnitsReady) {
		Logger.debug("SupersonicAds -> onRVInitSuccess");
		
		// Success alone is not enough; the handler gets true only when the SDK reports ad units
		// exist.
		if (this.currentVideoAdvertismentRequestHandler != null) this.currentVideoAdvertismentRequestHandler.onVideoRequestResult(adUnitsReady.isNumOfAdUnitsExist());
	}

	@Override
	public void onRVInitFail(String description) {
		Logger.debug("SupersonicAds -> onRVInitFail: " + description);

		if (this.currentVideoAdvertismentRequestHandler != null) this.currentVideoAdvertismentRequestHandler.onVideoRequestResult(false);
	}

	@Override
	public void onRVNoMoreOffers() {
		Logger.debug("SupersonicAds -> onRVNoMoreOffers");

		// No more offers counts as a failed request, so a caller such as the partner queue can
		// move on.
		if (this.currentVideoAdvertismentRequestHandler != null) this.currentVideoAdvertismentRequestHandler.onVideoRequestResult(false);
	}

	@Override
	public void onRVAdCredited(int credits) {
		Logger.debug("SupersonicAds -> onRVAdCredited " + credits);

		// Crediting reports the video finished; a close without it reports it not finished.
		videoCredited = true;
		if (this.currentVideoAdvertismentRequestHandler != null) this.currentVideoAdvertismentRequestHandler.onVideoShownResult(true);
	}

	@Override
	public void onRVAdClosed() {
		Logger.debug("SupersonicAds -> onRVAdClosed");

		// Skipped after a credit, which already reported the video as finished.
		if (!videoCredited && this.currentVideoAdvertismentRequestHandler != null) this.currentVideoAdvertismentRequestHandler.onVideoShownResult(false);
	}

	@Override
	public void onRVGeneric(String event, String data) { }
}
