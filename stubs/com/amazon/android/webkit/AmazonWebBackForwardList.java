/* Stand-in for the Amazon WebView SDK AmazonWebBackForwardList (not the vendor's code): named by AmazonWebViewDelegate only, an empty type. */
package com.amazon.android.webkit;

public class AmazonWebBackForwardList {
}
