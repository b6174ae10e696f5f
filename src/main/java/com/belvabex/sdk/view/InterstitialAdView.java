/*
 * An interstitial ad view created without a listener; setAdViewListener adds one.
 */
package com.belvabex.sdk.view;

import android.content.Context;

public class InterstitialAdView extends AdView {

	public InterstitialAdView(Context context) {
		super(context, PlacementAdType.INTERSTITIAL);
	}
}
