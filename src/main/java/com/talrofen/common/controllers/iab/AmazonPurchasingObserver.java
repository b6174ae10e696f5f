/*
 * Receives Amazon purchasing SDK callbacks for the billing controller. A successful user-id
 * response records the id and requests purchase updates from the beginning, and those updates are
 * ignored. Item data responses become SkuDetails stored in skuMap and a JSON price object, which
 * goes to handler.createPaymentOptions. On a purchase response, the purchased SKU's price and
 * currency come from skuMap and are posted with the receipt token, the user ids and the
 * controller's pending offer id. After every purchase response the controller's static itemOfferId
 * and isProcessing are reset so another buy can start.
 */
package com.talrofen.common.controllers.iab;

import android.app.Activity;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.talrofen.common.Logger;
import com.talrofen.common.iab.SkuDetails;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AmazonPurchasingObserver extends BasePurchasingObserver {
    /**
     * True when the SDK is not running in sandbox mode.
     */
    private boolean rvsProductionMode = false;
    /**
     * Recorded from successful user-id responses; not read elsewhere in this class.
     */
    private String currentUserID = null;
    
    private IInAppBillingHandler handler = null;
    /**
     * Keyed by SKU and filled only by successful item data responses; a repeated SKU overwrites
     * its entry, and entries are never removed.
     */
    public Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    
    /*
     * Constructor
     * 
     * @param iapActivity
     *            Activity that is handling the purchasing intents.
     * @param handler
     *            Receives payment options and purchase data.
     */
    public AmazonPurchasingObserver(Activity iapActivity, IInAppBillingHandler handler)
    {
        super(iapActivity);
        this.handler = handler;
    }
    
    @Override
    public void onSdkAvailable(final boolean isSandboxMode)
    {
        Logger.debug("Amazon IAB: onSDKAvaliable isSandboxMode " + (isSandboxMode ? "true" : "false") );        
        rvsProductionMode = !isSandboxMode;
    }

    /*
     * This is the callback for {@link
     * com.amazon.inapp.purchasing.PurchasingManager.initiateGetUserIdRequest}.
     * For successful requests, record the current userId and get the latest purchase updates.
     */
    @Override
    public void onGetUserIdResponse(final GetUserIdResponse response){
        // On a failed status nothing is recorded and no purchase updates are requested.
        if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            currentUserID = response.getUserId();
            // Always starts from Offset.BEGINNING, and onPurchaseUpdatesResponse ignores the
            // result.
            PurchasingManager.initiatePurchaseUpdatesRequest(getPersistedOffset());
        }
    }
    
    /*
     * No offset is persisted, so purchase updates always start at Offset.BEGINNING.
     */
    private Offset getPersistedOffset(){
        return Offset.BEGINNING;
    }

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		Logger.debug("onItemDataResponse() reqStatus: " + itemDataResponse.getItemDataRequestStatus() + ", reqId: " + itemDataResponse.getRequestId());
		
		switch (itemDataResponse.getItemDataRequestStatus()) {
        case SUCCESSFUL:
            // Parse item data response for valid skus
            Logger.debug("Item request Response is SUCCESSFUL");
            
            // One JSON object collects the prices of all items and reaches the handler once, after
            // the loop.
            JSONObject jsonObject = new JSONObject();
            Map<String, Item> items = itemDataResponse.getItemData();
            for (String key:items.keySet()){
            	Item i = items.get(key);
                String storeSku = i.getSku();
                Logger.debug(String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                        i.getTitle(), i.getItemType(), storeSku, i.getPrice(), i.getDescription()));
                SkuDetails skuDetails = new SkuDetails(i);
                skuMap.put(skuDetails.getSku(), skuDetails);
                // Adds this SKU's price and currency, taken from SkuDetails, into the shared JSON
                // object.
                InAppBillingController.addPrice(jsonObject, skuDetails.getSku(), skuDetails.getPrice(), skuDetails.getCurrency());
            }
            
            this.handler.createPaymentOptions(jsonObject);
            
              
            break;
        // Neither this case nor the unavailable-SKUs case calls the handler, so no payment options
        // are created from these responses.
        case FAILED:
        	Logger.debug("Item request Response is FAILED");
            
            break;
        case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
        	Logger.debug("Item request Response is SUCCESSFUL_WITH_UNAVAILABLE_SKUS");
            // Log the unavailable SKUs
            for (String s : itemDataResponse.getUnavailableSkus())
                Logger.info("Unavailable SKU:" + s);
            break;
        }		
		
	}

    /*
     * Purchase updates are not handled.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
    	
    }

    /*
     * This is the callback for {@link
     * com.amazon.inapp.purchasing.PurchasingManager.initiatePurchaseRequest}.
     * A successful purchase is posted to the handler; in every case the pending
     * offer is reset afterwards.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
            	// The SKU must have been returned by an earlier successful item data response for
            	// its price and currency to be found here.
            	SkuDetails purchasedSku = skuMap.get(receipt.getSku());
            	Logger.debug(String.format("ReceiptPurchaseToken: %s\n ReceiptUuserId: %s\n UserId: %s\n Price: %s\n Currency: %s\n ItemOfferId: %s\n", 
            			receipt.getPurchaseToken(), response.getUserId(), InAppBillingController.userId, purchasedSku.getPrice(), purchasedSku.getCurrency(), AmazonInAppBillingController.itemOfferId));
            	// Posts the receipt token, the Amazon user id, the controller's userId, the price,
            	// the currency and the pending offer id.
            	InAppBillingController.postData(this.handler, receipt.getPurchaseToken(), response.getUserId(), InAppBillingController.userId, purchasedSku.getPrice(), purchasedSku.getCurrency(), AmazonInAppBillingController.itemOfferId);
            break;

            // Failed, invalid-SKU and already-entitled responses are only logged; the handler is
            // not notified.
            case FAILED:
                // Log failure.
            	Logger.debug("Purchase failed");
            break;

            case INVALID_SKU:
            	Logger.debug("Invalid sku");
            break;
            
            case ALREADY_ENTITLED:
            	Logger.debug("Already owned");
            	break;
        }
            
        //reset itemOfferId
        AmazonInAppBillingController.itemOfferId = null;
        // Runs after every status, so buyProduct accepts a new purchase after any response.
        AmazonInAppBillingController.isProcessing = false;
    }
}
