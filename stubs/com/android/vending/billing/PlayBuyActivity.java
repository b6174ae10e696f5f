/* Stand-in for Google Play's buy screen (not the vendor's code): the activity behind the BUY_INTENT that
 * PlayBillingService gives. Nobody pays here: it finishes canceled (RESPONSE_CODE 1, user canceled) unless a
 * test's own call PlayBillingService.payNextPurchase made this purchase paid; then it finishes OK with that
 * purchase data and signature. */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PlayBuyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] payment = PlayBillingService.takePayment();
		Log.d("PlayBuyActivity", "buy " + getIntent().getStringExtra("sku") + (payment == null ? ": not paid" : ": paid"));
		Intent data = new Intent();
		if (payment == null) {
			data.putExtra("RESPONSE_CODE", PlayBillingService.RESULT_USER_CANCELED);
			setResult(RESULT_CANCELED, data);
		} else {
			data.putExtra("RESPONSE_CODE", PlayBillingService.RESULT_OK);
			// The test's purchase JSON comes back as given, even for another sku.
			data.putExtra("INAPP_PURCHASE_DATA", payment[0]);
			data.putExtra("INAPP_DATA_SIGNATURE", payment[1]);
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
