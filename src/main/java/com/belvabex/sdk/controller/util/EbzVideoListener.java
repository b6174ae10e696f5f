package com.belvabex.sdk.controller.util;

/**
 * Playback events of the SDK's video players.
 */
public interface EbzVideoListener {

	public void onPrepared();

	// position in milliseconds
	public void onProgress(int position);

	/**
	 * onError and onComplete arrive after the player has already released itself.
	 */
	public void onError();

	public void onComplete();
}
