/* Stand-in for the SponsorPay SDK's SPCurrencyServerListener (not the vendor's code): the virtual
 * currency server's answers. */
package com.sponsorpay.publisher.currency;

public interface SPCurrencyServerListener {

	void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response);

	void onSPCurrencyServerError(SPCurrencyServerErrorResponse response);
}
