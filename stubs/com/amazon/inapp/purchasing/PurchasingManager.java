/* Stand-in for Amazon's in-app purchasing SDK PurchasingManager (not the vendor's code): every request is
 * answered through the registered observer, posted on the main thread. The user is a fixed sandbox user
 * with no entitlements; item data comes from the billing catalog in stubs/com/android/vending/billing/
 * catalog.json (SUCCESSFUL_WITH_UNAVAILABLE_SKUS when a SKU is not in it); a purchase is FAILED (unpaid)
 * unless a test's own call payNextPurchase made it paid. */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchasingManager {

	private static final String USER_ID = "amzn1.account.sandbox-user";

	private static BasePurchasingObserver observer;
	private static String nextPurchaseToken;

	private PurchasingManager() {
	}

	/**
	 * A test's own call: the next purchase is paid, its receipt carrying this purchase token.
	 */
	public static synchronized void payNextPurchase(String purchaseToken) {
		nextPurchaseToken = purchaseToken;
	}

	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			public void run() {
				// Always sandbox here; the SDK passes false when it talks to the live store.
				purchasingObserver.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final BasePurchasingObserver o = observer;
		post(new Runnable() {
			public void run() {
				o.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return UUID.randomUUID().toString();
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final BasePurchasingObserver o = observer;
		post(new Runnable() {
			public void run() {
				o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse());
			}
		});
		return UUID.randomUUID().toString();
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final String requestId = UUID.randomUUID().toString();
		final Map<String, Item> items = new HashMap<String, Item>();
		final Set<String> unavailable = new HashSet<String>();
		ItemDataResponse.ItemDataRequestStatus status;
		try {
			for (String sku : skus) {
				JSONObject entry = findItem(sku);
				if (entry == null)
					unavailable.add(sku);
				else
					items.put(sku, new Item(sku, Item.ItemType.CONSUMABLE, entry.getString("price"), entry.getString("title"), entry.optString("description")));
			}
			status = unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
		} catch (JSONException e) {
			status = ItemDataResponse.ItemDataRequestStatus.FAILED;
		}
		final ItemDataResponse response = new ItemDataResponse(requestId, status, items, unavailable);
		final BasePurchasingObserver o = observer;
		post(new Runnable() {
			public void run() {
				o.onItemDataResponse(response);
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		PurchaseResponse.PurchaseRequestStatus status;
		Receipt receipt = null;
		synchronized (PurchasingManager.class) {
			if (findItem(sku) == null) {
				status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
			} else if (nextPurchaseToken != null) {
				status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
				receipt = new Receipt(sku, nextPurchaseToken);
				nextPurchaseToken = null;
			} else {
				status = PurchaseResponse.PurchaseRequestStatus.FAILED;
			}
		}
		final PurchaseResponse response = new PurchaseResponse(status, USER_ID, receipt);
		final BasePurchasingObserver o = observer;
		post(new Runnable() {
			public void run() {
				o.onPurchaseResponse(response);
			}
		});
		// A fresh id tied to no response; the SDK's PurchaseResponse carries the id this returns.
		return UUID.randomUUID().toString();
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	/** The catalog entry of the SKU, or null. */
	private static JSONObject findItem(String sku) {
		try (InputStream in = PurchasingManager.class.getResourceAsStream("/com/android/vending/billing/catalog.json")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			JSONArray catalog = new JSONArray(out.toString("UTF-8"));
			for (int i = 0; i < catalog.length(); i++) {
				if (catalog.getJSONObject(i).getString("sku").equals(sku))
					return catalog.getJSONObject(i);
			}
			return null;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("catalog.json not readable", e);
		}
	}
}
