/*
 * Places a banner ad view inside the caller's container, fetches its creative through the ad
 * server client and passes the view's lifecycle events on to an optional listener. The constructor
 * makes the view report back to this object and records it in a static registry of weak
 * references. The fullscreen intent carries the view's id, so the fullscreen activity can find the
 * view again through getBannerAdView. load() either loads a forced URL or requests an ad. The
 * server response sets an orientation extra on the shared intent and hands the body to the view,
 * which later calls onReady or onFail. handleExpand, onExpand and onExpandClose together use the
 * loaded and expanded flags to control the fullscreen expansion.
 */
package com.belvabex.sdk.interfaces;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import com.belvabex.sdk.activities.EbzFullscreenActivity;
import com.belvabex.sdk.adserver.EbzAdServerClient;
import com.belvabex.sdk.view.AdView;
import com.belvabex.sdk.view.BannerAdView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;

public class EbzBanner implements AdView.AdViewListener {

	private static String LOG_TAG = "EbzBanner";
	/**
	 * Shared by every banner: while it is non-null and non-empty, load() skips the ad server and
	 * loads this URL into the view.
	 */
	private static String mForceCreativeUrl;

	/**
	 * Keyed by the decimal string of each view id. The values are weak references, so an entry
	 * stops resolving once its view is garbage collected.
	 */
	private static Map<String, WeakReference<BannerAdView>> mBannerAdViews = new ConcurrentHashMap<String, WeakReference<BannerAdView>>();
	/**
	 * Ids are handed out in construction order: the first banner gets 0, the next gets 1, and so
	 * on.
	 */
	private static int mBannerAdViewIdNext = 0;

	private Context mCurrentContext;
	private int mCurrentAdViewId;
	private BannerAdView mCurrentBannerAdView = null;

	private EbzAdServerClient mAdServerClient;
	private EbzBannerListener mListener;

	private Intent mFullscreenIntent;

	/**
	 * Becomes true only in onReady, and load() resets it to false.
	 */
	private boolean loaded;
	private boolean expanded;

	/**
	 * Each callback's boolean result is returned by the matching AdViewListener method of this
	 * class.
	 */
	public interface EbzBannerListener {

		public boolean onLoadSuccess();

		public boolean onLoadFail(EbzError error);

		public boolean onExpand();

		public boolean onClose();
	}

	/**
	 * Applies to every banner instance. Passing null or an empty string restores normal ad server
	 * requests.
	 */
	public static void forceCreativeUrl(String url) {
		mForceCreativeUrl = url;
	}

	public EbzBanner(Context context, ViewGroup containerView,
			String placementTag) {
		// A null container fails before any view is created or registered.
		if (containerView == null) {
			Log.e(LOG_TAG, "Ad container view is null");
			throw new ExceptionInInitializerError(
					"Ad container view is null");
		}
		mCurrentContext = context;

		mCurrentBannerAdView = new BannerAdView(context, this);
		mCurrentBannerAdView.setKeepScreenOn(true);

		// Must run before the EBZ_AD_VIEW_ID extra is added below, because that extra reads the
		// mCurrentAdViewId assigned here.
		addCurrentAdView();

		containerView.addView(mCurrentBannerAdView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		mAdServerClient = new EbzAdServerClient(mCurrentContext, placementTag,
				mCurrentBannerAdView.getCurrentPlacementAdType());

		// Built once and reused by every handleExpand; each server response adds or replaces the
		// orientation extra on it.
		mFullscreenIntent = new Intent(context, EbzFullscreenActivity.class);
		mFullscreenIntent.putExtra(
				EbzFullscreenActivity.EBZ_FULLSCREEN_TYPE, 
				EbzFullscreenActivity.BANNER_FULLSCREEN_TYPE);
		mFullscreenIntent.putExtra(EbzFullscreenActivity.EBZ_AD_VIEW_ID,
				mCurrentAdViewId);
	}

	public EbzBanner(Context context, ViewGroup containerView,
			String placementTag, String[] keywords) {
		this(context, containerView, placementTag);
		setKeywords(keywords);
	}

	/**
	 * Example: the first banner is stored under key "0", and the counter then becomes 1.
	 */
	private void addCurrentAdView() {
		mCurrentAdViewId = mBannerAdViewIdNext;
		mBannerAdViews.put(Integer.toString(mCurrentAdViewId),
				new WeakReference<BannerAdView>(mCurrentBannerAdView));
		mBannerAdViewIdNext++;
	}

	private void deleteCurrentAdView() {
		Iterator<Map.Entry<String, WeakReference<BannerAdView>>> iterator = mBannerAdViews
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, WeakReference<BannerAdView>> entry = iterator
					.next();
			if (entry.getKey().equals(Integer.toString(mCurrentAdViewId))) {
				iterator.remove();
			}
		}
	}

	/**
	 * Runs when this object is collected and removes its registry entry, after which its id no
	 * longer resolves.
	 */
	@Override
	protected void finalize() throws Throwable {
		deleteCurrentAdView();
		super.finalize();
	}

	public void setPlacementTag(String placementTag) {
		mAdServerClient.setPlacementTag(placementTag);
	}

	public void forceCreativeId(String creativeId) {
		mAdServerClient.forceCreativeId(creativeId);
	}

