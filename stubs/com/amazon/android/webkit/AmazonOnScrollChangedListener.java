/* Stand-in for the Amazon WebView SDK AmazonOnScrollChangedListener (not the vendor's code): the one method AmazonWebViewDelegate calls. */
package com.amazon.android.webkit;

public interface AmazonOnScrollChangedListener {
	void onScrollChanged(int newScrollX, int newScrollY);
}
