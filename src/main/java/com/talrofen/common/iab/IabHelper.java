/*
 * Wraps Google Play's billing service binder for one app: startSetup binds it and stores the stub
 * in mService, which every later service call uses, so setup must succeed first.
 * queryInventoryAsync and consumeAsync run their blocking calls on a new thread and post the
 * listener call through mHandler, while consume throws IabException for the caller to catch. A
 * purchase spans two calls: launchPurchaseFlow records the request code, SKU and listener, and
 * handleActivityResult, fed from the activity's result, matches and clears them. Purchases from
 * the service pass verifySignature before they are kept, and dispose unbinds and clears the shared
 * fields.
 */
package com.talrofen.common.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.talrofen.common.Logger;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API 3): setup, inventory queries, purchases and
 * consumption. A returned purchase counts only with a valid signature from the app's public key
 * (RSA, SHA1withRSA) and the SKU that was bought; with no key no purchase passes.
 * Listeners are called on the main thread.
 */
public class IabHelper {

	/**
	 * Codes 0 and 3 are the billing service's own; the negative codes are made only by this
	 * helper, so a negative result code means the failure arose here rather than in the service.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * Every service call passes API 3 and the in-app item type; the string keys below name the
	 * Bundle and Intent extras the service reads and writes.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String VENDING_PACKAGE = "com.android.vending";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * The inventory of the last successful query; null before one.
	 */
	public Inventory invDatas;
	/**
	 * Set when a returned purchase passed the checks; the caller resets it once it took the data.
	 */
	public boolean isPaymentSuccesful = false;
	/**
	 * {purchase data, signature} of the last purchase that passed the checks.
	 */
	public String[] purchaseAndSignitureDatas;

	private Context mContext;
	/**
	 * When this key is null or empty, verifySignature returns false for every purchase, so no
	 * owned item or new purchase is accepted.
	 */
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	/**
	 * True only after isBillingSupported answered OK; cleared again on disconnect and in dispose.
	 * HasSetupDone reports it to callers.
	 */
	private boolean mSetupDone = false;
	/**
	 * Null until onServiceConnected runs and again after a disconnect or dispose; the query,
	 * consume and purchase methods call it directly, so they need a completed setup.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper whatever thread builds the helper, so results posted from the
	 * worker threads reach listeners there.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * State of the one pending purchase flow: written by launchPurchaseFlow only after a buy
	 * intent came back OK and read by handleActivityResult; a non-null mPurchaseListener marks a
	 * flow as pending. A second launch before the result replaces all three.
	 */
	private int mRequestCode;
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public boolean HasSetupDone() {
		return mSetupDone;
	}

