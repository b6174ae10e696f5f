/* Stand-in for the SponsorPay SDK's offerwall screen (not the vendor's code): shows the offers page
 * for the app id, user and currency that its intent carries. */
package com.sponsorpay.publisher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SPOfferWallActivity extends Activity {

	public static final String EXTRA_APP_ID = "com.sponsorpay.APP_ID";
	public static final String EXTRA_USER_ID = "com.sponsorpay.USER_ID";
	public static final String EXTRA_CURRENCY_NAME = "com.sponsorpay.CURRENCY_NAME";
	public static final String EXTRA_SHOULD_STAY_OPEN = "com.sponsorpay.SHOULD_STAY_OPEN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stub shows plain text; SponsorPay's offerwall loads a web page.
		TextView view = new TextView(this);
		if (getIntent().getStringExtra(EXTRA_APP_ID) == null) {
			view.setText("SponsorPay has not been started");
		} else {
			view.setText("Offers for " + getIntent().getStringExtra(EXTRA_USER_ID) + ", earn " + getIntent().getStringExtra(EXTRA_CURRENCY_NAME));
		}
		setContentView(view);
	}
}
