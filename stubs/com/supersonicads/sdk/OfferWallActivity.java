/* Stand-in for the Supersonic Ads SDK's offerwall screen (not the vendor's code): shows the offers
 * page for the application key and user that its intent carries. */
package com.supersonicads.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OfferWallActivity extends Activity {

	public static final String EXTRA_APP_KEY = "com.supersonicads.APP_KEY";
	public static final String EXTRA_USER_ID = "com.supersonicads.USER_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText("Offers for " + getIntent().getStringExtra(EXTRA_USER_ID));
		setContentView(view);
	}
}
