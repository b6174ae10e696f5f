/* Stand-in for Amazon's in-app purchasing SDK PurchaseUpdatesResponse (not the vendor's code): the answer
 * to PurchasingManager.initiatePurchaseUpdatesRequest. The app reads nothing from it; the stand-in's user
 * owns no entitlements, so it carries none. */
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {

	PurchaseUpdatesResponse() {
	}
}
