/*
 * Manages a fullscreen ad that is not attached to any container. The view is registered by id in a
 * static weak-reference registry, and the ad is fetched through the ad server client, with
 * optional reward settings. The usual sequence is load(), then the server response, which sets the
 * orientation extra and loads the data into the view. onReady then sets loaded, show() starts the
 * fullscreen activity with the view's id in the intent, and onDisplayFullscreen sets visible.
 * onCloseFullscreen clears both flags, so another load() must succeed before show() will launch
 * again. Listener callbacks report each of these transitions.
 */
package com.belvabex.sdk.interfaces;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import com.belvabex.sdk.activities.EbzFullscreenActivity;
import com.belvabex.sdk.adserver.EbzAdServerClient;
import com.belvabex.sdk.adserver.EbzRewardInfo;
import com.belvabex.sdk.view.AdView;
import com.belvabex.sdk.view.InterstitialAdView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;

public class EbzInterstitial implements AdView.AdViewListener {

	private static String LOG_TAG = "EbzInterstitial";
	/**
	 * Shared by every interstitial and separate from the banner's forced URL. While it is
	 * non-empty, load() skips the ad server.
	 */
	private static String mForceCreativeUrl;

	/**
	 * Keyed by the decimal string of the view id, with weak values so an entry stops resolving
	 * once its view is collected.
	 */
	private static Map<String, WeakReference<InterstitialAdView>> mInterstitialAdViews = new ConcurrentHashMap<String, WeakReference<InterstitialAdView>>();
	/**
	 * Counts separately from the banner counter, so a banner and an interstitial can hold the same
	 * number. The intent also carries the fullscreen type.
	 */
	private static int mInterstitialAdViewIdNext = 0;

	private Context mCurrentContext;
	private int mCurrentAdViewId;
	private InterstitialAdView mCurrentInterstitialAdView = null;

	private EbzAdServerClient mAdServerClient;
	private EbzInterstitialListener mListener;

	private Intent mFullscreenIntent;

	/**
	 * Becomes true in onReady. It is cleared by load() and by onCloseFullscreen, and show()
	 * requires it.
	 */
	private boolean loaded = false;
	/**
	 * Tracks the span between onDisplayFullscreen and onCloseFullscreen.
	 */
	private boolean visible = false;

	/**
	 * Each boolean result is returned by the matching AdViewListener method of this class.
	 */
	public interface EbzInterstitialListener {
		public boolean onLoadSuccess();

		public boolean onLoadFail(EbzError error);

		public boolean onDisplayFullscreen();

		public boolean onCloseFullscreen();

		public boolean onRewardUnlocked();
	}

	public static void forceCreativeUrl(String url) {
		mForceCreativeUrl = url;
	}

	public EbzInterstitial(Context context, String placementTag) {
		mCurrentContext = context;

		// The view has no parent here, so it is given match-parent layout params directly.
		mCurrentInterstitialAdView = new InterstitialAdView(context);
		mCurrentInterstitialAdView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mCurrentInterstitialAdView.setKeepScreenOn(true);
		mCurrentInterstitialAdView.setAdViewListener(this);

		// Must come before the EBZ_AD_VIEW_ID extra below, which reads the id assigned here.
		addCurrentAdView(mCurrentInterstitialAdView);

		mAdServerClient = new EbzAdServerClient(mCurrentContext, placementTag,
				mCurrentInterstitialAdView.getCurrentPlacementAdType());

		// Built once and reused by every show(); each server response adds or replaces the
		// orientation extra.
		mFullscreenIntent = new Intent(context, EbzFullscreenActivity.class);
		mFullscreenIntent.putExtra(
				EbzFullscreenActivity.EBZ_FULLSCREEN_TYPE, 
				EbzFullscreenActivity.INTERSTITIAL_FULLSCREEN_TYPE);
		mFullscreenIntent.putExtra(EbzFullscreenActivity.EBZ_AD_VIEW_ID,
				mCurrentAdViewId);
	}

	public EbzInterstitial(Context context, String placementTag,
			boolean rewarded) {
		this(context, placementTag);
		// The base constructor creates the client first, so the reward flag can be set on it here.
		mAdServerClient.setRewarded(rewarded);
	}

	public EbzInterstitial(Context context, String placementTag,
			String[] keywords) {
		this(context, placementTag);
		setKeywords(keywords);
	}

	public EbzInterstitial(Context context, String placementTag,
			boolean rewarded, String[] keywords) {
		// Chains through the rewarded constructor, so the order is: base setup, then the reward
		// flag, then keywords.
		this(context, placementTag, rewarded);
		setKeywords(keywords);
	}

	/**
	 * Example: the first interstitial is stored under key "0", and the counter moves to 1.
	 */
	private void addCurrentAdView(InterstitialAdView interstitialAdView) {
		mCurrentAdViewId = mInterstitialAdViewIdNext;
		mInterstitialAdViews.put(Integer.toString(mCurrentAdViewId),
				new WeakReference<InterstitialAdView>(interstitialAdView));
		mInterstitialAdViewIdNext++;
	}

