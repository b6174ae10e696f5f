/*
 * Amazon in-app purchasing version of the billing controller. onCreate registers an
 * AmazonPurchasingObserver that gets the same handler, and onResume asks for the user id, which
 * the observer answers by requesting purchase updates. createNativePaymentOptions requests item
 * data for the given ids, answered in the observer's onItemDataResponse. buyProduct starts a
 * purchase behind the shared static isProcessing flag, which the observer clears when the purchase
 * response arrives.
 */
package com.talrofen.common.controllers.iab;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.talrofen.common.Logger;
import com.talrofen.common.main.BaseActivity;

import java.util.HashSet;
import java.util.Set;

public class AmazonInAppBillingController extends InAppBillingController
{
	private IInAppBillingHandler handler = null;
	public Set<String> skuList;
	
	@SuppressLint("NewApi")
	public AmazonInAppBillingController(BaseActivity mainAct, IInAppBillingHandler handler)
	{
		super(mainAct);
		Logger.debug("IAB -> AmazonInAppBillingController: Initializing");
		this.handler = handler;
	}	
	
	@Override
	public void onCreate()
	{
		Logger.debug("IAB -> AmazonInAppBillingController: onCreate");
		
		//Create in-app purchase observer
		AmazonPurchasingObserver purchasingObserver = new AmazonPurchasingObserver(mainActivityInstance, handler);
		
		// Register in-app purchase observer as purchase service event listener
		PurchasingManager.registerObserver(purchasingObserver);
        // Created here, so createNativePaymentOptions must not run before onCreate.
        skuList = new HashSet<String>();
	}

	@Override
	public boolean onActivityResult(int requestCode, int responseCode, Intent data)
	{
		// Always false; purchase results come through the observer rather than activity results.
		return false;
	}
	
	@Override
	public void onResume()
	{
		Logger.info("onResume: call initiateGetUserIdRequest");
		PurchasingManager.initiateGetUserIdRequest();			
	}
	
	@Override
	public void onDestroy()
	{
	}
	
	@Override
	public void createNativePaymentOptions(String[] product_ids)
	{
		Logger.debug("IAB -> createNativePaymentOptions: Checking for setup." );
		// Replaces the previous request set; duplicate ids collapse into one entry.
		skuList.clear();
		for (int i = 0; i < product_ids.length; i++)
		{
			skuList.add(product_ids[i]);
		}
        PurchasingManager.initiateItemDataRequest(skuList);	
	}
	
	@Override
	@SuppressWarnings("static-access")
	public void buyProduct(String product_id, String item_offer_id)
	{
		// A second buy while one is pending is ignored; the observer's onPurchaseResponse resets
		// the flag.
		if (!isProcessing)
		{
			// The offer id is stored in a static field so the observer can include it when posting
			// the purchase.
			isProcessing = true;
			Logger.debug("IAB -> buyProduct: Purchase successful.");
			//populate itemOfferId static string by using item_offer_id
			this.itemOfferId = item_offer_id;
			
			Logger.info("sku: " + product_id);
			// The request id is only logged; the result arrives in
			// AmazonPurchasingObserver.onPurchaseResponse.
			String requestId = PurchasingManager.initiatePurchaseRequest(product_id);
			Logger.info("buyProduct: requestId (" + requestId + ") requestState ()");	
		}
		
	}		
}
