package com.talrofen.common.controllers.iab;

import android.content.Intent;

import com.talrofen.common.Logger;
import com.talrofen.common.config.BaseAppConfig;
import com.talrofen.common.iab.IabException;
import com.talrofen.common.iab.IabHelper;
import com.talrofen.common.iab.IabResult;
import com.talrofen.common.iab.Inventory;
import com.talrofen.common.iab.Purchase;
import com.talrofen.common.iab.SkuDetails;
import com.talrofen.common.main.BaseActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

/**
 * Payment controller for Google Play in-app billing.
 */
public class GoogleInAppBillingController extends InAppBillingController
{
    /**
     * the SKU of the product currently being bought.
     */
    private String currentSku = "";

    private IInAppBillingHandler handler = null;

    // (arbitrary) request code for the purchase flow
    public static int RC_REQUEST = 10001;

    public static String GOOGLE_IAB_PUBLIC_KEY = null;

    // The helper object
    public IabHelper mHelper;

    //The purchase payload
    public String payload;

    private SkuDetails details;

    public ArrayList< String > skuList = null;

    /**
     * GoogleInAppBillingController constructor.
     * @param mainAct mainAct The BaseActivity instance.
     * @param handler The interface which is used to give feeback when the payment is processed.
     */
    public GoogleInAppBillingController( BaseActivity mainAct, IInAppBillingHandler handler )
    {
        super(mainAct);
        Logger.debug("IAB -> GoogleInAppBillingController: Initializing");
        this.handler = handler;
    }

    /**
     * Set up the connection to Google Play.
     */
    public void onCreate()
    {
        Logger.debug("IAB -> GoogleInAppBillingController: onCreate");

        skuList = new ArrayList< String >();

        // Create the helper, passing it our context and the public key to verify signatures with
        this.mHelper = new IabHelper( mainActivityInstance, GOOGLE_IAB_PUBLIC_KEY );

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging( isDebugMode, "GoogleInAppBillingController" );
    }

    /**
     * We're being destroyed. It's important to dispose of the helper here!
     */
    public void onDestroy()
    {
        if ( mHelper != null )
        {
            mHelper.dispose();
        }

        // Set to null even when it already was, so createNativePaymentOptions skips querying once
        // the helper has been disposed.
        mHelper = null;
    }

    /**
     * Listener that's called when we finish querying the items and subscriptions we own.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished( IabResult result, Inventory inventory )
        {
            Logger.debug("IAB -> onQueryInventoryFinished: Query inventory finished.");

            if ( result.isFailure() )
            {
                Logger.debug("IAB -> onQueryInventoryFinished: Failed to query inventory: " + result);
                return;
            }
            else
            {
                Logger.debug("IAB -> onQueryInventoryFinished: Query inventory was successful.");

                // Is the product already owned?
                if ( inventory.hasPurchase( currentSku ) )
                {
                    mHelper.consumeAsync( inventory.getPurchase( currentSku ), null );
                }
                
                if( mHelper.invDatas != null )
                {
                	        	
                    JSONObject jsonObject = new JSONObject();

                    // Indexing uses skuList, so it must not change between taking the length and
                    // the loop ending.
                    int len = skuList.size();

                    for( int a = 0 ; a < len ; a++ )
                    {
                        // Example: "1,99 €" becomes "1.99€": the comma turns into a dot and
                        // whitespace is removed.
                        String temp = mHelper.invDatas.getSkuDetails( skuList.get( a ) ).getPrice().replace(',', '.').replaceAll("\\s","");
                        // Removing the first "digits.digits" run leaves the symbol, here "€". A
                        // price with no decimal part does not match, so the whole string becomes
                        // the symbol.
                        String symb = temp.replaceFirst("[0-9]+\\.[0-9]+","");
                        // Removing the symbol leaves the number, here "1.99".
                        temp = temp.replace(symb, "");

                        addPrice( jsonObject, skuList.get( a ), temp, symb );
                    }

                    // Called once per successful query, with one entry per SKU in skuList.
                    handler.createPaymentOptions(jsonObject);

                }
            }
            
            Logger.debug("IAB -> onQueryInventoryFinished: Initial inventory query finished");
        }
    };

    /**
     * Listener that's called when a purchase finishes.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished( IabResult result, Purchase purchase )
        {
            Logger.debug("IAB -> onIabPurchaseFinished: Purchase finished: " + result + ", purchase: " + purchase);

            if ( result.isFailure() )
            {
                Logger.debug("IAB -> onIabPurchaseFinished: Error purchasing: " + result);
                return;
            }
            else if ( !verifyDeveloperPayload( purchase ) )
            {
                Logger.debug("IAB -> onIabPurchaseFinished: Error purchasing. Authenticity verification failed.");
                return;
            }
            else 
            {
                Logger.debug("IAB -> onIabPurchaseFinished: Purchase successful.");
            }
        }
    };

    @Override
    public boolean onActivityResult( int requestCode, int resultCode, Intent data )
    {

        // Pass on the activity result to the helper for handling
        if ( !mHelper.handleActivityResult( requestCode, resultCode, data ) )
        {
            // not handled, so handle it ourselves
            // this may be useful for different requests.
            return false;
        }
        else
        {
            // Only set by the helper when the returned purchase succeeded. It is reset before the
            // data is read so a later result is not posted twice.
            if ( mHelper.isPaymentSuccesful )
            {
                
                Logger.debug("IAB -> activityResult: Payment successful");
                mHelper.isPaymentSuccesful = false;

                // parse purchase_data and signature to extract it
                purchase_data = mHelper.purchaseAndSignitureDatas[ 0 ];
                signature = mHelper.purchaseAndSignitureDatas[ 1 ];
                details = mHelper.invDatas.getSkuDetails(currentSku);

                // The stored price string for the current SKU is split into amount and currency
                // for the server.
                String[] priceAndSymbol = splitPriceAndSymbol( details.getPrice() );

                price = priceAndSymbol[0];
                symbol = priceAndSymbol[1];

                // Runs postData on the calling thread, so the network request blocks here until it
                // finishes.
                postData( handler, purchase_data, signature, userId, price, symbol, itemOfferId);

            }
            // Cleared for every result the helper handles, successful or not, so buyProduct
            // accepts a new purchase afterwards.
            isProcessing = false;
            
            itemOfferId = null;
            Logger.debug("IAB -> activityResult: onActivityResult handled");
            return true;

        }

    }

    /**
     * For every product that we want to show up, we need to create options 
     * and create the skuList
     * @param productIDs
     */
    public void createNativePaymentOptions( String[] productIDs )
    {

        Logger.debug("IAB -> createNativePaymentOptions: Checking for setup.");

        // The list is replaced before the query so the inventory listener prices exactly these
        // IDs.
        skuList.clear();

        for( int a = 0 ; a < productIDs.length ; a++ )
        {
            skuList.add( productIDs[ a ] );
        }

        if(  mHelper != null )
        {

            // If setup is not done, setup is started and then runs the same inventory query when
            // it succeeds.
            if ( mHelper.HasSetupDone() )
            {
                try
                {
                    // This starts to get the skuDetails which has the information about the price and currency  
                    mHelper.queryInventoryAsync( mGotInventoryListener, skuList );

                } catch ( IllegalStateException e )
                {

                }

            }
            else
            {
                startSetup();
            }
        }

    }

