/* Stand-in for the SponsorPay SDK's SponsorPayPublisher (not the vendor's code): a Brand Engage
 * request is answered later on the main thread from a small video inventory (empty unless
 * addVideo is called); the offerwall intent opens SPOfferWallActivity. */
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.mbe.SPBrandEngageActivity;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

import java.util.HashMap;
import java.util.LinkedList;

public class SponsorPayPublisher {

	private static final LinkedList<String> videos = new LinkedList<String>();

	/** Puts a video into the inventory that the next Brand Engage request offers. */
	public static void addVideo(String name) {
		videos.add(name);
	}

	public static void getIntentForMBEActivity(final Activity activity, final SPBrandEngageRequestListener listener, SPCurrencyServerListener currencyListener) {
		final String appId = SponsorPay.getAppId();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (appId == null) {
					listener.onSPBrandEngageError("SponsorPay has not been started");
					return;
				}
				String video = videos.poll();
				Log.d("SponsorPay", "Brand Engage request: " + (video == null ? "no offers" : "offer " + video));
				if (video == null) {
					listener.onSPBrandEngageOffersNotAvailable();
				} else {
					Intent intent = new Intent(activity, SPBrandEngageActivity.class);
					intent.putExtra(SPBrandEngageActivity.EXTRA_VIDEO, video);
					listener.onSPBrandEngageOffersAvailable(intent);
				}
			}
		});
	}

	/**
	 * The stub ignores customParams, which SponsorPay's SDK adds to the offerwall request.
	 */
	public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen, String currencyName, HashMap<String, String> customParams) {
		Intent intent = new Intent(context, SPOfferWallActivity.class);
		intent.putExtra(SPOfferWallActivity.EXTRA_APP_ID, SponsorPay.getAppId());
		intent.putExtra(SPOfferWallActivity.EXTRA_USER_ID, SponsorPay.getUserId());
		intent.putExtra(SPOfferWallActivity.EXTRA_CURRENCY_NAME, currencyName);
		intent.putExtra(SPOfferWallActivity.EXTRA_SHOULD_STAY_OPEN, shouldStayOpen);
		return intent;
	}
}
