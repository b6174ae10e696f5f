/*
 * Parses the purchase JSON that Google Play returns, keeping the raw string and signature for
 * signature checks and pulling out the product id, developer payload and token.
 */
package com.talrofen.common.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play returns it: its original JSON and the signature over that JSON.
 */
public class Purchase {
	String mSku;
	String mToken;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(mOriginalJson);
		// optString yields an empty string for a missing key, so a purchase without purchaseToken
		// has an empty token, which consume rejects.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo: " + mOriginalJson;
	}
}
