/* Stand-in for the Amazon WebView SDK AmazonWebBackForwardListClient (not the vendor's code): named by AmazonWebViewDelegate only, an empty type. */
package com.amazon.android.webkit;

public class AmazonWebBackForwardListClient {
}
