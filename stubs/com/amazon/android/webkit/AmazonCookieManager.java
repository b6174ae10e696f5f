/* Stand-in for the Amazon WebView SDK cookie manager (not the vendor's code): hands on to Android's CookieManager. */
package com.amazon.android.webkit;

import android.webkit.CookieManager;

public class AmazonCookieManager {

	public void setAcceptCookie(boolean accept) {
		CookieManager.getInstance().setAcceptCookie(accept);
	}
}
