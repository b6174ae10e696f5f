/* Stand-in for Amazon's in-app purchasing SDK PurchaseResponse (not the vendor's code): the answer to
 * PurchasingManager.initiatePurchaseRequest; a receipt only when SUCCESSFUL. */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final PurchaseRequestStatus status;
	private final String userId;
	private final Receipt receipt;

	PurchaseResponse(PurchaseRequestStatus status, String userId, Receipt receipt) {
		this.status = status;
		this.userId = userId;
		this.receipt = receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
