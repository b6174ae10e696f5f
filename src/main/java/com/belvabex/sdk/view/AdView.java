package com.belvabex.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.belvabex.sdk.adserver.EbzAdServerClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A web view that shows an ad creative. The creative talks to the SDK by loading URLs of the
 * ebz scheme: ebz://expand, ebz://close, ebz://useCustomClose and ebz://reward; any other
 * ebz:// request goes to the listener's handleRequest.
 */
public class AdView extends WebView {
	private static String LOG_TAG = "AdView";
	public static final String EBZ_SCHEME = "ebz";
	private static final String CLOSE_IMAGE = "ebz_close.png";

	public enum PlacementAdType {
		BANNER("banner"),
		INTERSTITIAL("interstitial");

		private final String mTagType;

		PlacementAdType(String tagType) {
			mTagType = tagType;
		}

		// the tagType sent to the ad server
		@Override
		public String toString() {
			return mTagType;
		}
	}

	public interface AdViewListener {
		public boolean onFail();

		public boolean onReady();

		public boolean onEventFired();

		public void handleRequest(String uri);

		public boolean handleExpand();

		public boolean onExpand();

		public boolean onExpandClose();

		public boolean onResize();

		public boolean onResizeClose();

		public boolean onDisplayFullscreen();

		public boolean onCloseFullscreen();

		public boolean onRewardUnlocked();
	}

	public interface AdViewActivityListener {
		public boolean handleClose();
	}

	private PlacementAdType mPlacementAdType;
	private AdViewListener mListener;
	private AdViewActivityListener mActivityListener;
	private boolean mUseCustomClose = false;
	private boolean mLoadFailed = false;

	// Where the view sat before a fullscreen activity took it (an expanded banner)
	private ViewGroup mHomeParent;
	private ViewGroup.LayoutParams mHomeLayoutParams;

	@SuppressLint("SetJavaScriptEnabled")
	protected AdView(Context context, PlacementAdType placementAdType) {
		super(context);
		mPlacementAdType = placementAdType;
		setBackgroundColor(Color.TRANSPARENT);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new AdWebViewClient());
	}

	public void setAdViewListener(AdViewListener listener) {
		mListener = listener;
	}

	/**
	 * Called by the fullscreen activity before it adds this view to its layout: the view leaves its
	 * current container, and goes back to it in removeActivityListener.
	 */
	public void setAdViewActivityListener(AdViewActivityListener listener) {
		mActivityListener = listener;
		// Only a view that has a parent is moved. Without one, mHomeParent stays null and
		// removeActivityListener restores nothing.
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			mHomeParent = parent;
			mHomeLayoutParams = getLayoutParams();
			parent.removeView(this);
		}
	}

	public void removeActivityListener() {
		mActivityListener = null;
		if (mHomeParent != null) {
			// The saved layout params bring the view back at its old size. mHomeParent is cleared
			// so that a second call adds nothing.
			mHomeParent.addView(this, mHomeLayoutParams);
			mHomeParent = null;
		}
	}

	public PlacementAdType getCurrentPlacementAdType() {
		return mPlacementAdType;
	}

	// Shows the creative that the ad server answered
	public void loadData(byte[] creative) {
		mLoadFailed = false;
		mUseCustomClose = false;
		loadDataWithBaseURL(EbzAdServerClient.getBaseUrl(), new String(creative, Charset.forName("UTF-8")),
				"text/html", "UTF-8", null);
	}

	// Tells the creative whether it is on screen: it may define ebzSetViewable(boolean)
	public void setViewable(boolean viewable) {
		Log.d(LOG_TAG, "setViewable: " + viewable);
		// The guard keeps a creative that lacks ebzSetViewable from throwing. evaluateJavascript
		// needs API 19.
		evaluateJavascript("window.ebzSetViewable && ebzSetViewable(" + viewable + ");", null);
	}

	public boolean shouldUseCustomClose() {
		return mUseCustomClose;
	}

	// The SDK's native close button; its image is the app asset ebz_close.png
	public ImageView buildCloseButton() {
		ImageView closeButton = new ImageView(getContext());
		try {
			// If the asset is missing, the button is still returned, only without an image.
			InputStream image = getContext().getAssets().open(CLOSE_IMAGE);
			closeButton.setImageBitmap(BitmapFactory.decodeStream(image));
			image.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "close image missing: " + e);
		}
		return closeButton;
	}

	public void notifyClose() {
		Log.d(LOG_TAG, "notifyClose");
		// The fullscreen activity is told first, then the listener gets onExpandClose.
		if (mActivityListener != null) {
			mActivityListener.handleClose();
		}
		if (mListener != null) {
			mListener.onExpandClose();
		}
	}

	public float getDensity() {
		return getResources().getDisplayMetrics().density;
	}

	public void onExpandBanner() {
		if (mListener != null) {
			mListener.onExpand();
		}
	}

	public void onDisplayInterstitial() {
		if (mListener != null) {
			mListener.onDisplayFullscreen();
		}
	}

	public void onCloseInterstitial() {
		if (mListener != null) {
			mListener.onCloseFullscreen();
		}
	}

	private void handleEbzRequest(String url) {
		String command = Uri.parse(url).getHost();
		Log.d(LOG_TAG, "creative request: " + url);
		if ("expand".equals(command)) {
			if (mListener != null) {
				mListener.handleExpand();
			}
		} else if ("close".equals(command)) {
			notifyClose();
		} else if ("useCustomClose".equals(command)) {
			mUseCustomClose = true;
		} else if ("reward".equals(command)) {
			if (mListener != null) {
				mListener.onRewardUnlocked();
			}
		} else if (mListener != null) {
			mListener.handleRequest(url);
		}
	}

	private class AdWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the web view from loading ebz URLs; every other URL loads as
			// usual.
			if (url.startsWith(EBZ_SCHEME + "://")) {
				handleEbzRequest(url);
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e(LOG_TAG, "creative failed to load: " + errorCode + " " + description);
			// The flag is set before onPageFinished runs, so the failed page is not reported as
			// ready.
			mLoadFailed = true;
			if (mListener != null) {
				mListener.onFail();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// onPageFinished follows a failed load too: only a loaded creative is ready
			if (!mLoadFailed && mListener != null) {
				mListener.onReady();
			}
		}
	}
}
