/* Stand-in for Amazon's in-app purchasing SDK Item (not the vendor's code): one catalog item as an item
 * data response carries it; the price is the store's display string, e.g. "$4.99". */
package com.amazon.inapp.purchasing;

public class Item {

	public enum ItemType {
		/**
		 * The SDK also has ENTITLED and SUBSCRIPTION.
		 */
		CONSUMABLE
	}

	private final String sku;
	private final ItemType itemType;
	private final String price;
	private final String title;
	private final String description;

	Item(String sku, ItemType itemType, String price, String title, String description) {
		this.sku = sku;
		this.itemType = itemType;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
