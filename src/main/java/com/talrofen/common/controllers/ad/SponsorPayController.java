/*
 * Drives the SponsorPay SDK in two modes, rewarded video and offerwall, each started with its own
 * app id and key from the static fields, which must be set before use. initSponsorPay restarts the
 * SDK only on a mode or user change, and a successful start clears the other mode's flag. For
 * video, requestOffers stores the handler and asks for an engagement intent. The SDK answers
 * through one of the three onSPBrandEngage callbacks, which keep or clear mIntent and report to
 * the handler. startEngagement then launches that intent, and onActivityResult, fed by the
 * activity, reports whether the video finished.
 */
package com.talrofen.common.controllers.ad;

import android.content.Intent;

import com.talrofen.common.Logger;
import com.talrofen.common.main.BaseActivity;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

public class SponsorPayController implements SPBrandEngageRequestListener {

	public static String sponsorPayOfferwallAppId;
	public static String sponsorPayOfferwallKey;
	public static String sponsorPayVideoAppId;
	public static String sponsorPayVideoKey;
	
	/**
	 * Both launches the video activity and identifies its result in onActivityResult, so both uses
	 * must see the same value.
	 */
	public static int sponsorPayVideoActivityRequestCode = 987123;
	public static final int OFFERWALL_REQUEST_CODE = 879510;

	private boolean isVideoInitialized = false;
	private boolean isOfferwallInitialized = false;

	private Intent mIntent = null;
	private Intent offerWallIntent = null;
	
	private BaseActivity mainActivityInstance;

	private String uniqueUserId = "";
	
	/**
	 * Receives both request and shown results; replaced on every requestOffers and null before the
	 * first, in which case callbacks report nothing.
	 */
	private IVideoAdvertismentRequestHandler currentVideoAdvertismentRequestHandler = null;

	public SponsorPayController(BaseActivity mainAct) {
		this.mainActivityInstance = mainAct;
		Logger.debug("SPay -> SponsorPayController: Initializing");
	}

	public void initSponsorPay(String uniqueUserId, boolean offerwall) {

		Logger.debug("SPay -> initSponsorPay");

		if (offerwall) {
			// Starts again when this mode is not active or the user changed. For example,
			// offerwall started for "a" and then called for "b" restarts with "b". equals is
			// called on the stored id, which begins as "", so a null argument does not throw here.
			if (!isOfferwallInitialized || !this.uniqueUserId.equals(uniqueUserId)) {
				try {
					SponsorPay.start(sponsorPayOfferwallAppId, uniqueUserId, sponsorPayOfferwallKey, mainActivityInstance);
					isOfferwallInitialized = true;
					// A start in one mode invalidates the other, so switching back forces a new
					// start.
					isVideoInitialized = false;
				} 
				catch (RuntimeException e) {
					Logger.debug("SPay Offerwall-> " + e.getLocalizedMessage());
				}			
			}
		} 
		else if (!isVideoInitialized || !this.uniqueUserId.equals(uniqueUserId)) {
			try {
				SponsorPay.start(sponsorPayVideoAppId, uniqueUserId, sponsorPayVideoKey, mainActivityInstance);
				isVideoInitialized = true;
				isOfferwallInitialized = false;
			}
			catch (RuntimeException e) {
				Logger.debug("SPay Video-> " + e.getLocalizedMessage());
			}
		}
		// Recorded even when start threw; the mode flag stays false, so the next call still
		// retries the start.
		this.uniqueUserId = uniqueUserId;
	}
	
	public boolean isOfferwallInitialized() {
		return isOfferwallInitialized;
	}
	
	public boolean isVideoInitialized() {
		return isVideoInitialized;
	}

	public void requestOffers(String uniqueUserId, IVideoAdvertismentRequestHandler videoAdvertismentRequestHandler) 
	{
		Logger.debug("SPay -> requestOffers");
		
		this.currentVideoAdvertismentRequestHandler = videoAdvertismentRequestHandler;
		
		initSponsorPay(uniqueUserId, false);

		// The answer arrives later through the onSPBrandEngage callbacks, with this object as
		// listener; currency updates go to mVCSListener.
		SponsorPayPublisher.getIntentForMBEActivity(mainActivityInstance, this, mVCSListener);
	}

	/** Callback after checking for new video ads **/
	@Override
	public void onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity) {

		Logger.debug("SPay -> onSPBrandEngageOffersAvailable: SPBrandEngage - intent available");
		// Kept until startEngagement launches it; the next request's callback replaces or clears
		// it.
		this.mIntent = spBrandEngageActivity;
		if (this.currentVideoAdvertismentRequestHandler != null) this.currentVideoAdvertismentRequestHandler.onVideoRequestResult(true);
	}

	/** Callback after checking for new video ads **/
	@Override
	public void onSPBrandEngageOffersNotAvailable() {

		Logger.debug("SPay -> onSPBrandEngageOffersNotAvailable: SPBrandEngage - no offers for the moment");
		this.mIntent = null;
		if (this.currentVideoAdvertismentRequestHandler != null) this.currentVideoAdvertismentRequestHandler.onVideoRequestResult(false);
	}

	/** Callback after checking for new video ads **/
	@Override
	public void onSPBrandEngageError(String errorMsg) {

		Logger.debug("SPay -> onSPBrandEngageError: SPBrandEngage - an error occured:\n" + errorMsg);
		this.mIntent = null;
		if (this.currentVideoAdvertismentRequestHandler != null) this.currentVideoAdvertismentRequestHandler.onVideoRequestResult(false);
	}

	/** Starts showing the available video **/
	public void startEngagement (String locale, String uniqueUserId) {
		
		Logger.debug("SPay -> startEngagement");

		// With no intent from a positive callback, nothing launches and the handler gets no shown
		// result.
		if (mIntent != null) {
			this.uniqueUserId = uniqueUserId;
			// Turns off the SDK's own rewards notification before the video activity starts.
			SPBrandEngageClient.INSTANCE.setShowRewardsNotification(false);
			mainActivityInstance.startActivityForResult(mIntent, sponsorPayVideoActivityRequestCode);
		}
	}
	
	/** Callback after having shown a video **/
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the video's result counts; a result without data or status is a video not watched.
		if (requestCode == sponsorPayVideoActivityRequestCode && this.currentVideoAdvertismentRequestHandler != null) {
			// A null data intent gives a null status, which counts as not finished below.
			String engagementResult = data != null ? data.getStringExtra("ENGAGEMENT_STATUS") : null;		
			this.currentVideoAdvertismentRequestHandler.onVideoShownResult("CLOSE_FINISHED".equals(engagementResult) ? true : false);
		}
	}

	/**
	 * Handed to getIntentForMBEActivity; both callbacks are empty, so currency deltas and server
	 * errors are ignored.
	 */
	public SPCurrencyServerListener mVCSListener = new SPCurrencyServerListener() {

		@Override public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response) {}

		@Override public void onSPCurrencyServerError(SPCurrencyServerErrorResponse errorResponse) {}
	};

	/** Opens the offerwall **/
	public void requestOfferwall (String currencyName, String uniqueUserId) {
		
		Logger.debug("SPay -> requestOfferwall");
		
		initSponsorPay(uniqueUserId, true);
		// The offerwall result arrives under OFFERWALL_REQUEST_CODE, which onActivityResult here
		// does not handle.
		offerWallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(mainActivityInstance.getApplicationContext(), true, currencyName, null);
		mainActivityInstance.startActivityForResult(offerWallIntent, OFFERWALL_REQUEST_CODE);
	}
}