	/**
	 * Binds Google Play's billing service and checks that it supports API 3 for in-app items. Where
	 * no such service resolves, the listener gets a failure result at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("startSetup: binding the billing service");
		// The service callbacks arrive after bindService returns, so the setup listener is called
		// from onServiceConnected rather than from startSetup itself.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// A dropped connection clears the stub and the setup flag, so HasSetupDone reports
				// false until a new setup.
				logDebug("startSetup: billing service disconnected");
				mService = null;
				mSetupDone = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Only response 0 marks setup as done; any other code, such as 3 for billing
					// unavailable, goes to the listener as it came.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						mSetupDone = true;
						result = new IabResult(response, "The billing service is bound and supports in-app items.");
					} else {
						result = new IabResult(response, "The billing service does not support API 3 for in-app items.");
					}
				} catch (RemoteException e) {
					// A failing call to the service becomes code -1001 and setup stays not done.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "The billing service failed while it was asked for API 3.");
				}
				listener.onIabSetupFinished(result);
			}
		};

		// Setting the package narrows the bind intent to Play's own package, so a service from
		// another app declaring the same action does not match.
		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(VENDING_PACKAGE);
		// The service is looked up first; bindService is attempted only when at least one service
		// resolves, because && stops at the first false test.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		// On a successful bind the listener is left for onServiceConnected to call.
		if (services != null && !services.isEmpty() && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
			return;

		// Cleared so dispose does not unbind a connection that was never bound.
		mServiceConn = null;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service could be bound here."));
	}

	/**
	 * Queries the owned purchases and the details of the given SKUs off the main thread; the
	 * inventory becomes invDatas before the listener is called.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener, List<String> skus) {
		// The caller's list is copied on the calling thread, so later changes to it do not reach
		// the worker thread.
		final List<String> skuCopy = new ArrayList<String>(skus);
		new Thread(new Runnable() {
			public void run() {
				// Starts as success and is replaced by the exception's own result, whose code can
				// be a service code, -1001 or -1002.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "The owned items and SKU details are read.");
				Inventory inv = null;
				try {
					inv = queryInventory(skuCopy);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult fResult = result;
				final Inventory fInv = inv;
				// Both the field update and the listener run on the main thread; on failure fInv
				// is null, so invDatas keeps the previous inventory and the listener gets a null
				// inventory.
				mHandler.post(new Runnable() {
					public void run() {
						if (fInv != null)
							invDatas = fInv;
						listener.onQueryInventoryFinished(fResult, fInv);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs two blocking service calls, the owned purchases first and then the SKU details, adding
	 * both to one Inventory. An owned item whose signature fails is logged and left out rather
	 * than failing the query.
	 */
	private Inventory queryInventory(List<String> skus) throws IabException {
		Inventory inv = new Inventory();
		String packageName = mContext.getPackageName();
		try {
			// The continuation token is null, so the list is read from its start, and only this
			// one call is made.
			Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(response, "The billing service refused the list of owned items.");
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The two lists are read as parallel: the purchase at index i is checked against the
			// signature at index i.
			for (int i = 0; i < dataList.size(); i++) {
				if (verifySignature(dataList.get(i), signatureList.get(i)))
					inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
				else
					Logger.warn("IAB -> queryInventory: signature check failed, owned item not added: " + dataList.get(i));
			}

			// With an empty SKU list the details call is skipped and the inventory holds the owned
			// purchases only.
			if (skus.isEmpty())
				return inv;
			Bundle query = new Bundle();
			query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
			Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
			response = details.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(response, "The billing service refused the SKU details.");
			// Each returned JSON string becomes one SkuDetails keyed by its SKU; a SKU the service
			// leaves out of the answer has no entry.
			for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
				inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "The billing service failed while the inventory was read.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "The billing service answered inventory data that is not JSON.");
		}
		return inv;
	}

