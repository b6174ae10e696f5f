/* Stand-in for Google Play's in-app billing service, API 3 (not the vendor's code): the service that the
 * Play Store app binds for com.android.vending.billing.InAppBillingService.BIND. Billing is supported for
 * "inapp" items; SKU details come from catalog.json beside this file; owned purchases are the paid ones not
 * consumed yet (none at first); a buy intent opens PlayBuyActivity, which answers canceled (unpaid) unless a
 * test's own call payNextPurchase made that purchase paid. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends Service {

	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ERROR = 6;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final String TAG = "PlayBillingService";

	// paid purchases not consumed yet: purchase token -> {purchase data, signature}
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static String[] nextPayment;

	/**
	 * A test's own call: the next purchase is paid, and the buy screen answers with this purchase JSON and
	 * signature (both as the test gives them).
	 */
	public static synchronized void payNextPurchase(String purchaseJson, String signature) {
		nextPayment = new String[] { purchaseJson, signature };
	}

	/**
	 * The buy screen's answer: the payment set by payNextPurchase (used once; it becomes an owned purchase
	 * until consumed), or null when the purchase is unpaid.
	 */
	static synchronized String[] takePayment() {
		String[] payment = nextPayment;
		nextPayment = null;
		if (payment != null) {
			try {
				owned.put(new JSONObject(payment[0]).optString("purchaseToken"), payment);
			} catch (JSONException e) {
				Log.w(TAG, "paid purchase has no JSON: " + payment[0]);
			}
		}
		return payment;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			try {
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					JSONObject item = findItem(sku);
					if (item == null)
						continue;
					JSONObject d = new JSONObject();
					d.put("productId", sku);
					d.put("type", type);
					d.put("price", item.getString("price"));
					d.put("title", item.getString("title"));
					d.put("description", item.optString("description"));
					details.add(d.toString());
				}
			} catch (JSONException e) {
				Log.e(TAG, "catalog: " + e);
				return response(RESULT_ERROR);
			}
			Bundle result = response(RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// An SKU already owned and not consumed still gets a buy intent here; Play answers
			// item already owned (7).
			if (findItem(sku) == null)
				return response(RESULT_ITEM_UNAVAILABLE);
			Intent screen = new Intent(PlayBillingService.this, PlayBuyActivity.class);
			screen.putExtra("sku", sku);
			screen.putExtra("developerPayload", developerPayload);
			Bundle result = response(RESULT_OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (PlayBillingService.class) {
				// Type and continuationToken are ignored: every owned purchase comes in one page,
				// and there is no INAPP_PURCHASE_ITEM_LIST, which Play also sends.
				for (String[] purchase : owned.values()) {
					data.add(purchase[0]);
					signatures.add(purchase[1]);
				}
			}
			Bundle result = response(RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (PlayBillingService.class) {
				return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/** The catalog entry of the SKU, or null. */
	private static JSONObject findItem(String sku) {
		try {
			JSONArray catalog = new JSONArray(readCatalog());
			for (int i = 0; i < catalog.length(); i++) {
				if (catalog.getJSONObject(i).getString("sku").equals(sku))
					return catalog.getJSONObject(i);
			}
		} catch (JSONException e) {
			Log.e(TAG, "catalog: " + e);
		}
		return null;
	}

	private static String readCatalog() {
		try (InputStream in = PlayBillingService.class.getResourceAsStream("/com/android/vending/billing/catalog.json")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException("catalog.json not on the classpath", e);
		}
	}
}
