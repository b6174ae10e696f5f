package com.talrofen.common.controllers.ad;

import org.json.JSONObject;

/**
 * Used to notify the app of video advertisement results.
 */
public interface IVideoAdvertismentHandler
{
	// Callback after having requested a video from the partner networks
	void requestVideo(JSONObject data);
	
	// Callback after having shown a video
	void showVideo(JSONObject data);
}
