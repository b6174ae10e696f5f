/*
 * Asks video ad partners in a fixed order, supersonic first and then sponsorpay, and reports
 * results to the app's IVideoAdvertismentHandler as JSON. requestVideo keeps or takes a partner
 * and asks that partner's controller on the main activity, with this queue as callback. A failure
 * drops the partner and retries with the next, until the queue is empty and false is reported. A
 * success sets pendingVideo, and showVideo then plays through the same partner, with the shown
 * result forwarded along with the stored advertisement id.
 */
package com.talrofen.common.controllers.ad;

import com.talrofen.blackmail.MainActivity;
import com.talrofen.common.Logger;
import com.talrofen.common.main.BaseActivity;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdvertismentPartnerQueue implements IVideoAdvertismentRequestHandler {

	private MainActivity mainActivityInstance;

	private IVideoAdvertismentHandler handler = null;
	private LinkedList<String> partners = new LinkedList<String>();
	/**
	 * Null before the first request and once the queue is empty; kept after a success so showVideo
	 * and later requests use the same partner.
	 */
	private String currentPartner = null;
	private String currentUserId = null;
	private String videoAdvertisementId = "";
	/**
	 * True between a successful request and the next showVideo.
	 */
	private boolean pendingVideo = false;
	
	public VideoAdvertismentPartnerQueue(MainActivity mainAct, IVideoAdvertismentHandler handler) {

		this.mainActivityInstance = mainAct;
		this.handler = handler;
		
		// Fill queue with available video partners
		partners.add("supersonic");
		partners.add("sponsorpay");

	}
	
	public void requestVideo(String uniqueUserId) {
		
		// A video is already waiting, so the answer comes without asking the partner again.
		if (pendingVideo) {
			sendVideoRequestResultToApp(true);
		}
		else {
			this.currentUserId = uniqueUserId;

			// Keep the current partner or take the next one from the queue.
			if (this.currentPartner == null) {
				this.currentPartner = partners.poll();	
			}
	
			if (this.currentPartner == null) {
				Logger.debug("VideoAdvertismentPartnerQueue -> No more video partners");
				sendVideoRequestResultToApp(false);
			}
			else {
				Logger.debug("VideoAdvertismentPartnerQueue -> Requesting videos for partner " + this.currentPartner);
	
				// A reference comparison; it matches because currentPartner only ever holds the
				// string constants added in the constructor.
				if (this.currentPartner == "sponsorpay") {
					mainActivityInstance.sponsorPayController.requestOffers(uniqueUserId, this);
				}
				else {
					mainActivityInstance.supersonicAdsController.requestVideo(uniqueUserId, this);
				}
			}
		}
	}
	
	/**
	 * Meant to follow a successful request; clearing pendingVideo makes the next requestVideo ask
	 * the partner again.
	 */
	public void showVideo(String locale, String uniqueUserId, String videoAdvertisementId) {
		
		this.pendingVideo = false;
		this.videoAdvertisementId = videoAdvertisementId;
		
		Logger.debug("VideoAdvertismentPartnerQueue -> Showing video for partner " + this.currentPartner);
		Logger.debug("VideoAdvertismentPartnerQueue -> videoAdvertisementId " + this.videoAdvertisementId);

		if (this.currentPartner == "sponsorpay") {
			mainActivityInstance.sponsorPayController.startEngagement(locale, uniqueUserId);
		}
		else {
			mainActivityInstance.supersonicAdsController.showVideo();
		}
	}

	@Override
	public void onVideoRequestResult(Boolean success) {
		
		Logger.debug("VideoAdvertismentPartnerQueue -> onVideoRequestResult: " + (success ? "true" : "false"));
		if (!success) {
			// The failing partner is dropped for good. For example, supersonic fails, so
			// sponsorpay is asked with the same user id; if that fails too, poll returns null and
			// requestVideo reports false.
			this.currentPartner = partners.poll();	
			requestVideo(this.currentUserId);
		}
		else {
			pendingVideo = true;
			sendVideoRequestResultToApp(true);
		}
	}
	
	private void sendVideoRequestResultToApp(boolean status) {
		
		Logger.debug("VideoAdvertismentPartnerQueue -> sendVideoRequestResultToApp: " + (status ? "true" : "false"));

		JSONObject temp = new JSONObject();
		try {
			// Sent as a JSON boolean.
			temp.put("videoStatus", status);
			handler.requestVideo(temp);
		} 
		catch (JSONException e) {
			Logger.debug("JSONException : " + e.getMessage());
			e.printStackTrace();
			BaseActivity.reportError (e);
		}
	}

	@Override
	public void onVideoShownResult(Boolean finished) {
		
		Logger.debug("VideoAdvertismentPartnerQueue -> onVideoShownResult: " + (finished ? "true" : "false"));
		
		sendVideoShownResultToApp(finished);
	}
	
	private void sendVideoShownResultToApp(boolean finished) {
		
		Logger.debug("VideoAdvertismentPartnerQueue -> sendVideoShownResultToApp: " + (finished ? "true" : "false"));

		JSONObject temp = new JSONObject();
		try {
			temp.put("videoAdvertismentId", this.videoAdvertisementId);
			// Sent as the string "true" or "false", unlike the boolean videoStatus.
			temp.put("finished", (finished ? "true" : "false"));
			handler.showVideo(temp);
		} 
		catch (JSONException e) {
			Logger.debug("JSONException : " + e.getMessage());
			e.printStackTrace();
			BaseActivity.reportError (e);
		}
	}
}