	/**
	 * Consumes an owned purchase so its SKU can be bought again. A null purchase (not owned)
	 * fails too.
	 */
	public void consume(Purchase itemInfo) throws IabException {
		// A null purchase or an empty token fails with -1007 before the service is called.
		if (itemInfo == null || TextUtils.isEmpty(itemInfo.getToken()))
			throw new IabException(IABHELPER_MISSING_TOKEN, "There is no owned purchase with a token to consume.");
		try {
			// The token, not the SKU, names the purchase to the service; any response but 0 is
			// thrown with that same code.
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), itemInfo.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(response, "The billing service refused to consume SKU " + itemInfo.getSku());
			logDebug("consume: consumed sku " + itemInfo.getSku());
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "The billing service failed while consuming SKU " + itemInfo.getSku());
		}
	}

	/**
	 * Runs consume on a new thread; the result stays success unless consume threw. With a null
	 * listener the result is dropped and nothing is posted.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "The purchase is consumed.");
				try {
					consume(purchase);
				} catch (IabException e) {
					result = e.getResult();
				}
				if (listener == null)
					return;
				final IabResult fResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, fResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks Play for the buy screen of the SKU and starts it for a result; that result must be
	 * passed to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("launchPurchaseFlow: buy intent for " + sku);
		try {
			// extraData goes to the service as the developer payload, which Purchase later reads
			// back from the purchase JSON.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// A refused buy intent is reported at once on the caller's thread and no flow state is
			// stored, so handleActivityResult will not claim a later result for it.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "The billing service gave no buy screen for SKU " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// The flow state is stored before the screen starts, so the result arriving in
			// handleActivityResult can be matched to this SKU and listener.
			mRequestCode = requestCode;
			mPurchasingSku = sku;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			// Clearing the listener ends the flow; the request code and SKU stay, but
			// handleActivityResult ignores them while the listener is null.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "The buy screen could not be started."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "The billing service failed while the buy screen was asked for."), null);
		}
	}

	/**
	 * Takes the buy screen's result. Returns false when it is not the result of the pending
	 * purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result is claimed only for the stored request code while a flow is pending; a result
		// with another code, or one arriving after dispose, returns false so the activity can
		// handle it.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		// The listener is taken and cleared before any check, so each flow ends once: a second
		// result with the same code returns false.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// Without data, a canceled screen counts as -1005 and any other result code as -1002.
		if (data == null) {
			result = new IabResult(resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_BAD_RESPONSE, "The buy screen returned no data.");
		} else if (resultCode == Activity.RESULT_OK && data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK) {
			// Reached only with RESULT_OK and a response code of 0; a missing RESPONSE_CODE extra
			// also counts as 0.
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// The signature is checked before the JSON is parsed; a failure gives -1003 and no
			// Purchase.
			if (!verifySignature(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "The purchase data is not signed by the app's key, SKU " + mPurchasingSku);
			} else {
				try {
					purchase = new Purchase(purchaseData, dataSignature);
					// A validly signed purchase still fails with -1003 when its SKU is not the one
					// this flow asked for.
					if (!mPurchasingSku.equals(purchase.getSku())) {
						result = new IabResult(IABHELPER_VERIFICATION_FAILED, "The signed purchase is SKU " + purchase.getSku() + " instead of " + mPurchasingSku);
					} else {
						// Only this path sets the flag and the data pair; a failed or canceled
						// flow leaves both as they were.
						isPaymentSuccesful = true;
						purchaseAndSignitureDatas = new String[] { purchaseData, dataSignature };
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "The purchase is paid and signed.");
					}
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "The signed purchase data is not JSON.");
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// RESULT_OK with a non-zero response code passes that code on; for example an extra
			// RESPONSE_CODE of 7 gives a result with code 7.
			result = new IabResult(data.getIntExtra(RESPONSE_CODE, IABHELPER_BAD_RESPONSE), "The buy screen returned an error code.");
		} else {
			// Any other result code with data, such as RESULT_CANCELED, counts as canceled, -1005.
			result = new IabResult(IABHELPER_USER_CANCELLED, "The buy screen was left (result code " + resultCode + ").");
		}

		logDebug("handleActivityResult: " + result);
		// The purchase is passed only on success, so a parsed purchase rejected for its SKU
		// reaches the listener as null.
		listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
		return true;
	}

	/**
	 * Unbinds only a connection that startSetup bound, and clears the listener so a late purchase
	 * result is no longer claimed.
	 */
	public void dispose() {
		logDebug("dispose");
		mSetupDone = false;
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Checks the signature of the purchase data against the public key, as Google Play signs it
	 * (base64 X.509 RSA key, SHA1withRSA).
	 */
	private boolean verifySignature(String signedData, String signature) {
		// A null or empty key, data or signature returns false before any key is built.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Logger.warn("IAB -> verifySignature: no public key, data or signature");
			return false;
		}
		try {
			// The key is decoded and built on each call; bad base64 throws
			// IllegalArgumentException and a bad key spec a GeneralSecurityException, both caught
			// below.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signed bytes are the purchase JSON exactly as the service sent it, so the
			// original string must be passed in, not re-encoded JSON.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Logger.warn("IAB -> verifySignature: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Logger.debug("IAB -> " + mDebugTag + ": " + msg);
	}
}