	public void setKeywords(String[] keywords) {
		mAdServerClient.setKeywords(keywords);
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public boolean isExpanded() {
		return this.expanded;
	}

	/**
	 * Returns null both when the id was never registered or has been removed, and when the view
	 * has already been collected.
	 */
	public static BannerAdView getBannerAdView(int adViewId) {
		WeakReference<BannerAdView> adView = mBannerAdViews.get(Integer.toString(adViewId));
		return (adView == null ? null : adView.get());
	}

	/**
	 * Both flags are cleared first, so isLoaded stays false until the new creative reports
	 * onReady.
	 */
	public void load() {
		this.loaded = false;
		this.expanded = false;

		// The forced path skips the response handler, so no orientation extra is set. The outcome
		// is reported only through onReady or onFail.
		if ((mForceCreativeUrl != null) && (mForceCreativeUrl.length() > 0)) {
			mCurrentBannerAdView.loadUrl(mForceCreativeUrl);
		} else {
			AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String headerValue;
					int orientation;
					try {
						// Starts as all orientations. Only a header named "orientation" whose
						// value is exactly "landscape" or "portrait" changes it, and the last such
						// header wins; for example "orientation: portrait" gives the portrait
						// lock.
						orientation = EbzFullscreenActivity.SCREEN_ORIENTATION_ALL;
						for (Header header : headers) {
							headerValue = header.getValue();
							if (header.getName().equals("protocol")) {
								// the protocol header is read but not used
							} else if (header.getName().equals("orientation")) {
								if (headerValue.equals("landscape")) {
									orientation = EbzFullscreenActivity.SCREEN_ORIENTATION_LANDSCAPE;
								} else if (headerValue.equals("portrait")) {
									orientation = EbzFullscreenActivity.SCREEN_ORIENTATION_PORTRAIT;
								}
							}
						}
						mFullscreenIntent
								.putExtra(
										EbzFullscreenActivity.EBZ_ORIENTATION_LOCK,
										orientation);

						// An empty body is reported as no ads. A non-empty body goes to the view,
						// and success is reported later by onReady, not here.
						if (responseBody.length > 0) {
							String result = new String(responseBody, "UTF-8");
							Log.i(LOG_TAG, "response body:  " + result);
							mCurrentBannerAdView.loadData(responseBody);
						} else {
							Log.w(LOG_TAG, "no ads available");
							if (mListener != null) {
								mListener
										.onLoadFail(EbzError.EbzNoAdsAvailable);
							}
						}
					} catch (Exception e) {
						// Any exception from header handling, decoding or loadData is reported as
						// a bad server response.
						e.printStackTrace();
						if (mListener != null) {
							mListener.onLoadFail(EbzError.EbzAdServerBadResponse);
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if (mListener != null) {
						mListener.onLoadFail(EbzError.EbzAdServerError);
					}
				}
			};

			// A false result from getAd is reported to the listener as a network error.
			boolean rc = mAdServerClient.getAd(responseHandler);
			if (rc == false) {
				if (mListener != null) {
					mListener.onLoadFail(EbzError.EbzNetworkError);
				}
			}
		}
	}

	public void setListener(EbzBannerListener bannerListener) {
		this.mListener = bannerListener;
	}

	@Override
	public boolean onFail() {
		// The view could not render the creative; the listener's answer is returned, or false when
		// no listener is set.
		Log.w(LOG_TAG, "Failed to load the format");

		boolean rc = false;

		if (mListener != null) {
			rc = mListener.onLoadFail(EbzError.EbzAdFailsToLoad);
		}

		return (rc);
	}

	@Override
	public boolean onReady() {
		// Marked loaded and made viewable before the listener is notified, so isLoaded already
		// returns true inside onLoadSuccess.
		this.loaded = true;
		mCurrentBannerAdView.setViewable(true);

		boolean rc = false;

		if (mListener != null) {
			rc = mListener.onLoadSuccess();
		}

		return (rc);
	}

	/**
	 * Banners do not use this or the resize, fullscreen and reward callbacks below; each of them
	 * returns false.
	 */
	@Override
	public boolean onEventFired() {
		// this is ignored
		return (false);
	}

	@Override
	public void handleRequest(String uri) {
		// this is ignored
	}

	@Override
	public boolean handleExpand() {
		// Starts the fullscreen activity only when loaded and not expanded, and returns true only
		// in that case. The expanded flag itself is set later by onExpand.
		boolean rc = false;

		if (this.loaded == true && this.expanded == false) {
			mCurrentContext.startActivity(mFullscreenIntent);
			rc = true;
		} else if (this.expanded == true) {
			Log.i(LOG_TAG, "The interstitial view is already visible.");
		} else {
			Log.e(LOG_TAG, "The interstitial view is not loaded.");
		}

		return (rc);
	}

	@Override
	public boolean onExpand() {
		this.expanded = true;

		boolean rc = false;

		if (mListener != null) {
			rc = mListener.onExpand();
		}

		return (rc);
	}

	@Override
	public boolean onExpandClose() {
		// Clearing the flag lets handleExpand launch the fullscreen activity again.
		this.expanded = false;

		boolean rc = false;

		if (mListener != null) {
			rc = mListener.onClose();
		}

		return (rc);
	}

	@Override
	public boolean onResize() {
		// this is ignored
		return (false);
	}

	@Override
	public boolean onResizeClose() {
		// this is ignored
		return (false);
	}

	@Override
	public boolean onDisplayFullscreen() {
		// this is ignored
		return (false);
	}

	@Override
	public boolean onCloseFullscreen() {
		// this is ignored
		return (false);
	}

	@Override
	public boolean onRewardUnlocked() {
		// this is ignored
		return (false);
	}

}
