/* Stand-in for the SponsorPay SDK's Brand Engage video screen (not the vendor's code): plays the
 * video named in its intent and, at its end, finishes with ENGAGEMENT_STATUS as its result. */
package com.sponsorpay.publisher.mbe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

public class SPBrandEngageActivity extends Activity {

	public static final String EXTRA_VIDEO = "com.sponsorpay.VIDEO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String video = getIntent().getStringExtra(EXTRA_VIDEO);
		TextView view = new TextView(this);
		view.setText("Playing " + video);
		setContentView(view);
		Log.d("SponsorPay", "Brand Engage: playing " + video);

		// The video plays until the main looper runs again, then the engagement closes.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String status = video == null ? "ERROR" : "CLOSE_FINISHED";
				setResult(RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", status));
				if (video != null && SPBrandEngageClient.INSTANCE.isShowingRewardsNotification()) {
					Toast.makeText(SPBrandEngageActivity.this, "Thanks! Your reward will be paid out shortly", Toast.LENGTH_LONG).show();
				}
				finish();
			}
		});
	}
}
