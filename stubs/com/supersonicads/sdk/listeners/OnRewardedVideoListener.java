/* Stand-in for the Supersonic Ads SDK's OnRewardedVideoListener (not the vendor's code): the
 * rewarded video callbacks. */
package com.supersonicads.sdk.listeners;

import com.supersonicads.sdk.data.AdUnitsReady;

public interface OnRewardedVideoListener {

	void onRVInitSuccess(AdUnitsReady adUnitsReady);

	void onRVInitFail(String description);

	void onRVNoMoreOffers();

	void onRVAdCredited(int credits);

	void onRVAdClosed();

	void onRVGeneric(String event, String data);
}
