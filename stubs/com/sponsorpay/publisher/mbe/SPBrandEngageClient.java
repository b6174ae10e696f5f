/* Stand-in for the SponsorPay SDK's SPBrandEngageClient (not the vendor's code): holds whether a
 * finished video shows a rewards toast. */
package com.sponsorpay.publisher.mbe;

public class SPBrandEngageClient {

	public static final SPBrandEngageClient INSTANCE = new SPBrandEngageClient();

	private boolean showRewardsNotification = true;

	public void setShowRewardsNotification(boolean show) {
		showRewardsNotification = show;
	}

	public boolean isShowingRewardsNotification() {
		return showRewardsNotification;
	}
}
