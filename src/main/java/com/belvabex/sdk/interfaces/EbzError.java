package com.belvabex.sdk.interfaces;

/**
 * Why an ad could not be loaded, as passed to the onLoadFail callbacks.
 */
public enum EbzError {
	// no active network connection, nothing was asked
	EbzNetworkError,
	// the ad server could not be reached or answered with an error status
	EbzAdServerError,
	// the ad server answer could not be read
	EbzAdServerBadResponse,
	// the ad server answered with an empty body
	EbzNoAdsAvailable,
	// the creative failed to load in the ad view
	EbzAdFailsToLoad
}
