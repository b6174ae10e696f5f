/* Stand-in for the SponsorPay SDK's SPCurrencyServerErrorResponse (not the vendor's code): only its
 * type is used (the app ignores currency answers). */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerErrorResponse {
}
