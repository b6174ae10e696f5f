/*
 * A banner ad view whose listener is set at construction.
 */
package com.belvabex.sdk.view;

import android.content.Context;

public class BannerAdView extends AdView {

	public BannerAdView(Context context, AdViewListener listener) {
		super(context, PlacementAdType.BANNER);
		setAdViewListener(listener);
	}
}
