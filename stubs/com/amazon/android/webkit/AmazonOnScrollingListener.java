/* Stand-in for the Amazon WebView SDK AmazonOnScrollingListener (not the vendor's code): the one method AmazonWebViewDelegate calls. */
package com.amazon.android.webkit;

public interface AmazonOnScrollingListener {
	void onScrolling(int scrollX, int scrollY, int newScrollX, int newScrollY);
}
