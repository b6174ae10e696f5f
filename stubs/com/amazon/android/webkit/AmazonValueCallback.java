/* Stand-in for the Amazon WebView SDK AmazonValueCallback (not the vendor's code): named by AmazonWebViewDelegate only, an empty type. */
package com.amazon.android.webkit;

public interface AmazonValueCallback<T> {
}
