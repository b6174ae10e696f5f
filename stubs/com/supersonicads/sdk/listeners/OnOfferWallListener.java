/* Stand-in for the Supersonic Ads SDK's OnOfferWallListener (not the vendor's code): whether the
 * offerwall opened. */
package com.supersonicads.sdk.listeners;

public interface OnOfferWallListener {

	void onOWShowSuccess();

	void onOWShowFail(String description);
}
