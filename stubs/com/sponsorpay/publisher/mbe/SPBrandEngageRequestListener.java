/* Stand-in for the SponsorPay SDK's SPBrandEngageRequestListener (not the vendor's code): the
 * answers to a Brand Engage request. */
package com.sponsorpay.publisher.mbe;

import android.content.Intent;

public interface SPBrandEngageRequestListener {

	void onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity);

	void onSPBrandEngageOffersNotAvailable();

	void onSPBrandEngageError(String errorMessage);
}
