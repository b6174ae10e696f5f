/* Stand-in for the SponsorPay SDK's SPCurrencyServerSuccesfulResponse (not the vendor's code): only
 * its type is used (the app ignores currency answers). */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerSuccesfulResponse {
}