    /** 
     * After successfully checks our setup and installing is complete, we call the api to buy a product
     */
    @Override
    public void buyProduct( final String sku, final String item_offer_id )
    {
         // A static guard allows only one purchase flow at a time; it is cleared in
         // onActivityResult.
         if( !isProcessing )
         {
             isProcessing = true;
             Logger.debug("IAB -> buyProduct: Purchase successful.");
             currentSku = sku;
             itemOfferId = item_offer_id;
             
             try
             {
                 // Any earlier purchase of this SKU is consumed synchronously so Play lets it be
                 // bought again. A failure is reported, and the purchase flow still starts.
                 mHelper.consume( mHelper.invDatas.getPurchase( currentSku ) );
             } catch ( IabException e )
             {
                 Logger.debug( "IabException : "+e.getMessage() );
                 BaseActivity.reportError(e);
             } 

             Logger.debug("IAB -> buyProduct: Buy function started.");
             char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
             StringBuilder sb = new StringBuilder();
             Random random = new SecureRandom();

             // 20 letters drawn from SecureRandom, giving 26^20 possible payloads;
             // verifyDeveloperPayload later compares against this value.
             for ( int a = 0 ; a < 20 ; a++ )
             {
                 char c = chars[ random.nextInt( chars.length ) ];
                 sb.append( c );
             }

             // generate a payload
             payload = sb.toString();

             // The result comes back through onActivityResult with RC_REQUEST and then through
             // mPurchaseFinishedListener.
             mHelper.launchPurchaseFlow( mainActivityInstance, currentSku, RC_REQUEST, mPurchaseFinishedListener, payload );

         }
        
    }

    /**
     * Setup is asynchronous; the inventory query runs only if the callback reports success.
     */
    public void startSetup()
    {
        Logger.debug("IAB -> startSetup: started");
        mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished( IabResult result )
            {
                Logger.debug("IAB -> startSetup -> onIabSetupFinished: Setup finished.");

                if ( !result.isSuccess() )
                {
                    // Oh noes, there was a problem.
                    Logger.debug("IAB -> startSetup -> onIabSetupFinished: Problem setting up in-app billing: " + result);
                    return;
                }
                else
                {

                    Logger.debug("IAB -> startSetup: Setup successful. Querying inventory.");

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    // This starts to get the skuDetails which has the information about the price and currency   
                    mHelper.queryInventoryAsync( mGotInventoryListener, skuList );

                }
            }
        } );
	    // Runs right after setup is requested, not after it finishes.
	    serverID = BaseAppConfig.getSharedConfigString("serverID", serverID);
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload( Purchase p )
    {
        // The purchase must carry exactly the payload generated for the latest buyProduct call.
        String returnedPayload = p.getDeveloperPayload();

        return returnedPayload.equals( payload );
    }

    @Override
    public void onResume()
    {

    }
}
