package com.talrofen.common.controllers.ad;

/**
 * Implemented by the partner queue and fed by each ad controller; success false makes the queue
 * move on to the next partner.
 */
public interface IVideoAdvertismentRequestHandler
{
	// Callback after requesting a video.
	void onVideoRequestResult(Boolean success);
	
	// Callback after having shown the video. "finished" indicates if the video has been fully displayed.
	void onVideoShownResult(Boolean finished);
}
