/* Stand-in for the Amazon WebView SDK AmazonWebKitFactory (not the vendor's code): web views are backed by
 * Android's own android.webkit.WebView (AndroidWebViewDelegate), which runs in this process and needs no start-up. */
package com.amazon.android.webkit;

import android.content.Context;
import android.os.Bundle;

public class AmazonWebKitFactory {

	private final AmazonCookieManager cookieManager = new AmazonCookieManager();

	public boolean isRenderProcess(Context context) {
		// Always false here; the SDK answers true inside its own render process.
		return false;
	}

	public void initialize(Context context) {
	}

	public AmazonCookieManager getCookieManager() {
		return cookieManager;
	}

	/**
	 * Gives the view its delegate and inner android WebView. The last two arguments (private browsing, a saved
	 * state) have no counterpart here and are not used.
	 */
	public void initializeWebView(AmazonWebView webView, int backgroundColor, boolean privateBrowsing, Bundle savedState) {
		AndroidWebViewDelegate delegate = new AndroidWebViewDelegate(webView);
		delegate.setBackgroundColor(backgroundColor);
		webView.setDelegate(delegate);
	}
}
