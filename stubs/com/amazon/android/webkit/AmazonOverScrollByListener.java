/* Stand-in for the Amazon WebView SDK AmazonOverScrollByListener (not the vendor's code): the one method AmazonWebViewDelegate calls. */
package com.amazon.android.webkit;

public interface AmazonOverScrollByListener {
	void onOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
}
