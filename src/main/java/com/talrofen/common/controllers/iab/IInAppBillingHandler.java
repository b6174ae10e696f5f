package com.talrofen.common.controllers.iab;

import org.json.JSONObject;

/**
 * This interface manages all the feedback we get when we connect with a payment provider.
 *
 */
public interface IInAppBillingHandler
{

    /**
     * Create all the valid payment options with the prices
     * @param obj
     */
    void createPaymentOptions( JSONObject obj );

    /**
     * Gives us the response from the server when we try to verify the payment data.
     * If the data is verified then typically we give proper items to the player.
     * @param obj
     */
    void onPaymentResult( JSONObject obj );
}
