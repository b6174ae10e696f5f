/* Stand-in for Amazon's in-app purchasing SDK ItemDataResponse (not the vendor's code): the answer to
 * PurchasingManager.initiateItemDataRequest, the found items by SKU and the SKUs the store does not have. */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

	public enum ItemDataRequestStatus {
		SUCCESSFUL, FAILED, SUCCESSFUL_WITH_UNAVAILABLE_SKUS
	}

	private final String requestId;
	private final ItemDataRequestStatus status;
	private final Map<String, Item> itemData;
	private final Set<String> unavailableSkus;

	ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData, Set<String> unavailableSkus) {
		this.requestId = requestId;
		this.status = status;
		this.itemData = itemData;
		this.unavailableSkus = unavailableSkus;
	}

	public String getRequestId() {
		return requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return status;
	}

	public Map<String, Item> getItemData() {
		return itemData;
	}

	public Set<String> getUnavailableSkus() {
		return unavailableSkus;
	}
}