	private void deleteCurrentAdView() {
		Iterator<Map.Entry<String, WeakReference<InterstitialAdView>>> iterator = mInterstitialAdViews
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, WeakReference<InterstitialAdView>> entry = iterator.next();
			if (entry.getKey().equals(Integer.toString(mCurrentAdViewId))) {
				iterator.remove();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs when this object is collected and drops its registry entry, after which the id no
		// longer resolves.
		deleteCurrentAdView();
		super.finalize();
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public static InterstitialAdView getInterstitialAdView(int adViewId) {
		// Returns null for an unknown or removed id and also for a view that has been collected.
		WeakReference<InterstitialAdView> adView = mInterstitialAdViews.get(Integer.toString(adViewId));
		return (adView == null ? null : adView.get());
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

	public boolean isRewardEnabled() {
		return mAdServerClient.isRewarded();
	}

	public void setRewardInfo(String userId) {
		// Unlike the two-argument form, this forwards the user id without checking whether reward
		// is enabled.
		mAdServerClient.setRewardInfo(userId);
	}

	public void setRewardInfo(String userId, boolean debug) {
		// Forwards only when reward is enabled; otherwise it logs an error and the values are
		// dropped.
		if (this.isRewardEnabled() == true)
			mAdServerClient.setRewardInfo(userId, debug);
		else
			Log.e(LOG_TAG, "Please enable reward first");
	}

	public EbzRewardInfo getRewardInfo() {
		return mAdServerClient.getRewardInfo();
	}

	public void load() {
		// While the ad is on screen, the view is asked to close before the replacement is loaded.
		this.loaded = false;
		if (this.visible == true) {
			mCurrentInterstitialAdView.notifyClose();
		}

		// The forced path skips the response handler, so no orientation extra is set. Completion
		// arrives only through onReady or onFail.
		if ((mForceCreativeUrl != null) && (mForceCreativeUrl.length() > 0)) {
			mCurrentInterstitialAdView.loadUrl(mForceCreativeUrl);
		} else {
			JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					int orientation;
					String headerValue;
					try {
						// Defaults to all orientations. Only an "orientation" header with the
						// exact value "landscape" or "portrait" changes it, and the last one wins;
						// for example "orientation: landscape" gives the landscape lock.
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
						// Stored on the shared intent so that the next show() launches with this
						// lock.
						mFullscreenIntent
								.putExtra(
										EbzFullscreenActivity.EBZ_ORIENTATION_LOCK,
										orientation);

						// An empty body is reported as no ads. Otherwise the raw bytes go to the
						// view, and success comes later through onReady.
						if (responseBody.length > 0) {
							// The text is decoded only for the log line; the view receives the
							// original bytes.
							String result = new String(responseBody, "UTF-8");
							Log.i(LOG_TAG, "response body:  " + result);
							mCurrentInterstitialAdView.loadData(responseBody);
						} else {
							Log.w(LOG_TAG, "no ads available");
							if (mListener != null) {
								mListener
										.onLoadFail(EbzError.EbzNoAdsAvailable);
							}
						}
					} catch (Exception e) {
						// Exceptions from header handling, decoding or loadData are all reported
						// as a bad server response.
						e.printStackTrace();
						if (mListener != null) {
							mListener.onLoadFail(EbzError.EbzAdServerBadResponse);
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					// An HTTP failure is reported as a server error whatever the status code.
					if (mListener != null) {
						mListener.onLoadFail(EbzError.EbzAdServerError);
					}
				}
			};

			// A false result means the request was not made, and it is reported as a network
			// error.
			boolean rc = mAdServerClient.getAd(responseHandler);
			if (rc == false) {
				if (mListener != null) {
					mListener.onLoadFail(EbzError.EbzNetworkError);
				}
			}
		}
	}

	public void show() {
		// Launches only when loaded and not visible. The visible flag is set later by
		// onDisplayFullscreen, not here.
		if (this.loaded == true && this.visible == false) {
			mCurrentContext.startActivity(mFullscreenIntent);
		} else if (this.visible == true) {
			Log.i(LOG_TAG, "The interstitial view is already visible.");
		} else {
			Log.e(LOG_TAG, "The interstitial view is not loaded.");
		}
	}

	public void setListener(EbzInterstitialListener interstitialListener) {
		this.mListener = interstitialListener;
	}

	// AdViewListener delegates
	@Override
	public boolean onFail() {
		// The view failed to render the creative; the listener's answer is returned, or false when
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
		// Sets loaded before notifying the listener, so show() works when called from
		// onLoadSuccess.
		this.loaded = true;
		boolean rc = false;
		if (mListener != null) {
			rc = mListener.onLoadSuccess();
		}

		return (rc);
	}

	/**
	 * Interstitials do not use this or the expand and resize callbacks below; each returns false
	 * or does nothing.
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
		// this is ignored
		return (false);
	}

	@Override
	public boolean onExpand() {
		// this is ignored
		return (false);
	}

	@Override
	public boolean onExpandClose() {
		// this is ignored
		return (false);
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
		// Marks the ad visible before notifying the listener, so isVisible is already true inside
		// the callback.
		this.visible = true;

		boolean rc = false;
		if (mListener != null) {
			rc = mListener.onDisplayFullscreen();
		}

		return (rc);
	}

	@Override
	public boolean onCloseFullscreen() {
		this.visible = false;
		// Closing also clears loaded, so show() refuses to launch again until a new load reports
		// onReady.
		this.loaded = false;

		boolean rc = false;
		if (mListener != null) {
			rc = mListener.onCloseFullscreen();
		}

		return (rc);
	}

	@Override
	public boolean onRewardUnlocked() {
		// Passes the reward unlock straight to the listener, or returns false when no listener is
		// set.
		boolean rc = false;
		if (mListener != null) {
			rc = mListener.onRewardUnlocked();
		}

		return (rc);
	}

}
