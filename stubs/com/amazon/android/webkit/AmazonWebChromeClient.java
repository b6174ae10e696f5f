/* Stand-in for the Amazon WebView SDK AmazonWebChromeClient (not the vendor's code): no callback of its own is
 * called, so it is Android's WebChromeClient with its default handling, set as is on the inner android WebView. */
package com.amazon.android.webkit;

import android.webkit.WebChromeClient;

public class AmazonWebChromeClient extends WebChromeClient {
}
