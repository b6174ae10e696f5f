/* Stand-in for the Amazon WebView SDK AmazonWebViewClient (not the vendor's code): the callbacks that the inner
 * android WebView's client hands on (see AndroidWebViewDelegate); the base does nothing, answers false or null. */
package com.amazon.android.webkit;

public class AmazonWebViewClient {

	public void onLoadResource(AmazonWebView view, String url) {
	}

	public void onPageFinished(AmazonWebView view, String url) {
	}

	public void onReceivedError(AmazonWebView view, int errorCode, String description, String failingUrl) {
	}

	public boolean shouldOverrideUrlLoading(AmazonWebView view, String url) {
		return false;
	}

	public AmazonWebResourceResponse shouldInterceptRequest(AmazonWebView view, String url) {
		return null;
	}
}
