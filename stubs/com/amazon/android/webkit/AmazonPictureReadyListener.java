/* Stand-in for the Amazon WebView SDK AmazonPictureReadyListener (not the vendor's code): named by AmazonWebViewDelegate only, an empty type. */
package com.amazon.android.webkit;

public interface AmazonPictureReadyListener {
}
