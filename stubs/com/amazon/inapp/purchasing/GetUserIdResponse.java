/* Stand-in for Amazon's in-app purchasing SDK GetUserIdResponse (not the vendor's code): the answer to
 * PurchasingManager.initiateGetUserIdRequest. */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	public enum GetUserIdRequestStatus {
		/**
		 * The SDK also has FAILED.
		 */
		SUCCESSFUL
	}

	private final GetUserIdRequestStatus status;
	private final String userId;

	GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
		this.status = status;
		this.userId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}
}
