package com.talrofen.common.controllers.iab;

import android.content.Intent;

import com.talrofen.common.Logger;
import com.talrofen.common.config.BaseAppConfig;
import com.talrofen.common.main.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the base controller which is used to manage the payment solutions.
 *
 */
public abstract class InAppBillingController
{

    protected BaseActivity mainActivityInstance;
    public static String serverID;
    public static String userId;
    public static String paymentUrl;
    
    public static boolean isDebugMode;
    /**
     * Static, so these values are shared by every controller instance.
     */
    public static String itemOfferId = null;
    public static boolean isProcessing = false;
    protected String symbol;
    protected String price;
    protected String signature;
    protected String purchase_data;

    /**
     * Main constructor for the payment controller
     * @param mainAct
     */
    public InAppBillingController( BaseActivity mainAct )
    {
        mainActivityInstance = mainAct;
    }
    
    abstract public void buyProduct( String sku, String itemOfferId );

    /**
     * Sets up the payment provider.
     */
    abstract public void onCreate();
    

    abstract public void onResume();
    

    abstract public void onDestroy();

    /**
     * This function is the chain which is called from the activity results
     * Every time when we get a result, this is called from the activity and this should forward 
     * the information.
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    abstract public boolean onActivityResult( int requestCode, int resultCode, Intent data );

    /**
     * For every product that we want to show up, we need to create options 
     * and create the skuList
     * @param productIDs
     */
    abstract public void createNativePaymentOptions( String[] productIDs );

    /**
     * After we get verification from the payment svc, we arrive here. 
     * This posts the data to the server and receives a callback with the data.
     * 
     * @param handler
     * @param purchase_data
     * @param signature
     * @param userId
     * @param amount is the price of the item 
     * @param currency 
     */
    public static void postData( final IInAppBillingHandler handler, String purchase_data, String signature, String userId, String amount, String currency, String item_offer )
    {

        Logger.debug("DC -> postData: Preparing purchase data to send to web client");

        // Create a new HttpClient and Post Header
        HttpClient httpclient = new DefaultHttpClient();
        // paymentUrl must be set before this is called.
        HttpPost httppost = new HttpPost( paymentUrl );
        

        try
        {
            // Add your data
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( 5 );

            // The capacity is only a size hint; item_offer_id is sent only when an offer was
            // given.
            if( item_offer != null )
            {
                nameValuePairs = new ArrayList<NameValuePair>( 6 );
                nameValuePairs.add( new BasicNameValuePair("item_offer_id", item_offer ) );
            }
            
            // On Amazon the same two arguments carry the receipt token and the receipt user id,
            // under different field names.
            if( BaseAppConfig.isPlatformAmazon() )
            {
                nameValuePairs.add( new BasicNameValuePair( "receipt_purchase_token", purchase_data ) );
                nameValuePairs.add( new BasicNameValuePair( "receipt_user_id", signature ) );
            }
            else
            {
                nameValuePairs.add( new BasicNameValuePair( "purchase_data", purchase_data ) );
                nameValuePairs.add( new BasicNameValuePair( "signature", signature ) );
            }
            
            nameValuePairs.add( new BasicNameValuePair( "user_id", userId ) );
            nameValuePairs.add( new BasicNameValuePair( "amount", amount ) );
            nameValuePairs.add( new BasicNameValuePair( "currency", currency ) );

            httppost.setEntity( new UrlEncodedFormEntity( nameValuePairs, "UTF-8" ) );

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute( httppost );

            // Get response data from server
            HttpEntity entity = response.getEntity();
            // The raw response body is passed to the handler unparsed, as the "status" string.
            String result = EntityUtils.toString( entity );
            JSONObject temp = new JSONObject();

            temp.put("status", result);
            handler.onPaymentResult(temp);

        } catch ( ClientProtocolException e )
        {
            Logger.debug( "ClientProtocolException: "+e.getMessage() );
            BaseActivity.reportError(e);

        } catch ( IOException e )
        {
            Logger.debug( "IOException: "+e.getMessage() );
            BaseActivity.reportError(e);
        }
        catch( Exception e )
        {
            Logger.debug( "Exception: "+e.getMessage() );
            BaseActivity.reportError(e);
        }

    }

    /**
     * This function tries to split the price from the currency
     * @param priceString
     * @return
     */
    public static String[] splitPriceAndSymbol( String priceString )
    {
        String tempPrice = priceString;
        // Example "€1,234.56": removing separators gives "€123456", and removing the first digit
        // run leaves "€".
        String temp = tempPrice.replace(".","").replace(",", "").replaceFirst("[0-9]+","");
        String tempSymbol = temp.replace(" ", "");
        // Removing the symbol part from the original string leaves "1,234.56".
        temp = priceString.replace(temp, "");

        // With a separator present, the remaining text must be at least 3 characters long, or
        // charAt throws.
        if( priceString.contains(",") || priceString.contains(".") )
        {
            // A separator three from the end is taken as the decimal mark: "1,234.56" becomes
            // "1234.56". "1.234" has no such mark, so it becomes "1234".
            char c = temp.charAt( temp.length() - 3 );
            if( c == '.' || c == ',' )
            {
                StringBuilder sb = new StringBuilder( temp );
                // '|' temporarily marks the decimal position while all other separators are
                // stripped.
                sb.setCharAt( temp.length() - 3, '|' );
                temp = sb.toString().replace(".", "").replace(",", "").replace("|", ".");
                tempPrice = temp;
            }
            else
            {
                tempPrice = temp.replace(".", "").replace(",", "");
            }
        }

        return new String[] { tempPrice, tempSymbol };
    }

    /**
     * Adds {"price", "symbol"} under the SKU key; a later call with the same key replaces the
     * earlier entry.
     */
    public static void addPrice( JSONObject jsonObject, String key, String price, String symbol )
    {
        try
        {
            JSONObject temp = new JSONObject();
            temp.put("price", price);
            temp.put("symbol", symbol);

            jsonObject.put( key, temp );

        } catch ( JSONException e )
        {
            Logger.debug( "JSONException : "+e.getMessage() );
            e.printStackTrace();
            BaseActivity.reportError(e);
        }
    }
}
