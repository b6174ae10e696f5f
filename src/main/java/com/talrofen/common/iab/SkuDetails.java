/*
 * Holds one store product's details, filled either from a JSON string or from an Amazon in-app
 * Item; the getters only read the fields.
 */
package com.talrofen.common.iab;

import com.amazon.inapp.purchasing.Item;
import com.talrofen.common.Logger;
import com.talrofen.common.controllers.iab.InAppBillingController;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	
	String mItemType;
	String mType;
	String mPrice;
	String mTitle;
	String mDescription;
	String mSku;
	String mJson;
	String mCurrency;
	
	/**
	 * Treats the JSON as an "inapp" product by delegating with that item type.
	 */
	public SkuDetails(String jsonSkuDetails) throws JSONException{
		this("inapp", jsonSkuDetails);
	}
	
	/**
	 * mType and mJson are left null on this path, so getType() returns null here.
	 */
	public SkuDetails(Item gItem){
		mItemType = gItem.getItemType().name();
		mSku = gItem.getSku();
		mTitle = gItem.getTitle();
		mDescription = gItem.getDescription();
		// Index 0 of the split result becomes the price and index 1 the currency.
		String[] priceIsoCode = InAppBillingController.splitPriceAndSymbol(gItem.getPrice());
		mPrice = priceIsoCode[0];
		mCurrency = priceIsoCode[1];
		
		Logger.debug(String.format("ItemType: %s\n SKU: %s\n Price: %s\n Title: %s\n Description: %s\n", mItemType, mSku, mPrice, mTitle, mDescription));
	}
	
	/**
	 * The item type comes from the caller, not from the JSON's own "type" field, which goes to
	 * mType instead.
	 */
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException{
		mItemType = itemType;
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		// optString yields an empty string rather than throwing when a key is absent, so only
		// malformed JSON throws JSONException.
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mCurrency = o.optString("currency");
	}

	public String getSku() {
		return mSku;
	}
	public String getItemType() {
		return mItemType;
	}
	public String getType() {
		return mType;
	}
	public String getPrice() {
		return mPrice;
	}
	public String getTitle() {
		return mTitle;
	}
	public String getCurrency() {
		return mCurrency;
	}
	public String getDescription() {
		return mDescription;
	}
	@Override
	public String toString() {
		return String
				.format("SkuDetails-->  Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Currency: %s\n Description: %s\n",
						getTitle(), getItemType(), getSku(), getPrice(),
						getCurrency(), getDescription());
	}
}
