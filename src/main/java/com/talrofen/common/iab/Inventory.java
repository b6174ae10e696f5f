package com.talrofen.common.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The SKU details and the owned purchases from one inventory query, keyed by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** Null for a SKU that the store did not return. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/** Null when the SKU is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	void addSkuDetails(SkuDetails d) {
		// One entry per SKU; a later entry for the same SKU replaces the earlier one.
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		// Keyed by SKU, so a second purchase of the same SKU replaces the first.
		mPurchaseMap.put(p.getSku(), p);
	}
}
